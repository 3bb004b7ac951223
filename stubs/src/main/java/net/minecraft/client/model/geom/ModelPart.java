/** Stand-in for Minecraft's ModelPart: only what this mod uses; not the real library. */
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** One node of a model: its pose, its cubes and its named children. */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose storePose() {
        return new PartPose(x, y, z, xRot, yRot, zRot, xScale, yScale, zScale);
    }

    public PartPose getInitialPose() { return initialPose; }

    public void setInitialPose(PartPose pose) { this.initialPose = pose; }

    public void resetPose() { loadPose(initialPose); }

    public void loadPose(PartPose pose) {
        x = pose.x(); y = pose.y(); z = pose.z();
        xRot = pose.xRot(); yRot = pose.yRot(); zRot = pose.zRot();
        xScale = pose.xScale(); yScale = pose.yScale(); zScale = pose.zScale();
    }

    public void copyFrom(ModelPart other) {
        loadPose(other.storePose());
    }

    public boolean hasChild(String name) { return children.containsKey(name); }

    public ModelPart getChild(String name) {
        ModelPart p = children.get(name);
        if (p == null) throw new NoSuchElementException("Can't find part " + name);
        return p;
    }

    public Map<String, ModelPart> children() { return children; }
    public List<Cube> cubes() { return cubes; }

    public void setPos(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    public void setRotation(float xRot, float yRot, float zRot) { this.xRot = xRot; this.yRot = yRot; this.zRot = zRot; }

    public void offsetPos(Vector3f v) { x += v.x(); y += v.y(); z += v.z(); }
    public void offsetRotation(Vector3f v) { xRot += v.x(); yRot += v.y(); zRot += v.z(); }
    public void offsetScale(Vector3f v) { xScale += v.x(); yScale += v.y(); zScale += v.z(); }

    /** This part and every part under it, depth first. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> out = new ArrayList<>();
        out.add(this);
        for (ModelPart c : children.values()) out.addAll(c.getAllParts());
        return out;
    }

    /** Finds a part under this one by its name (the root by "root"); null when none has it. */
    public Function<String, ModelPart> createPartLookup() {
        Map<String, ModelPart> byName = new HashMap<>();
        byName.put("root", this);
        addNames(byName);
        return byName::get;
    }

    private void addNames(Map<String, ModelPart> byName) {
        for (Map.Entry<String, ModelPart> e : children.entrySet()) {
            byName.putIfAbsent(e.getKey(), e.getValue());
            e.getValue().addNames(byName);
        }
    }

    public boolean isEmpty() { return cubes.isEmpty(); }

    /** Applies this part's offset (in 16ths), rotation and scale to the pose stack. */
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) pose.scale(xScale, yScale, zScale);
    }

    /** Walks every cube under this part with the pose it is drawn at and its part's path. */
    public void visit(PoseStack pose, Visitor visitor) {
        visit(pose, visitor, "");
    }

    private void visit(PoseStack pose, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        PoseStack.Pose last = pose.last();
        for (int i = 0; i < cubes.size(); i++) visitor.visit(last, path, i, cubes.get(i));
        String prefix = path.isEmpty() ? "" : path + "/";
        children.forEach((name, child) -> child.visit(pose, visitor, prefix + name));
        pose.popPose();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** A box: its bounds and its six textured faces. */
    public static final class Cube {
        public final Polygon[] polygons;
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        public Cube(int u, int v, float x, float y, float z, float w, float h, float d,
                    float growX, float growY, float growZ, boolean mirror, float texW, float texH) {
            this.minX = x;
            this.minY = y;
            this.minZ = z;
            this.maxX = x + w;
            this.maxY = y + h;
            this.maxZ = z + d;
            float x0 = x - growX, y0 = y - growY, z0 = z - growZ;
            float x1 = maxX + growX, y1 = maxY + growY, z1 = maxZ + growZ;
            if (mirror) { float t = x1; x1 = x0; x0 = t; }
            Vertex a = new Vertex(x0, y0, z0, 0, 0), b = new Vertex(x1, y0, z0, 0, 8);
            Vertex c = new Vertex(x1, y1, z0, 8, 8), e = new Vertex(x0, y1, z0, 8, 0);
            Vertex f = new Vertex(x0, y0, z1, 0, 0), g = new Vertex(x1, y0, z1, 0, 8);
            Vertex hh = new Vertex(x1, y1, z1, 8, 8), k = new Vertex(x0, y1, z1, 8, 0);
            float u0 = u, u1 = u + d, u2 = u + d + w, u3 = u + d + w + w, u4 = u + d + w + d, u5 = u + d + w + d + w;
            float v0 = v, v1 = v + d, v2 = v + d + h;
            // This stub always builds all six faces; Minecraft's Cube takes a set of visible
            // directions and builds a face only for each of those.
            polygons = new Polygon[] {
                new Polygon(new Vertex[] {g, f, a, b}, u1, v0, u2, v1, texW, texH, mirror, new Vector3f(0, -1, 0)),
                new Polygon(new Vertex[] {c, e, k, hh}, u2, v1, u3, v0, texW, texH, mirror, new Vector3f(0, 1, 0)),
                new Polygon(new Vertex[] {a, f, k, e}, u0, v1, u1, v2, texW, texH, mirror, new Vector3f(-1, 0, 0)),
                new Polygon(new Vertex[] {b, a, e, c}, u1, v1, u2, v2, texW, texH, mirror, new Vector3f(0, 0, -1)),
                new Polygon(new Vertex[] {g, b, c, hh}, u2, v1, u4, v2, texW, texH, mirror, new Vector3f(1, 0, 0)),
                new Polygon(new Vertex[] {f, g, hh, k}, u4, v1, u5, v2, texW, texH, mirror, new Vector3f(0, 0, 1)),
            };
        }
    }

    /** A face: four corners with UVs and its normal. */
    public record Polygon(Vertex[] vertices, Vector3f normal) {
        Polygon(Vertex[] corners, float u0, float v0, float u1, float v1, float texW, float texH, boolean mirror,
                Vector3f normal) {
            // With mirror set, this stub only flips the normal's x; Minecraft's Polygon also
            // reverses the order of the four corners, so a mirrored face here keeps the unmirrored
            // corner order.
            this(new Vertex[] {
                corners[0].remap(u1 / texW, v0 / texH),
                corners[1].remap(u0 / texW, v0 / texH),
                corners[2].remap(u0 / texW, v1 / texH),
                corners[3].remap(u1 / texW, v1 / texH),
            }, mirror ? normal.mul(-1, 1, 1) : normal);
        }
    }

    /** A corner in model pixels and its texture coordinates. */
    public record Vertex(float x, float y, float z, float u, float v) {
        public Vertex remap(float u, float v) { return new Vertex(x, y, z, u, v); }
        public float worldX() { return x / 16.0F; }
        public float worldY() { return y / 16.0F; }
        public float worldZ() { return z / 16.0F; }
    }
}
