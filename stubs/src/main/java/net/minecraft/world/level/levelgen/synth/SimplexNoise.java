/** Stand-in for Minecraft's SimplexNoise: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

/** 2D and 3D simplex noise over a permutation shuffled by the given random; values lie in about [-1, 1]. */
public class SimplexNoise {
    private static final int[][] GRAD = {
        {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
        {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}, {1, 1, 0}, {0, -1, 1}, {-1, 1, 0}, {0, -1, -1}
    };
    private static final double F2 = 0.5 * (Math.sqrt(3.0) - 1.0);
    private static final double G2 = (3.0 - Math.sqrt(3.0)) / 6.0;
    private static final double F3 = 1.0 / 3.0;
    private static final double G3 = 1.0 / 6.0;

    private final int[] p = new int[512];
    public final double xo;
    public final double yo;
    public final double zo;

    public SimplexNoise(RandomSource random) {
        this.xo = random.nextDouble() * 256.0;
        this.yo = random.nextDouble() * 256.0;
        this.zo = random.nextDouble() * 256.0;
        int[] perm = new int[256];
        for (int i = 0; i < 256; i++) perm[i] = i;
        for (int i = 0; i < 256; i++) {
            int j = random.nextInt(256 - i) + i;
            int t = perm[i];
            perm[i] = perm[j];
            perm[j] = t;
        }
        for (int i = 0; i < 512; i++) p[i] = perm[i & 255];
    }

    private static int floor(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    private static double corner(int g, double x, double y, double z, double falloff) {
        double t = falloff - x * x - y * y - z * z;
        if (t < 0.0) return 0.0;
        t *= t;
        int[] gr = GRAD[g & 15];
        return t * t * (gr[0] * x + gr[1] * y + gr[2] * z);
    }

    public double get(double x, double y) {
        double s = (x + y) * F2;
        int i = floor(x + s), j = floor(y + s);
        double t = (i + j) * G2;
        double x0 = x - (i - t), y0 = y - (j - t);
        int i1 = x0 > y0 ? 1 : 0, j1 = x0 > y0 ? 0 : 1;
        double x1 = x0 - i1 + G2, y1 = y0 - j1 + G2;
        double x2 = x0 - 1.0 + 2.0 * G2, y2 = y0 - 1.0 + 2.0 * G2;
        int ii = i & 255, jj = j & 255;
        double n0 = corner(p[ii + p[jj]] % 12, x0, y0, 0.0, 0.5);
        double n1 = corner(p[ii + i1 + p[jj + j1]] % 12, x1, y1, 0.0, 0.5);
        double n2 = corner(p[ii + 1 + p[jj + 1]] % 12, x2, y2, 0.0, 0.5);
        return 70.0 * (n0 + n1 + n2);
    }

    public double get(double x, double y, double z) {
        double s = (x + y + z) * F3;
        int i = floor(x + s), j = floor(y + s), k = floor(z + s);
        double t = (i + j + k) * G3;
        double x0 = x - (i - t), y0 = y - (j - t), z0 = z - (k - t);
        int i1, j1, k1, i2, j2, k2;
        if (x0 >= y0) {
            if (y0 >= z0) { i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 1; k2 = 0; }
            else if (x0 >= z0) { i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 0; k2 = 1; }
            else { i1 = 0; j1 = 0; k1 = 1; i2 = 1; j2 = 0; k2 = 1; }
        } else {
            if (y0 < z0) { i1 = 0; j1 = 0; k1 = 1; i2 = 0; j2 = 1; k2 = 1; }
            else if (x0 < z0) { i1 = 0; j1 = 1; k1 = 0; i2 = 0; j2 = 1; k2 = 1; }
            else { i1 = 0; j1 = 1; k1 = 0; i2 = 1; j2 = 1; k2 = 0; }
        }
        double x1 = x0 - i1 + G3, y1 = y0 - j1 + G3, z1 = z0 - k1 + G3;
        double x2 = x0 - i2 + 2.0 * G3, y2 = y0 - j2 + 2.0 * G3, z2 = z0 - k2 + 2.0 * G3;
        double x3 = x0 - 1.0 + 3.0 * G3, y3 = y0 - 1.0 + 3.0 * G3, z3 = z0 - 1.0 + 3.0 * G3;
        int ii = i & 255, jj = j & 255, kk = k & 255;
        double n0 = corner(p[ii + p[jj + p[kk]]] % 12, x0, y0, z0, 0.6);
        double n1 = corner(p[ii + i1 + p[jj + j1 + p[kk + k1]]] % 12, x1, y1, z1, 0.6);
        double n2 = corner(p[ii + i2 + p[jj + j2 + p[kk + k2]]] % 12, x2, y2, z2, 0.6);
        double n3 = corner(p[ii + 1 + p[jj + 1 + p[kk + 1]]] % 12, x3, y3, z3, 0.6);
        return 32.0 * (n0 + n1 + n2 + n3);
    }
}
