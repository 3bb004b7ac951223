/** Stand-in for Minecraft's XoroshiroRandomSource: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** A seeded random source on the xoroshiro128++ generator (state seeded through splitmix64). */
public class XoroshiroRandomSource implements RandomSource {
    private long lo;
    private long hi;
    private double nextGaussian;
    private boolean haveNextGaussian;

    public XoroshiroRandomSource(long seed) {
        setSeed(seed);
    }

    private XoroshiroRandomSource(long lo, long hi) {
        this.lo = lo;
        this.hi = hi;
        if ((this.lo | this.hi) == 0L) this.lo = 0x9E3779B97F4A7C15L;
    }

    private static long mix(long z) {
        z = (z ^ z >>> 30) * 0xBF58476D1CE4E5B9L;
        z = (z ^ z >>> 27) * 0x94D049BB133111EBL;
        return z ^ z >>> 31;
    }

    @Override
    public void setSeed(long seed) {
        long s = seed ^ 0x6A09E667F3BCC909L;
        // The game seeds differently: it mixes the xored seed s itself for lo and s plus this
        // constant for hi. Here lo comes from s plus the constant and hi from s plus twice it, so
        // a given seed yields other numbers than in the game.
        this.lo = mix(s += 0x9E3779B97F4A7C15L);
        this.hi = mix(s + 0x9E3779B97F4A7C15L);
        if ((lo | hi) == 0L) lo = 0x9E3779B97F4A7C15L;
        haveNextGaussian = false;
    }

    @Override
    public long nextLong() {
        long s0 = lo, s1 = hi;
        long result = Long.rotateLeft(s0 + s1, 17) + s0;
        s1 ^= s0;
        lo = Long.rotateLeft(s0, 49) ^ s1 ^ s1 << 21;
        hi = Long.rotateLeft(s1, 28);
        return result;
    }

    @Override
    public int nextInt() {
        return (int) nextLong();
    }

    @Override
    public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        long r = Integer.toUnsignedLong(nextInt());
        long m = r * bound;
        long low = m & 0xFFFFFFFFL;
        if (low < bound) {
            long t = Integer.remainderUnsigned(~bound + 1, bound);
            while (low < t) {
                r = Integer.toUnsignedLong(nextInt());
                m = r * bound;
                low = m & 0xFFFFFFFFL;
            }
        }
        return (int) (m >>> 32);
    }

    @Override
    public boolean nextBoolean() {
        return (nextLong() & 1L) != 0L;
    }

    @Override
    public float nextFloat() {
        return (nextLong() >>> 40) * 5.9604645E-8F;
    }

    @Override
    public double nextDouble() {
        return (nextLong() >>> 11) * 1.110223E-16F;
    }

    @Override
    public double nextGaussian() {
        if (haveNextGaussian) {
            haveNextGaussian = false;
            return nextGaussian;
        }
        double v1, v2, s;
        do {
            v1 = 2.0 * nextDouble() - 1.0;
            v2 = 2.0 * nextDouble() - 1.0;
            s = v1 * v1 + v2 * v2;
        } while (s >= 1.0 || s == 0.0);
        double m = Math.sqrt(-2.0 * Math.log(s) / s);
        nextGaussian = v2 * m;
        haveNextGaussian = true;
        return v1 * m;
    }

    @Override
    public RandomSource fork() {
        return new XoroshiroRandomSource(nextLong(), nextLong());
    }
}
