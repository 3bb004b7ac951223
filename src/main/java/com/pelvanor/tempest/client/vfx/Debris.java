package com.pelvanor.tempest.client.vfx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Tumbling cubes textured with the blocks they were thrown from.
 *
 * <p>Each chip flies out, lands on the sampled ground, bounces once, rests and then sinks into
 * the ground.
 */
public final class Debris {
	private static final RenderType BLOCKS =
			RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);

	private static final float GRAVITY = 0.08f;
	/** Fraction of rising speed kept on the bounce. */
	private static final float BOUNCE = 0.3f;
	/**
	 * Ticks a chip lies still after its bounce; it then sinks over SINK ticks and is no longer
	 * drawn.
	 */
	private static final float REST = 30f;
	private static final float SINK = 20f;

	/**
	 * Corner indices use bit 4 for +x, bit 2 for +y and bit 1 for +z, the same layout cube()
	 * builds.
	 */
	private static final int[][] FACES = {
			{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1},
			{2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};

	private final Vec3 at;
	private final long seed;
	/** Number of chips: zero when there is no ground, otherwise capped at 64. */
	private final int count;
	private final float speed, up, size;
	private final float swirl;
	private final TextureAtlasSprite[] sprites;
	private final Ground.Patch ground;
	private final @Nullable Level level;
	/**
	 * Scratch space reused by every cube() call, so one instance must not draw from two threads at
	 * once.
	 */
	private final float[] corners = new float[24];

	public Debris(@Nullable Level level, Vec3 at, long seed, int count, float speed, float up,
				  float size) {
		this(level, at, seed, count, speed, up, size, 0);
	}

	/** @param swirl radians added to every chip's heading. */
	public Debris(@Nullable Level level, Vec3 at, long seed, int count, float speed, float up,
				  float size, float swirl) {
		this.swirl = swirl;
		this.level = level;
		this.at = at;
		this.seed = seed;
		this.speed = speed;
		this.up = up;
		this.size = size;

		// Sample the ground as far as the chips can fly, capped.
		float reach = speed * 40f + 2f;
		// Reach example: speed 0.5 gives 22 blocks; speed 1 gives 42, capped to 24.
		ground = Ground.sample(level, at, Math.min(reach, 24f), 16);
		// No ground, no chips.
		this.count = ground.grounded() ? Math.min(count, 64) : 0;

		// Textures of the blocks that actually lie there, dirt if none.
		this.sprites = sample(level, at);
	}

	/** Four nearby columns, each searched up to two blocks down for a solid, dry block. */
	private static TextureAtlasSprite[] sample(@Nullable Level level, Vec3 at) {
		TextureAtlasSprite[] out = new TextureAtlasSprite[4];
		BlockStateModelSet models = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
		// Sampled 0.2 below the point so that a point on a block's top surface reads the block
		// beneath it.
		BlockPos base = BlockPos.containing(at.x, at.y - 0.2, at.z);
		int[][] offsets = {{0, 0}, {1, 0}, {0, 1}, {-1, -1}};
		for (int i = 0; i < 4; i++) {
			BlockState state = Blocks.DIRT.defaultBlockState();
			if (level != null) {
				for (int dy = 0; dy >= -2; dy--) {
					BlockState s = level.getBlockState(base.offset(offsets[i][0], dy, offsets[i][1]));
					if (!s.isAir() && s.getFluidState().isEmpty()) { state = s; break; }
				}
			}
			out[i] = models.getParticleMaterial(state).sprite();
		}
		return out;
	}

	public void draw(Draw d, float time, float alpha) {
		if (time < 0 || alpha <= 0.05f) return;
		Mesh m = d.lit(BLOCKS);
		for (int i = 0; i < count; i++) chip(d, m, i, time);
		// Each chip sets its own light, so the mesh is reset for whatever is drawn next.
		m.light(0xF000F0); // back to full bright after the per-chip light
	}

	private void chip(Draw d, Mesh m, int i, float time) {
		float ang = Draw.rand(seed, i, 1) * Mth.TWO_PI;
		float out = speed * (0.35f + 0.65f * Draw.rand(seed, i, 2));
		float vy = up * (0.5f + 0.5f * Draw.rand(seed, i, 3));
		float vx = Mth.cos(ang + swirl) * out;
		float vz = Mth.sin(ang + swirl) * out;
		float s = size * (0.45f + 0.55f * Draw.rand(seed, i, 4));

		// Chips start 0.3 out along their unswirled heading; their path is recomputed from time on
		// every frame, with nothing stored per chip.
		double x0 = at.x + Mth.cos(ang) * 0.3;
		double z0 = at.z + Mth.sin(ang) * 0.3;
		double y0 = at.y + 0.1;

		// Landing time from the ballistic root, refined once against the ground height where it lands.
		double gy = ground.height(x0, z0);
		float t1 = 0;
		// The first pass uses the ground at the start; the second uses the ground at the first
		// landing estimate.
		for (int k = 0; k < 2; k++) {
			double drop = y0 - (gy + s * 0.5);
			// Clamping at zero keeps the root defined when the ground is above the apex. With vy
			// 0.4 and no drop, t1 = 0.8 / 0.08 = 10 ticks.
			t1 = (float) ((vy + Math.sqrt(Math.max(0, vy * vy + 2 * GRAVITY * drop))) / GRAVITY);
			gy = ground.height(x0 + vx * t1, z0 + vz * t1);
		}

		// One bounce after landing.
		float bounceVy = vy * BOUNCE + 0.05f;
		float t2 = 2 * bounceVy / GRAVITY;

		double x, y, z;
		float spin;
		if (time < t1) {
			x = x0 + vx * time;
			z = z0 + vz * time;
			y = y0 + vy * time - 0.5f * GRAVITY * time * time;
			spin = time;
		} else if (time < t1 + t2) {
			float tb = time - t1;
			// While bouncing, a chip keeps 40% of its horizontal speed.
			x = x0 + vx * t1 + vx * 0.4f * tb;
			z = z0 + vz * t1 + vz * 0.4f * tb;
			y = ground.height(x, z) + s * 0.5 + bounceVy * tb - 0.5f * GRAVITY * tb * tb;
			spin = t1 + tb * 0.5f;
		} else {
			x = x0 + vx * t1 + vx * 0.4f * t2;
			z = z0 + vz * t1 + vz * 0.4f * t2;
			// Rest, then sink into the ground instead of vanishing.
			float rest = time - t1 - t2;
			if (rest > REST + SINK) return;
			// Sinking 1.1 times its edge length takes the whole cube below the ground before it is
			// dropped.
			y = ground.height(x, z) + s * 0.5 - s * Draw.ramp(rest, REST, REST + SINK) * 1.1f;
			spin = t1 + t2 * 0.5f;
		}

		Vec3 axis = Draw.dir(seed, i);
		float turn = spin * (0.25f + 0.35f * Draw.rand(seed, i, 5));

		if (level != null)
			m.light(LightCoordsUtil.getLightCoords(level, BlockPos.containing(x, y + 0.3, z)));

		// Chips cycle through the four sampled column textures.
		cube(m, x, y, z, s * 0.5f, axis, turn, sprites[i & 3]);
	}

	/** A cube of half-size {@code h}, rotated about {@code axis}, with the whole sprite on each face. */
	private void cube(Mesh m, double cx, double cy, double cz, float h, Vec3 axis, float angle,
					  TextureAtlasSprite sprite) {
		float ax = (float) axis.x, ay = (float) axis.y, az = (float) axis.z;
		float c = Mth.cos(angle), s = Mth.sin(angle);
		float t = 1 - c;
		// Axis-angle rotation matrix; the axis must be unit length for it to be a pure rotation.
		float m00 = t * ax * ax + c, m01 = t * ax * ay - s * az, m02 = t * ax * az + s * ay;
		float m10 = t * ax * ay + s * az, m11 = t * ay * ay + c, m12 = t * ay * az - s * ax;
		float m20 = t * ax * az - s * ay, m21 = t * ay * az + s * ax, m22 = t * az * az + c;

		for (int k = 0; k < 8; k++) {
			float px = (k & 4) != 0 ? h : -h;
			float py = (k & 2) != 0 ? h : -h;
			float pz = (k & 1) != 0 ? h : -h;
			corners[k * 3] = m00 * px + m01 * py + m02 * pz;
			corners[k * 3 + 1] = m10 * px + m11 * py + m12 * pz;
			corners[k * 3 + 2] = m20 * px + m21 * py + m22 * pz;
		}

		float u0 = sprite.getU0();
		float u1 = sprite.getU1();
		float v0 = sprite.getV0();
		float v1 = sprite.getV1();
		for (int[] f : FACES) {
			vert(m, cx, cy, cz, f[0], u0, v0);
			vert(m, cx, cy, cz, f[1], u1, v0);
			vert(m, cx, cy, cz, f[2], u1, v1);
			vert(m, cx, cy, cz, f[3], u0, v1);
		}
	}

	private void vert(Mesh m, double cx, double cy, double cz, int k, float u, float v) {
		m.vertex(cx + corners[k * 3], cy + corners[k * 3 + 1], cz + corners[k * 3 + 2], u, v, -1);
	}

}
