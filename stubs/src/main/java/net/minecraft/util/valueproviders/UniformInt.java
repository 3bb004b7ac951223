/** Stand-in for Minecraft's UniformInt: only what this mod uses; not the real library. A uniform random int in a range. */
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public final class UniformInt {
    private final int min;
    private final int max;

    private UniformInt(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static UniformInt of(int min, int max) {
        if (max < min) throw new IllegalArgumentException("Max must be at least min, min_inclusive: " + min + ", max_inclusive: " + max);
        return new UniformInt(min, max);
    }

    public int sample(RandomSource random) {
        return random.nextIntBetweenInclusive(min, max);
    }

    public int getMinValue() {
        return min;
    }

    public int getMaxValue() {
        return max;
    }
}
