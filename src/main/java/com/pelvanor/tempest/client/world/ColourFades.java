package com.pelvanor.tempest.client.world;

import com.pelvanor.tempest.world.gen.RegionMapBiomeSource;
import com.pelvanor.tempest.world.gen.RegionMapSync;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.jspecify.annotations.Nullable;

/**
 * Smooth biome tints.
 * <p>
 * The tint is <b>trilinearly interpolated between {@code 8×16×8} lattice nodes</b>; each node holds
 * a distance-weighted mean of the resolver's colour over a wide {@link Radius}, sampled on a fixed
 * grid from the dimension's region map.
 * <p>
 * Client-side only.  Without a region map for the level, or with {@link Radius#OFF}, it does nothing.
 */
public final class ColourFades {
	private ColourFades() {}

	/**
	 * Lattice pitch: a tint blends the 8 nodes at the corners of its 8×16×8 cell.
	 */
	private static final int NODE_XZ = 8, NODE_Y = 16;
	/**
	 * Caps on cache entries; past a cap the whole map is cleared rather than trimmed.
	 */
	private static final int MAX_NODES = 400_000;
	private static final int MAX_SAMPLES = 400_000;

	/** How far around a node the tint is averaged -- and with it, how long any two biomes blend. */
	public enum Radius {
		OFF(0, 0),
		NORMAL(48, 6),
		WIDE(96, 12);

		/** How far around a lattice node the field is averaged. */
		public final int blocks;
		/** Lattice sample pitch: larger = cheaper rebuild, blockier big biomes. */
		public final int step;

		Radius(int blocks, int step) {
			this.blocks = blocks;
			this.step = step;
		}
	}

	/**
	 * Read without the lock in state(); a change only takes effect through a rebuilt State.
	 */
	public static volatile Radius radius = Radius.NORMAL;

	/** Region maps received from the server, keyed by dimension. */
	private static final Map<ResourceKey<Level>, RegionMapBiomeSource> SOURCES = new ConcurrentHashMap<>();

	/** Cache tied to one {@code <level, radius>} snapshot -- never a general cross-level cache. */
	private static volatile State state;

	public static void register() {
		ClientPlayNetworking.registerGlobalReceiver(RegionMapSync.RegionMapS2C.TYPE, (payload, context) -> {
			// A new map for a dimension invalidates the cached State, which may hold the old
			// source.
			SOURCES.put(payload.dimension(), payload.source());
			refresh();
		});

		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			SOURCES.clear();
			// Maps belong to one server, so leaving drops them and the cached fields.
			state = null;
		});
	}

	/** Does {@code level} carry a region map? */
	public static boolean isTempest(ClientLevel level) {
		return level != null && SOURCES.containsKey(level.dimension());
	}

	public static @Nullable RegionMapBiomeSource source(ClientLevel level) {
		return level == null ? null : SOURCES.get(level.dimension());
	}

	public static void setRadius(Radius r) {
		if (r == radius) return;
		radius = r;
		refresh();
	}

	/** Drop cached fields and rebuild chunk meshes. */
	public static void refresh() {
		state = null;
		var mc = Minecraft.getInstance();
		// With no level loaded there are no chunk meshes to rebuild.
		if (mc.level == null || mc.levelExtractor == null) return;
		mc.levelExtractor.allChanged();
	}

	/**
	 * The smoothed tint at {@code pos} for {@code resolver}, as unsigned ARGB in a long;
	 * {@code -1} when there is nothing to blend.
	 */
	public static long tint(ClientLevel level, BlockPos pos, ColorResolver resolver) {
		var s = state(level);
		if (s.source == null) return -1L;          //OFF or a level without a map: leave vanilla alone

		int x = pos.getX(), y = pos.getY(), z = pos.getZ();
		// floorDiv keeps negative coordinates in the lower cell: x = -3 gives nx = -1 and fx = (-3
		// + 8) / 8 = 0.625.
		int nx = Math.floorDiv(x, NODE_XZ), ny = Math.floorDiv(y, NODE_Y), nz = Math.floorDiv(z, NODE_XZ);
		float fx = (x - nx * NODE_XZ) / (float) NODE_XZ, fy = (y - ny * NODE_Y) / (float) NODE_Y, fz = (z - nz * NODE_XZ) / (float) NODE_XZ;

		// Each resolver gets its own node map, since each resolver yields its own colour.
		var nodes = s.nodes.computeIfAbsent(resolver, k -> new ConcurrentHashMap<>());
		float r = 0, g = 0, b = 0;
		for (int i = 0; i < 8; i++) {
			int dx = i & 1, dy = (i >> 1) & 1, dz = (i >> 2) & 1;
			float w = (dx == 1 ? fx : 1 - fx) * (dy == 1 ? fy : 1 - fy) * (dz == 1 ? fz : 1 - fz);
			// On a node plane the far corners weigh 0, so their nodes are never built.
			if (w == 0) continue;
			int c = node(s, nodes, resolver, nx + dx, ny + dy, nz + dz);
			r += w * ((c >> 16) & 0xFF);
			g += w * ((c >> 8) & 0xFF);
			b += w * (c & 0xFF);
		}
		int argb = 0xFF000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
		// Masking keeps an opaque colour positive in the long, so it can't be mistaken for -1.
		return argb & 0xFFFFFFFFL;
	}

	private static int clamp(float v) {
		return Mth.clamp(Math.round(v), 0, 255);
	}

	private static State state(ClientLevel level) {
		var s = state;
		if (s != null && s.level == level && s.radius == radius) return s;
		// Double-checked: a second thread waiting here reuses the State the first one built.
		synchronized (ColourFades.class) {
			s = state;
			if (s != null && s.level == level && s.radius == radius) return s;
			Radius r = radius;
			// OFF gives a null source, which tint() reports as -1.
			var source = r == Radius.OFF ? null : SOURCES.get(level.dimension());
			s = new State(level, source, r, new ConcurrentHashMap<>(), new ConcurrentHashMap<>());
			state = s;
			return s;
		}
	}

	//a lattice node's raw colour: the distance-weighted mean of the fixed coarse grid around it
	private static int node(State s, ConcurrentHashMap<Long, Integer> nodes, ColorResolver resolver, int nx, int ny, int nz) {
		// Keyed by node indices, not block coordinates.
		long key = BlockPos.asLong(nx, ny, nz);
		Integer cached = nodes.get(key);
		if (cached != null) return cached;

		int cx = nx * NODE_XZ, cy = ny * NODE_Y, cz = nz * NODE_XZ;
		int rad = s.radius.blocks, step = s.radius.step;
		float r2 = (float) rad * rad;
		double r = 0, g = 0, b = 0, total = 0;

		//align the walk to a fixed lattice so neighbouring nodes share their samples
		int x0 = Math.floorDiv(cx - rad, step) * step;
		int z0 = Math.floorDiv(cz - rad, step) * step;
		for (int gx = x0; gx <= cx + rad; gx += step)
			for (int gz = z0; gz <= cz + rad; gz += step) {
				//skip samples outside the circle
				float d2 = (float) (gx - cx) * (gx - cx) + (float) (gz - cz) * (gz - cz);
				if (d2 >= r2) continue;
				// Weight (1 - d²/r²)²: 1 at the node, 0 at the rim; at NORMAL, d = 24 gives k =
				// 0.75 and w ≈ 0.56.
				float k = 1 - d2 / r2;
				double w = k * k;
				// Every sample is taken at the node's own height cy.
				int c = resolver.getColor(sample(s, gx, cy, gz), gx, gz);
				r += w * ((c >> 16) & 0xFF); g += w * ((c >> 8) & 0xFF); b += w * (c & 0xFF);
				total += w;
			}

		// With NORMAL or WIDE, a grid point always lies within one step of the node, so total is
		// above zero.
		int c = 0xFF000000 | (((int) Math.round(r / total)) << 16) | (((int) Math.round(g / total)) << 8) | ((int) Math.round(b / total));
		if (nodes.size() > MAX_NODES) nodes.clear();
		nodes.put(key, c);
		return c;
	}

	private static Biome sample(State s, int x, int y, int z) {
		long key = BlockPos.asLong(x, y, z);
		Biome b = s.samples.get(key);
		if (b != null) return b;
		b = s.source.biomeAt(x, y, z).value();
		if (s.samples.size() > MAX_SAMPLES) s.samples.clear();
		s.samples.put(key, b);
		return b;
	}

	/** Everything a cached tint is worth, in one disposable bundle. */
	private record State(ClientLevel level, RegionMapBiomeSource source, Radius radius, Map<ColorResolver, ConcurrentHashMap<Long, Integer>> nodes, ConcurrentHashMap<Long, Biome> samples) {}
}
