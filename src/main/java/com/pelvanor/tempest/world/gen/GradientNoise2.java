/*
 * Deterministic 2D gradient noise over an integer lattice, seeded by a salt, plus a two-octave sum
 * of it; the code keeps no state, so the same inputs always give the same value.
 */
package com.pelvanor.tempest.world.gen;

final class GradientNoise2 {

    private GradientNoise2() {
    }

    static double noise(double x, double z, int salt) {
        int x0 = floor(x);
        int z0 = floor(z);
        double fx = x - x0;
        double fz = z - z0;
        double u = fade(fx);
        double v = fade(fz);
        double a = grad(hash(x0, z0, salt), fx, fz);
        double b = grad(hash(x0 + 1, z0, salt), fx - 1, fz);
        double c = grad(hash(x0, z0 + 1, salt), fx, fz - 1);
        double d = grad(hash(x0 + 1, z0 + 1, salt), fx - 1, fz - 1);
        double ab = a + u * (b - a);
        double cd = c + u * (d - c);
        return (ab + v * (cd - ab)) * 1.41;
    }

    static double fbm(double x, double z, int salt) {
        return noise(x, z, salt) * 0.7 + noise(x * 2.9, z * 2.9, salt * 31 + 7) * 0.3;
    }

    private static int floor(double v) {
        // The cast truncates toward zero, so negative inputs step down one: -1.5 casts to -1, and
        // since -1.5 < -1 the result is -2.
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static int hash(int x, int z, int salt) {
        int h = x * 668_265_261 ^ z * 374_761_393 ^ salt * 0x9E3779B9;
        h ^= h >>> 15;
        h *= -2_048_144_789;
        h ^= h >>> 13;
        return h;
    }

    private static double grad(int h, double x, double z) {
        // Bits 8 to 23 of the hash pick one of 65,536 evenly spaced angles, and the result is that
        // unit direction dotted with the offset.
        double angle = ((h >>> 8) & 0xFFFF) * (Math.PI * 2 / 65_536.0);
        return Math.cos(angle) * x + Math.sin(angle) * z;
    }
}
