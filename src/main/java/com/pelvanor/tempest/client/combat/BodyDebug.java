/*
 * Draws a debug overlay of creature bodies from animated bone positions. While the volatile `on`
 * flag is set, a GeckoLib pre-render hook registers listeners that report each body bone and its
 * ancestors to BoneAnchors under "body:"-prefixed keys. `drawn` and `drawnPivot` read those
 * anchors back for the Overlay effect. The overlay draws wireframe boxes, tip lines and slack
 * spheres for living bodies near the camera. `show()` spawns at most one running overlay; `hide()`
 * clears the flag, and the overlay's next update marks it finished.
 */
package com.pelvanor.tempest.client.combat;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.event.entity.GeoEntityPreRenderEvent;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.pelvanor.tempest.boss.BossPart;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.VfxClient;
import com.pelvanor.tempest.combat.body.BodyParts;
import com.pelvanor.tempest.combat.body.CreatureBodies;
import com.pelvanor.tempest.vfx.BoneAnchors;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Debug overlay for creature bodies: draws each body's bounding box and its boss-part hitboxes as
 * wireframe boxes, and every move's tip limits as spheres with a line from the segment base to the tip.
 */
public final class BodyDebug {

    /** The overlay polls it and retires itself when off; turning back on spawns a new one. */
    public static volatile boolean on;

    /**
     * Last spawned overlay, kept so repeated show() calls reuse a running one instead of stacking
     * another.
     */
    private static @Nullable Overlay overlay;

    private BodyDebug() {}

    /** The hitbox entity never draws a mesh — only the overlay's shapes are visible. */
    static void register() {
        EntityRendererRegistry.register(BossPart.CREATURE_TYPE, NoopRenderer::new);
        // While on, record the animated bone positions of each body from the GeckoLib render pass.
        GeoEntityPreRenderEvent.EVENT.register(event -> {
            // Bone listeners are attached only while the flag is set, so tracking costs nothing
            // when the overlay is off.
            if (on) track(event.getRenderPassInfo());
            return true;
        });
    }

    public static void show() {
        // The flag is set before the player check, so tracking starts even when no overlay can be
        // spawned yet.
        on = true;
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // If hide() then show() run before the overlay's next update, done() is still false and
        // the same overlay keeps running with the flag back on.
        if (overlay == null || overlay.done()) {
            overlay = new Overlay(new Vfx.CueS2C(Vfx.Kind.CHARYBDIS_AURA.ordinal(),
                    0, 0, 0, 0, 0, 0, 1, 0, 72000, 0xFFFFFF, mc.player.getId(), -1, -1, 0));
            VfxClient.spawn(overlay);
        }
    }

    public static void hide() { on = false; }

    /** Anchor key under which a body bone's position is reported. */
    public static String anchor(String bone) {
        // For example, bone "jaw" becomes "body:jaw"; track reports and drawn reads under this
        // same key.
        return "body:" + bone;
    }

    public static @Nullable Vec3 drawn(Entity e, CreatureBodies.Body b, CreatureBodies.Point p, float partialTick) {
        // A negative index means the point has no bone. A bone that has not been reported yet,
        // before a tracked render pass, also yields null.
        if (p.index() < 0) return null;
        var a = BoneAnchors.get(e, anchor(p.bone()));
        if (a == null) return null;
        // Offset the point from its bone pivot and transform it to world space.
        double[] pv = b.model().pivot(p.index());
        return a.point(partialTick, p.at()[0] - pv[0], p.at()[1] - pv[1], p.at()[2] - pv[2]);
    }

    public static @Nullable Vec3 drawnPivot(Entity e, String bone, float partialTick) {
        // Null until a render pass has reported this bone, so callers must skip it.
        var a = BoneAnchors.get(e, anchor(bone));
        return a == null ? null : a.pos(partialTick);
    }

    private static void track(RenderPassInfo<?> info) {
        Long id = info.getGeckolibData(DataTickets.ANIMATABLE_INSTANCE_ID);
        var level = Minecraft.getInstance().level;
        // The GeckoLib instance id is used as the client entity id; without a level or matching
        // entity nothing is tracked.
        Entity entity = id == null || level == null ? null : level.getEntity(id.intValue());
        if (entity == null) return;
        CreatureBodies.Body body = CreatureBodies.of(entity);
        if (body == null) return;
        // Each body bone plus its whole parent chain is collected, and the set adds a shared
        // ancestor only once. The chain walk stops when parent() returns a negative index.
        Set<String> names = new LinkedHashSet<>();
        for (String name : body.bones()) {
            for (int i = body.model().bone(name); i >= 0; i = body.model().parent(i)) {
                names.add(body.model().boneName(i));
            }
            // Added even if the body model does not know the name, leaving the GeckoLib lookup
            // below to decide.
            names.add(name);
        }
        for (String name : names) {
            GeoBone bone = info.model().getBone(name).orElse(null);
            // Bones absent from the rendered GeckoLib model are skipped without reporting.
            if (bone == null) continue;
            info.addBonePositionListener(bone, (world, model, local) -> {
                // Pose from the model root, scaled from model pixels to blocks with X mirrored.
                Matrix4f root = RenderUtil.extractPoseFromRoot(
                        info.poseStack().last().pose(), info.getPreRenderMatrixState());
                // For example, 16 model pixels along X become -1 block after this scale.
                Matrix3f toWorld = root.get3x3(new Matrix3f()).scale(-0.0625f, 0.0625f, 0.0625f);
                BoneAnchors.report(entity, anchor(name), local.x, local.y, local.z, toWorld, 1f);
            });
        }
    }

    /**
     * Delegates unchanged to BodyParts.
     */
    public static List<String[]> partBones(CreatureBodies.Body b) { return BodyParts.partBones(b); }

    static final class Overlay extends Effect {
        Overlay(Vfx.CueS2C c) { super(c); }
        boolean done() { return finished; }
        /**
         * Retires on the first update after the flag clears, which lets show() spawn a fresh
         * overlay.
         */
        @Override protected void update() { if (!on) finished = true; }
        @Override protected void render(Draw d) {
            if (level == null || !on) return;
            var mc = Minecraft.getInstance();
            if (mc.getCameraEntity() == null) return;
            float pt = d.partialTick;
            // Only living entities with a body within 96 blocks of the camera entity's box are
            // drawn.
            AABB near = mc.getCameraEntity().getBoundingBox().inflate(96);
            for (Entity e : level.getEntities((Entity) null, near, x -> x instanceof LivingEntity && CreatureBodies.of(x) != null)) {
                CreatureBodies.Body b = CreatureBodies.of(e);
                // Line half-width is 0.0016 per block of distance with a floor of 0.025. At 10
                // blocks it stays 0.025; at 50 blocks it is 0.08.
                if (b == null) continue;
                // Line thickness grows with distance so the wireframes stay visible.
                float half = (float) Math.max(0.025, d.dist(e.getPosition(pt)) * 0.0016);
                // Host bounding box plus the hitbox of each of its boss parts.
                box(d, e.getBoundingBox().move(e.getPosition(pt).subtract(e.position())), half, 0xFFFFFF);
                // Boxes are shifted by the interpolated-minus-tick position so they follow the
                // rendered entity between ticks. Parts are searched within 48 blocks of the host
                // box and kept only when their host is this entity.
                for (Entity o : level.getEntities(e, e.getBoundingBox().inflate(48), x -> x instanceof BossPart)) {
                    var p = (BossPart) o;
                    if (p.host() != e) continue;
                    box(d, p.getBoundingBox().move(p.getPosition(pt).subtract(p.position())), half, partColor(p.partName()));
                }
                for (CreatureBodies.Move m : b.moves().values()) {
                    int col = moveColor(m.kind());
                    // Tips and bases are paired by index. A null base draws only the sphere and
                    // spark, and a line needs both ends resolved.
                    for (int i = 0; i < m.tips().size(); i++) {
                        Vec3 tip = drawn(e, b, m.tips().get(i), pt);
                        if (tip == null) continue;
                        // Line from the segment base to the tip, then the slack sphere around the tip.
                        CreatureBodies.Point base = m.bases().get(i);
                        Vec3 from = base == null ? null : drawn(e, b, base, pt);
                        if (from != null) d.top(Tex.BEAM).line(from, tip, half * 1.6f, Tex.FULL, true,
                                Draw.argb(0.9f, col), Draw.argb(0.9f, col));
                        // Radius is slack times entity scale; for example, slack 0.5 on a scale-2
                        // entity gives a 1-block sphere.
                        sphere(d, tip, (float) (m.slack() * ((LivingEntity) e).getScale()), half, col);
                        d.top(Tex.SPARK).sprite(tip, half * 10f, 0.785f, Draw.argb(1f, 0xFFFFFF));
                    }
                }
            }
        }

        private static void box(Draw d, AABB b, float half, int col) {
            // Corner index bits choose max on each axis: bit 0 for X, bit 1 for Y, bit 2 for Z.
            // Corner 0 is all minimums and corner 7 all maximums.
            Vec3[] c = new Vec3[8];
            for (int i = 0; i < 8; i++) {
                c[i] = new Vec3((i & 1) == 0 ? b.minX : b.maxX, (i & 2) == 0 ? b.minY : b.maxY,
                        (i & 4) == 0 ? b.minZ : b.maxZ);
            }
            // The twelve edges join corner pairs that differ in exactly one bit.
            int[][] edges = {{0,1},{2,3},{4,5},{6,7},{0,2},{1,3},{4,6},{5,7},{0,4},{1,5},{2,6},{3,7}};
            int argb = Draw.argb(0.95f, col);
            for (int[] ed : edges) d.top(Tex.BEAM).line(c[ed[0]], c[ed[1]], half, Tex.FULL, true, argb, argb);
        }

        /**
         * Three circles in the XY, XZ and YZ planes, 28 segments each.
         */
        private static void sphere(Draw d, Vec3 c, float r, float half, int col) {
            int argb = Draw.argb(0.8f, col);
            int n = 28;
            for (int axis = 0; axis < 3; axis++) {
                Vec3 prev = null;
                // k runs to n inclusive, so the last point repeats the first and each circle
                // closes.
                for (int k = 0; k <= n; k++) {
                    double a = 2 * Math.PI * k / n;
                    double u = Math.cos(a) * r, v = Math.sin(a) * r;
                    Vec3 p = switch (axis) {
                        case 0 -> c.add(u, v, 0);
                        case 1 -> c.add(u, 0, v);
                        default -> c.add(0, u, v);
                    };
                    if (prev != null) d.top(Tex.BEAM).line(prev, p, half, Tex.FULL, true, argb, argb);
                    prev = p;
                }
            }
        }

        private static int partColor(String name) {
            // Only an exact "head" match; other names match by prefix, and anything unmatched is
            // green.
            if (name.equals("head")) return 0xFFD040;
            if (name.startsWith("wing")) return 0x40E8FF;
            if (name.startsWith("tail") || name.startsWith("stinger")) return 0xFF8A2A;
            return 0x60FF70;
        }

        private static int moveColor(String kind) {
            // Several kinds share a colour, and unknown kinds fall back to blue.
            return switch (kind) {
                case "spear", "sword", "weapon" -> 0xC0C0FF;
                case "pincer" -> 0xFF40E0;
                case "jaw", "head" -> 0xFF3040;
                case "fore_legs" -> 0xFF40E0;
                case "hands" -> 0xFF40E0;
                case "tail", "sting" -> 0xFF9020;
                case "horn" -> 0xFFFF40;
                default -> 0x40A0FF;
            };
        }
    }
}
