/** Stand-in for Minecraft's Interval: only what this mod uses; not the real library. A closed range of floats. */
package net.minecraft.util;

public record Interval(float min, float max) {
    public static Interval of(float min, float max) {
        return new Interval(min, max);
    }

    public boolean contains(float v) {
        return v >= min && v <= max;
    }
}
