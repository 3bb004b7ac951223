package com.pelvanor.tempest.world.gen.caverns;

/**
 * Tiny, dependency-free, deterministic value noise.
 *
 * <p>Every value here is a pure function of its inputs: given the same seed and coordinates it
 * returns the same value on any thread, in any order (stateless hashing, no shared RNG).
 */
final class Noise {
    private Noise() {}

    /** A deterministic pseudo-random value in {@code [0, 1)} for the given integer lattice point. */
    static double hash(long seed, long x, long y, long z, int salt) {
        // Salt −1 makes this multiplier 0, dropping the salt term.
        long h = seed ^ (0x9E3779B97F4A7C15L * (salt + 1));
        h ^= x * 0xC2B2AE3D27D4EB4FL;
        h = Long.rotateLeft(h, 31) * 0x165667B19E3779F9L;
        h ^= y * 0x27D4EB2F165667C5L;
        h = Long.rotateLeft(h, 29) * -8796714831421723037L;
        h ^= z * 0x94D049BB133111EBL;
        // final avalanche mix
        h ^= h >>> 32;
        h *= -2960836687051489901L;
        h ^= h >>> 29;
        // Keeps the top 53 bits and scales them by 2^−53. The largest result is (2^53 − 1)/2^53,
        // so 1 is never returned.
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    private static double fade(double t) {
        // Smoothstep: fade(0) = 0, fade(0.5) = 0.5, fade(1) = 1, with zero slope at both ends so
        // cells join smoothly.
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /** 2-D value noise in {@code [-1, 1]}. */
    static double n2(long seed, double x, double z, int salt) {
        // Math.floor rounds negatives down rather than toward zero. x = −0.5 gives cell −1 and
        // fraction 0.5.
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        double fx = fade(x - ix), fz = fade(z - iz);
        double a = hash(seed, ix, iz, 0, salt), b = hash(seed, ix + 1, iz, 0, salt);
        double c = hash(seed, ix, iz + 1, 0, salt), d = hash(seed, ix + 1, iz + 1, 0, salt);
        double top = a + (b - a) * fx, bot = c + (d - c) * fx;
        return (top + (bot - top) * fz) * 2 - 1;
    }

    /** 3-D value noise in {@code [-1, 1]}. */
    static double n3(long seed, double x, double y, double z, int salt) {
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y), iz = (int) Math.floor(z);
        double fx = fade(x - ix), fy = fade(y - iy), fz = fade(z - iz);
        double v00 = lerp(fx, hash(seed, ix, iy, iz, salt), hash(seed, ix + 1, iy, iz, salt));
        double v10 = lerp(fx, hash(seed, ix, iy + 1, iz, salt), hash(seed, ix + 1, iy + 1, iz, salt));
        double v01 = lerp(fx, hash(seed, ix, iy, iz + 1, salt), hash(seed, ix + 1, iy, iz + 1, salt));
        double v11 = lerp(fx, hash(seed, ix, iy + 1, iz + 1, salt), hash(seed, ix + 1, iy + 1, iz + 1, salt));
        return lerp(fz, lerp(fy, v00, v10), lerp(fy, v01, v11)) * 2 - 1;
    }
}
