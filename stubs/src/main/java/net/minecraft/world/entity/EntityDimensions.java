/** Stand-in for Minecraft's EntityDimensions: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record EntityDimensions(float width, float height, float eyeHeight, EntityAttachments attachments, boolean fixed) {
    private static float defaultEyeHeight(float height) {
        return height * 0.85F;
    }

    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, defaultEyeHeight(height), EntityAttachments.createDefault(width, height), false);
    }

    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, defaultEyeHeight(height), EntityAttachments.createDefault(width, height), true);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight, attachments, fixed);
    }

    public EntityDimensions withAttachments(EntityAttachments attachments) {
        return new EntityDimensions(width, height, eyeHeight, attachments, fixed);
    }

    public EntityDimensions scale(float factor) {
        return scale(factor, factor);
    }

    public EntityDimensions scale(float widthFactor, float heightFactor) {
        if (fixed || widthFactor == 1.0F && heightFactor == 1.0F) return this;
        return new EntityDimensions(width * widthFactor, height * heightFactor, eyeHeight * heightFactor,
                attachments.scale(widthFactor, heightFactor, widthFactor), false);
    }

    public AABB makeBoundingBox(Vec3 pos) {
        return makeBoundingBox(pos.x, pos.y, pos.z);
    }

    public AABB makeBoundingBox(double x, double y, double z) {
        float w = width / 2.0F;
        return new AABB(x - w, y, z - w, x + w, y + height, z + w);
    }
}
