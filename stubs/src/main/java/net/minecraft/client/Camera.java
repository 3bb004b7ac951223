/** Stand-in for Minecraft's Camera: only what this mod uses; not the real library. */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The view: position, yaw and pitch, and the axes they give. */
public class Camera {
    private static final Vector3f FORWARDS = new Vector3f(0.0F, 0.0F, -1.0F);
    private static final Vector3f UP = new Vector3f(0.0F, 1.0F, 0.0F);
    private static final Vector3f LEFT = new Vector3f(-1.0F, 0.0F, 0.0F);

    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(FORWARDS);
    private final Vector3f up = new Vector3f(UP);
    private final Vector3f left = new Vector3f(LEFT);
    private boolean detached;
    private Entity entity;
    private float fov = 70.0F;

    /** Follows the camera entity's eyes; detached in third person. */
    public void alignWithEntity(float partialTicks) {
        Minecraft mc = Minecraft.getInstance();
        Entity e = mc.getCameraEntity();
        this.entity = e;
        this.detached = !mc.options.getCameraType().isFirstPerson();
        if (e != null) {
            // The eye position and angles are taken as they are, with no partial-tick blend, and a
            // detached camera is not pulled back behind the entity or turned for the front view as
            // in Minecraft.
            setPosition(e.getEyePosition());
            setRotation(e.getYRot(), e.getXRot());
        }
        this.fov = calculateFov(partialTicks);
    }

    protected float calculateFov(float partialTicks) {
        return Minecraft.getInstance().options.fov().get();
    }

    protected void setRotation(float yaw, float pitch) {
        this.xRot = pitch;
        this.yRot = yaw;
        rotation.rotationYXZ((float) Math.PI - yaw * ((float) Math.PI / 180F), -pitch * ((float) Math.PI / 180F), 0.0F);
        FORWARDS.rotate(rotation, forwards);
        UP.rotate(rotation, up);
        LEFT.rotate(rotation, left);
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
    }

    public Vec3 position() { return position; }
    public Quaternionf rotation() { return rotation; }
    public Vector3f forwardVector() { return forwards; }
    public Vector3f upVector() { return up; }
    public Vector3f leftVector() { return left; }
    public float xRot() { return xRot; }
    public float yRot() { return yRot; }
    public boolean isDetached() { return detached; }
    public Entity entity() { return entity; }
    public float getFov() { return fov; }
}
