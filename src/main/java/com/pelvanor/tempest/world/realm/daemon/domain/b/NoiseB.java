/*
 * Integer-hash noise: a mixing hash feeds per-cell gradients for 2D noise, per-corner values for
 * 3D noise and cell values in [0, 1). The 2D noise is layered into fbm and ridged, and small
 * easing helpers shape the results. Each output depends only on the coordinates and the salt, so
 * repeated calls agree.
 */
package com.pelvanor.tempest.world.realm.daemon.domain.b;

/** Deterministic hash-based noise, cheap enough to sample per column. */
public final class NoiseB {
    private NoiseB() {
    }

    /** Smooth gradient noise, roughly in [-1, 1], with unit wavelength. */
    public static double noise(double x, double z, int salt) {
        // Floor, not a cast, so negative coordinates land in the right cell: -0.3 gives cell -1
        // with a fraction of 0.7.
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = x - x0;
        double fz = z - z0;
        double u = fade(fx);
        double v = fade(fz);
        double n00 = grad(hash(x0, z0, salt), fx, fz);
        double n10 = grad(hash(x0 + 1, z0, salt), fx - 1, fz);
        double n01 = grad(hash(x0, z0 + 1, salt), fx, fz - 1);
        double n11 = grad(hash(x0 + 1, z0 + 1, salt), fx - 1, fz - 1);
        double nx0 = n00 + u * (n10 - n00);
        double nx1 = n01 + u * (n11 - n01);
        // Each corner gradient is dotted with the offset to that corner and blended with the
        // quintic fade; the factor 1.4 widens the output.
        return 1.4 * (nx0 + v * (nx1 - nx0));
    }

    /** Fractal sum, returned in roughly [-1, 1]. */
    public static double fbm(double x, double z, int salt) {
        // The octave weights sum to 1, and each later octave roughly doubles the frequency with
        // shifted inputs and salt so that the octaves do not line up.
        return 0.62 * noise(x, z, salt)
                + 0.28 * noise(x * 2.03 + 17.1, z * 2.03 - 9.4, salt + 1)
                + 0.10 * noise(x * 4.11 - 3.3, z * 4.11 + 5.7, salt + 2);
    }

    /** Ridged noise in [0, 1]: sharp ridges where {@link #fbm} crosses zero. */
    public static double ridged(double x, double z, int salt) {
        return 1 - Math.min(1, Math.abs(fbm(x, z, salt)));
    }

    /** Smooth value noise in [-1, 1] in three dimensions. */
    public static double noise3(double x, double y, double z, int salt) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int z0 = (int) Math.floor(z);
        double u = fade(x - x0);
        double v = fade(y - y0);
        double w = fade(z - z0);
        double c000 = h3(x0, y0, z0, salt);
        double c100 = h3(x0 + 1, y0, z0, salt);
        double c010 = h3(x0, y0 + 1, z0, salt);
        double c110 = h3(x0 + 1, y0 + 1, z0, salt);
        double c001 = h3(x0, y0, z0 + 1, salt);
        double c101 = h3(x0 + 1, y0, z0 + 1, salt);
        double c011 = h3(x0, y0 + 1, z0 + 1, salt);
        double c111 = h3(x0 + 1, y0 + 1, z0 + 1, salt);
        double a = lerp(u, c000, c100);
        double b = lerp(u, c010, c110);
        double c = lerp(u, c001, c101);
        double d = lerp(u, c011, c111);
        return lerp(w, lerp(v, a, b), lerp(v, c, d));
    }

    /** Stable value in [0, 1) per integer cell, salt-isolated. */
    public static double hash01(int i, int j, int salt) {
        // The unsigned shift keeps the top 24 bits, so dividing by 2^24 lands in [0, 1).
        return (hash(i, j, salt) >>> 8) / 16777216.0;
    }

    /** Stable value in [0, 1) per integer cell and channel. Salt-isolated. */
    public static double hash01(int i, int j, int salt, int k) {
        // Each channel k shifts the cell coordinates and the salt by different amounts, so the
        // channels of one cell hash different inputs.
        return hash01(i * 31 + k * 977, j - k * 613, salt + k * 7919);
    }

    public static double smooth(double t) {
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        // Clamps t to [0, 1], then applies 3t² - 2t³; for example, t = 0.25 gives 0.15625.
        return t * t * (3 - 2 * t);
    }

    public static double step(double a, double b, double v) {
        return smooth((v - a) / (b - a));
    }

    public static double clamp01(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    public static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /** Terrace profile: flat steps of height {@code stepH} joined by smooth risers. */
    public static double terrace(double h, double stepH, double riser) {
        double k = Math.floor(h / stepH);
        double f = h / stepH - k;
        // With stepH 4 and riser 0.25, h = 6 gives k = 1 and f = 0.5, and smooth(-1) = 0, so the
        // result is 4. h = 7.5 gives f = 0.875 and smooth(0.5) = 0.5, so the result is 6.
        return stepH * (k + smooth((f - (1 - riser)) / riser));
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static int hash(int x, int z, int salt) {
        int h = x * 0x27D4EB2D ^ z * 0x165667B1 ^ salt * 0x9E3779B9;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        return h;
    }

    private static double h3(int x, int y, int z, int salt) {
        // Folds x and y into one int before hashing, then scales the top 24 bits of the hash to
        // [-1, 1).
        return (hash(x * 73856093 ^ y * 19349663, z, salt) >>> 8) / 8388608.0 - 1.0;
    }

    private static double grad(int h, double x, double z) {
        // The low 16 bits choose a gradient angle in [0, 2π).
        double a = (h & 0xFFFF) / 65536.0 * Math.PI * 2;
        return Math.cos(a) * x + Math.sin(a) * z;
    }
}
