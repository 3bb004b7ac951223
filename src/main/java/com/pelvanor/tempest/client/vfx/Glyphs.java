package com.pelvanor.tempest.client.vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Rune decorations built from the mesh primitives: a textured band around an axis
 * ({@link Mesh#tube}) and a ring of orbiting sprites ({@link Mesh#disc}).
 */
public final class Glyphs {
	private Glyphs() {}

	/**
	 * A band of {@link Tex#RUNE_BAND} around {@code normal} through {@code c}, scrolled by
	 * {@code spin}. When {@code day} is above zero a dark underlay scaled by it is drawn first,
	 * then the band itself additively.
	 *
	 * @param r      band radius
	 * @param height band height in blocks; the texture repeats in whole cells around the ring
	 * @param spin   band phase, radians
	 * @param day    0..1 strength of the dark underlay
	 */
	public static void band(Draw d, Vec3 c, Vec3 normal, float r, float height, float spin, int rgb, float alpha,
	                     float day) {
		// Nothing is drawn for a band that would be near invisible or degenerate.
		if (alpha <= 0.004f || r <= 0.01f) return;
		Vec3 n = normal.normalize();
		Vec3 base = c.subtract(n.scale(height * 0.5)); // centreline → tube start
		// A whole number of texture repeats, each about four band heights wide, so the seam lines
		// up. With r = 2 and height 0.5, 12.57 / 2 rounds to 6.
		float rep = Math.max(1f, Math.round(r * (float) (Math.PI * 2) / (height * 4f))); // whole cells, always
		// One full turn of spin shifts u by rep, which is a whole number of cells, so the scroll
		// loops without a jump.
		float u0 = spin / (float) (Math.PI * 2) * rep;
		// About 12 segments per block of radius, kept between 24 and 96.
		int segs = Mth.clamp(Mth.ceil(r * 12f), 24, 96); // resolve the ring, not the stripes
		// The dark underlay goes first so that the additive band lights over it.
		if (day > 0.01f) {
			int under = Draw.argb(0.7f * day * alpha, 0x1A1006);
			d.alpha(Tex.RUNE_BAND).tube(base, n, height, r, r, segs, 1, u0, rep, 0, 1, under, under, 0);
		}
		int light = Draw.argb(alpha, rgb);
		d.add(Tex.RUNE_BAND).tube(base, n, height, r, r, segs, 1, u0, rep, 0, 1, light, light, 0);
	}

	/**
	 * {@code count} sprites evenly spaced on a circle of radius {@code r} around {@code c},
	 * facing outward, with the whole ring rotated by {@code spin}.
	 */
	public static void orbit(Draw d, Tex tex, Vec3 c, Vec3 normal, float r, int count, float spin, float size,
	                       int rgb, float alpha) {
		if (alpha <= 0.004f || count <= 0) return;
		Vec3 n = normal.normalize();
		Vec3[] b = Volume.basis(n);
		Mesh m = d.add(tex);
		for (int i = 0; i < count; i++) {
			float a = spin + (float) (Math.PI * 2) * i / count;
			Vec3 out = b[0].scale(Mth.cos(a)).add(b[1].scale(Mth.sin(a))); // unit
			Vec3 p = c.add(out.scale(r));
			m.disc(p, out, size, a, Tex.FULL, Draw.argb(alpha, rgb));
		}
	}
}
