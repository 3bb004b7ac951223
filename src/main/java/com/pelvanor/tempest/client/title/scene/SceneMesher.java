package com.pelvanor.tempest.client.title.scene;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Turns {@link SceneData} into one solid mesh and one water mesh through the
 * game's baked models and tinting, shaded by fixed per-face lighting.
 */
final class SceneMesher {

	/**
	 * Budget is checked after each block, so the final count can pass it by one block's quads plus
	 * any fluid quads for that block.
	 */
	static final int MAX_QUADS = 900_000;

	/** Cameras sampled along the loop; a column is kept if some sample sees it. */
	private static final int PATH_SAMPLES = 64;

	/** Cos of the half-angle of the camera's cone of interest. */
	private static final float VIEW_COS = net.minecraft.util.Mth.cos(1.2566370964050293f); // 72°

	/** Beyond this distance from the path, plants are left out to save quads. */
	private static final float FAR_PLANTS = 110f;

	/** Meshed output plus the buffers backing it. */
	record Result(
			@Nullable MeshData solid,
			@Nullable MeshData water,
			ByteBufferBuilder solidBuf,
			ByteBufferBuilder waterBuf,
			int quads,
			BlockStateModelSet models) implements AutoCloseable {
		/**
		 * Either mesh may be null; the byte buffers are closed after the meshes that sit in their
		 * memory.
		 */
		@Override
		public void close() {
			if (this.solid != null) {
				this.solid.close();
			}
			if (this.water != null) {
				this.water.close();
			}
			this.solidBuf.close();
			this.waterBuf.close();
		}
	}

	private SceneMesher() {
	}

	static Result build(SceneData data, ScenePath path) {
		Minecraft mc = Minecraft.getInstance();
		BlockStateModelSet models = mc.getModelManager().getBlockStateModelSet();
		ModelBlockRenderer blocks = new ModelBlockRenderer(true, true, mc.getBlockColors());
		FluidRenderer fluids = new FluidRenderer(mc.getModelManager().getFluidStateModelSet());

		// Starting sizes are 8,388,608 bytes for solid and 1,048,576 for water.
		ByteBufferBuilder solidBuf = new ByteBufferBuilder(2048 * 4096);
		ByteBufferBuilder waterBuf = new ByteBufferBuilder(256 * 4096);
		BufferBuilder solid = new BufferBuilder(solidBuf, PrimitiveTopology.QUADS, DefaultVertexFormat.BLOCK);
		BufferBuilder water = new BufferBuilder(waterBuf, PrimitiveTopology.QUADS, DefaultVertexFormat.BLOCK);

		// Sample the camera's flight: position and flattened look direction.
		float[][] cams = new float[PATH_SAMPLES][];
		Vector3f pos = new Vector3f();
		Vector3f look = new Vector3f();
		for (int i = 0; i < PATH_SAMPLES; i++) {
			path.camera(i / (float) PATH_SAMPLES, pos, look);
			// The look vector is flattened to XZ and normalised, so the dot product in the column
			// loop is a cosine.
			float lx = look.x - pos.x;
			float lz = look.z - pos.z;
			float ll = net.minecraft.util.Mth.sqrt(lx * lx + lz * lz);
			// Each sample is {x, z, dirX, dirZ}.
			cams[i] = new float[] { pos.x, pos.z, lx / ll, lz / ll };
		}

		Out out = new Out(data, solid, water);
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		// 110 + 86 = 196 blocks; a column farther than this from every sample is never meshed.
		float reach = FAR_PLANTS + 86f;
		outer:
		for (int x = data.minX; x < data.minX + data.sizeX; x++) {
			for (int z = data.minZ; z < data.minZ + data.sizeZ; z++) {
				float near = Float.MAX_VALUE;
				boolean seen = false;
				for (float[] c : cams) {
					float dx = x + 0.5f - c[0];
					float dz = z + 0.5f - c[1];
					float d = net.minecraft.util.Mth.sqrt(dx * dx + dz * dz);
					// near takes every sample, in the cone or not, so plant culling depends on
					// distance alone.
					near = Math.min(near, d);
					// The cone matters from a little way out; up close a column
					// counts no matter which way the look is pointing.
					if (d <= reach && (d < 16f || (dx * c[2] + dz * c[3]) / d > VIEW_COS)) {
						seen = true;
					}
				}
				if (!seen) {
					continue;
				}
				boolean plants = near < FAR_PLANTS;
				int base = data.baseAt(x, z);
				int top = data.topAt(x, z);
				for (int y = base; y <= top; y++) {
					p.set(x, y, z);
					BlockState s = data.getBlockState(p);
					// Air is always skipped; without plants, only full solid blocks, blocks
					// holding fluid and leaves are kept.
					if (s.isAir()
							|| !(plants || s.isSolidRender() || !s.getFluidState().isEmpty()
									|| s.getBlock() instanceof LeavesBlock)) {
						continue;
					}
					FluidState fluid = s.getFluidState();
					// A block with fluid can emit both fluid quads and model quads.
					if (!fluid.isEmpty()) {
						// Must run before tesselate, since fluid corners arrive relative to the
						// section origin.
						out.section(x, y, z);
						fluids.tesselate(data, p, out, s, fluid);
					}
					if (s.getRenderShape() == RenderShape.MODEL) {
						// Must run before tesselateBlock so leaf-face culling tests the right
						// block.
						out.at(p, s);
						// Offsets are plot-relative in X and Z; Y stays in world height.
						blocks.tesselateBlock(out, x - data.minX, y, z - data.minZ, data, p, s,
								models.get(s), s.getSeed(p));
					}
					// Stop as soon as the budget is exceeded; the mesh so far is kept.
					if (out.quads > MAX_QUADS) {
						break outer;
					}
				}
				if (out.quads > MAX_QUADS) {
					break outer;
				}
			}
		}
		if (out.quads > MAX_QUADS) {
			LogUtils.getLogger().warn("Title scene: over {} quads, the rest is left out", MAX_QUADS);
		}
		// The result owns both byte buffers; closing it frees the meshes and their memory.
		return new Result(solid.build(), water.build(), solidBuf, waterBuf, out.quads, models);
	}

	/** Shading multipliers for a face direction; no direction gets the side ambient. */
	static float[] face(@Nullable Direction d) {
		if (d == null) {
			return SIDE_AMBIENT;
		}
		// FACES is indexed by Direction ordinal and filled by the static block below.
		return FACES[d.ordinal()];
	}

	// Per-face multipliers: a cool base per face, plus warm sunlight scaled by
	// how directly the face points at the sun.
	private static final float[] SIDE_AMBIENT = { 0.62f, 0.56f, 0.66f };
	private static final float[][] FACES = new float[6][];

	static {
		Vector3f sun = ScenePath.SUN;
		for (Direction d : Direction.values()) {
			// Lambert term, clamped at zero for faces turned away. With the normalised sun near
			// (-0.975, 0.075, 0.211), WEST gets 0.975 and ends at {1, 0.85, 0.76}.
			float lambert = Math.max(0f, d.getStepX() * sun.x + d.getStepY() * sun.y + d.getStepZ() * sun.z);
			float[] c = d == Direction.UP ? new float[] { 0.86f, 0.70f, 0.70f }
					: d == Direction.DOWN ? new float[] { 0.36f, 0.33f, 0.44f }
					: new float[] { 0.50f, 0.46f, 0.60f };
			c[0] += 0.62f * lambert;
			c[1] += 0.40f * lambert;
			c[2] += 0.16f * lambert;
			for (int k = 0; k < 3; k++) {
				// Capped at 1 so shading never pushes a channel above the vertex colour.
				c[k] = Math.min(1f, c[k]);
			}
			FACES[d.ordinal()] = c;
		}
	}

	private static final float[] WHITE = { 1f, 1f, 1f };

	/**
	 * Both mesh sinks at once. Faces of a leaf block that point at another leaf
	 * block are dropped, since they sit inside the crown.
	 */
	private static final class Out implements BlockQuadOutput, FluidRenderer.Output {
		private final SceneData data;
		private final BufferBuilder solid;
		private final BufferBuilder water;
		private final BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos();
		private BlockPos at = BlockPos.ZERO;
		private boolean leaves;
		int quads;

		Out(SceneData data, BufferBuilder solid, BufferBuilder water) {
			this.data = data;
			this.solid = solid;
			this.water = water;
		}

		void at(BlockPos pos, BlockState s) {
			// Copied because the caller's position is mutable and reused for the next block.
			this.at = pos.immutable();
			this.leaves = s.getBlock() instanceof LeavesBlock;
		}

		@Override
		public void put(float x, float y, float z, BakedQuad quad, QuadInstance instance) {
			Direction d = quad.direction();
			// Only faces with a direction are culled; n is reused to avoid allocation per quad.
			if (this.leaves && d != null
					&& this.data.getBlockState(this.n.setWithOffset(this.at, d)).getBlock() instanceof LeavesBlock) {
				return;
			}
			// Translucent-layer quads go to the water mesh; every other layer goes to the solid
			// mesh.
			BufferBuilder b = quad.materialInfo().layer() == ChunkSectionLayer.TRANSLUCENT ? this.water : this.solid;
			int emission = quad.materialInfo().lightEmission();
			// Emissive quads keep their full colour instead of face shading.
			float[] f = emission > 0 ? WHITE : face(d);
			for (int v = 0; v < 4; v++) {
				Vector3fc p = quad.position(v);
				long uv = quad.packedUV(v);
				int c = instance.getColor(v);
				// Each channel is scaled; alpha passes through unchanged.
				int r = (int) (((c >> 16 & 0xFF) * f[0]));
				int g = (int) (((c >> 8 & 0xFF) * f[1]));
				int bl = (int) (((c & 0xFF) * f[2]));
				b.addVertex(p.x() + x, p.y() + y, p.z() + z)
						.setColor(r, g, bl, c >>> 24 & 0xFF)
						.setUv(UVPair.unpackU(uv), UVPair.unpackV(uv))
						.setLight(instance.getLightCoordsWithEmission(v, emission));
			}
			this.quads++;
		}

		// Fluids come through with section-local corners; shift them into plot
		// space and shade them like an upward face.
		private float ox, oy, oz;

		void section(int x, int y, int z) {
			// Rounds down to the section's multiple of 16, then makes it plot-relative: x = -3
			// gives -16, x = 37 gives 32. Y is not shifted.
			this.ox = (x & ~15) - this.data.minX;
			this.oy = (y & ~15);
			this.oz = (z & ~15) - this.data.minZ;
		}

		@Override
		public VertexConsumer getBuilder(ChunkSectionLayer layer) {
			// Each builder request counts as one quad toward the budget.
			this.quads++;
			// A new Offset is made per request so it holds the current section offsets.
			return new Offset(layer == ChunkSectionLayer.TRANSLUCENT ? this.water : this.solid, this.ox, this.oy,
					this.oz);
		}
	}

	/**
	 * Only position, colour, UV and light (setUv2) reach the buffer; the other elements are
	 * discarded.
	 */
	private record Offset(BufferBuilder b, float ox, float oy, float oz) implements VertexConsumer {
		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			this.b.addVertex(x + this.ox, y + this.oy, z + this.oz);
			return this;
		}

		@Override
		public VertexConsumer setColor(int r, int g, int bl, int a) {
			float[] f = FACES[Direction.UP.ordinal()];
			this.b.setColor((int) (r * f[0]), (int) (g * f[1]), (int) (bl * f[2]), a);
			return this;
		}

		@Override
		public VertexConsumer setColor(int argb) {
			return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24 & 0xFF);
		}

		@Override
		public VertexConsumer setUv(float u, float v) {
			this.b.setUv(u, v);
			return this;
		}

		@Override
		public VertexConsumer setUv1(int u, int v) {
			return this;
		}

		@Override
		public VertexConsumer setUv2(int u, int v) {
			this.b.setUv2(u, v);
			return this;
		}

		@Override
		public VertexConsumer setUv3(float u, float v) {
			return this;
		}

		@Override
		public VertexConsumer setNormal(float x, float y, float z) {
			return this;
		}

		@Override
		public VertexConsumer setLineWidth(float w) {
			return this;
		}
	}
}
