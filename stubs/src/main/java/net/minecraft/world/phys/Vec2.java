/** Stand-in for Minecraft's Vec2: only what this mod uses; not the real library. */
package net.minecraft.world.phys;

/** A 2D float vector. */
public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);

    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
