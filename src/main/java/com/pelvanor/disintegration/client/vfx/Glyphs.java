package com.pelvanor.disintegration.client.vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Runes drawn as geometry. */
public final class Glyphs {
    private Glyphs() { }

    /**
     * A band of runes wrapped around a ring as a tube of the given height, centred on c about the
     * normal. `spin` scrolls the runes around the ring.
     */
    public static void band(Draw d, Vec3 c, Vec3 normal, float r, float height, float spin,
                            int rgb, float alpha, float day) {
        // Nearly invisible or degenerate rings draw nothing.
        if (alpha <= 0.004f || r <= 0.01f) return;
        Vec3 n = normal.normalize();
        Vec3 base = c.subtract(n.scale(height * 0.5));
        // Tile by circumference so glyphs keep the same size and spacing at any radius.
        float rep = Math.max(1f, Math.round(r * Mth.TWO_PI / (height * 4f)));
        // A spin of 2π shifts u by rep, moving the runes one full lap.
        float u0 = spin / Mth.TWO_PI * rep;
        // About 12 segments per block of radius, kept within 24 to 96.
        int segs = Mth.clamp(Mth.ceil(r * 12f), 24, 96);
        // Dark under-strike so the glyphs still read in daylight.
        if (day > 0.01f) {
            // Drawn in the alpha layer, which is submitted before additive, so the bright runes
            // land on top.
            int under = Draw.argb(0.7f * day * alpha, 0x1A1006);
            d.alpha(Tex.RUNE_BAND).tube(base, n, height, r, r, segs, 1, u0, rep, 0f, 1f, under, under, 0f);
        }
        int light = Draw.argb(alpha, rgb);
        d.add(Tex.RUNE_BAND).tube(base, n, height, r, r, segs, 1, u0, rep, 0f, 1f, light, light, 0f);
    }

    /**
     * `count` runes spaced evenly around a ring, each facing outward from the centre. `spin` turns
     * them; `size` is each one's size.
     */
    public static void orbit(Draw d, Tex tex, Vec3 c, Vec3 normal, float r, int count,
                             float spin, float size, int rgb, float alpha) {
        if (alpha <= 0.004f || count <= 0) return;
        Vec3 n = normal.normalize();
        Vec3[] b = Volume.basis(n);
        Mesh m = d.add(tex);
        for (int i = 0; i < count; i++) {
            // Evenly spaced from spin onward.
            float a = spin + Mth.TWO_PI * i / count;
            Vec3 out = b[0].scale(Mth.cos(a)).add(b[1].scale(Mth.sin(a)));
            Vec3 p = c.add(out.scale(r));
            m.disc(p, out, size, a, Tex.FULL, Draw.argb(alpha, rgb));
        }
    }
}
