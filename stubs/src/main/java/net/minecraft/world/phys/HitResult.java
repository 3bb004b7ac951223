/** Stand-in for Minecraft's HitResult: only what this mod uses; not the real library. */
package net.minecraft.world.phys;

/** Where a ray hit something, and what kind of thing. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    public enum Type { MISS, BLOCK, ENTITY }
}
