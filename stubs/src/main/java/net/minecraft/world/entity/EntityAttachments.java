/** Stand-in for Minecraft's EntityAttachments: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Where passengers, name tags and the like attach to a body, relative to its feet. */
public final class EntityAttachments {
    private final Vec3 passenger;
    private final Vec3 vehicle;
    private final Vec3 nameTag;

    private EntityAttachments(Vec3 passenger, Vec3 vehicle, Vec3 nameTag) {
        this.passenger = passenger;
        this.vehicle = vehicle;
        this.nameTag = nameTag;
    }

    public static EntityAttachments createDefault(float width, float height) {
        return new EntityAttachments(new Vec3(0.0, height, 0.0), Vec3.ZERO, new Vec3(0.0, height, 0.0));
    }

    public EntityAttachments scale(float x, float y, float z) {
        return new EntityAttachments(passenger.multiply(x, y, z), vehicle.multiply(x, y, z), nameTag.multiply(x, y, z));
    }

    public Vec3 passenger() {
        return passenger;
    }

    public Vec3 vehicle() {
        return vehicle;
    }

    public Vec3 nameTag() {
        return nameTag;
    }
}
