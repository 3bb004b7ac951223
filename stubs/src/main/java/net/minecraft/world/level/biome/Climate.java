/** Stand-in for Minecraft's Climate: only what this mod uses; not the real library. */
package net.minecraft.world.level.biome;

/** Climate parameters sampled at quart positions; stored quantized (x 10000). */
public final class Climate {
    private Climate() {
    }

    public static long quantizeCoord(float value) {
        return (long) (value * 10000.0F);
    }

    public static float unquantizeCoord(long value) {
        return value / 10000.0F;
    }

    /** The climate at one quart position (the mod reads its depth). */
    public record TargetPoint(long depth) {
    }

    /** Samples the climate at quart coordinates. */
    @FunctionalInterface
    public interface Sampler {
        TargetPoint sample(int quartX, int quartY, int quartZ);
    }
}
