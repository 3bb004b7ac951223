package com.pelvanor.tempest.music;

import com.pelvanor.tempest.world.gen.caverns.Caverns;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jspecify.annotations.Nullable;

/**
 * The places with a theme of their own. Each is a test run over a player's position: the first that
 * matches, walking down from the highest priority, is the {@link Place} they hear. Registering an id
 * again replaces the earlier entry.
 */
public final class MusicPlaces {

	/** Blocks below the ground from which a position always counts as underground. */
	static final int UNDERGROUND_DEPTH = 12;

	/** Blocks below the ground from which a cave biome out of sight of the sky counts as underground. */
	static final int CAVE_BIOME_DEPTH = 4;

	private MusicPlaces() {}

	/** The lower of the ocean floor and the surface without leaves at a column. */
	public static int groundY(ServerLevel level, BlockPos pos) {
		int x = pos.getX(), z = pos.getZ();
		// Taking the lower of the two heights measures depth from the seabed under water and
		// ignores leaves under trees. At a ground of 64, Y 52 is 12 deep.
		return Math.min(level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z),
			level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
	}

	/** Whether an overworld position is underground: deep below the ground, or somewhat below it in a
	 *  cave biome with no sky above. */
	public static boolean underground(ServerLevel level, BlockPos pos) {
		// Only the overworld has an underground; other dimensions always answer false here.
		if (level.dimension() != Level.OVERWORLD) return false;
		int depth = groundY(level, pos) - pos.getY();
		// Example with ground at 64: Y 52 or lower is always underground, Y 61 to 53 only in a
		// cave biome without sky, and Y 61 upward never.
		if (depth >= UNDERGROUND_DEPTH) return true;
		if (depth < CAVE_BIOME_DEPTH || level.canSeeSky(pos)) return false;
		Holder<Biome> biome = level.getBiome(pos);
		// Either tag counts, so caves tagged under the common c: convention are heard as well as
		// this mod's own.
		return biome.is(CAVES) || biome.is(CONVENTION_CAVES);
	}

	/**
	 * A registered place: its id, its priority, the test that finds a player in it, its day track, and
	 * the optional night and interior tracks. {@code hush} reads the place at a position from 0 to 2,
	 * how much it quietens the score; without one the place is never hushed.
	 */
	public record Place(String id, int priority, Where where, SoundEvent day,
						@Nullable SoundEvent night, @Nullable SoundEvent interior, @Nullable Hush hush) {
		/** The hush at a position, clamped to 0..2. */
		public int hushAt(ServerLevel level, BlockPos pos) {
			// Clamping keeps the value within the two bits that HUSH_MASK carries to the client.
			return hush == null ? 0 : Math.clamp(hush.level(level, pos), 0, 2);
		}
	}

	/** Whether a position is inside a place. */
	@FunctionalInterface
	public interface Where {
		boolean test(ServerLevel level, BlockPos pos);
	}

	/** How hushed a position inside a place is, from 0 to 2. */
	@FunctionalInterface
	public interface Hush {
		int level(ServerLevel level, BlockPos pos);
	}

	/** Most specific wins when boxes and biomes overlap. */
	public static final int AREA = 100;
	/** A monster lair outranks the underground it sits in. */
	public static final int LAIR = 75;
	/** The underground, above the regions and the wilds and below any lair. */
	public static final int UNDERGROUND = 50;
	/** Regions and whole dimensions. */
	public static final int REGION = 0;
	/** The fallback, the open wild between all of it. */
	public static final int WILD = -100;

	/**
	 * Copy-on-write lets at() iterate without the lock while register and unregister replace the
	 * list under it.
	 */
	private static final List<Place> PLACES = new CopyOnWriteArrayList<>();

	public static void register(String id, Where where, SoundEvent day,
								@Nullable SoundEvent night, @Nullable SoundEvent interior) {
						register(id, AREA, where, day, night, interior);
	}

	public static void register(String id, int priority, Where where, SoundEvent day,
								@Nullable SoundEvent night, @Nullable SoundEvent interior) {
												register(id, priority, where, day, night, interior, null);
	}

	public static synchronized void register(String id, int priority, Where where, SoundEvent day,
								@Nullable SoundEvent night, @Nullable SoundEvent interior,
								@Nullable Hush hush) {
		// Removing first is what makes a repeated id replace the earlier entry instead of adding a
		// second one.
		unregister(id);
														PLACES.add(new Place(id, priority, where, day, night, interior, hush));
		// List.sort is stable, so places of equal priority keep their registration order and the
		// earlier one wins. Re-registering an id moves it behind its equals.
		PLACES.sort(Comparator.comparingInt(Place::priority).reversed());
	}

	public static synchronized void unregister(String id) {
		PLACES.removeIf(p -> p.id().equals(id));
	}

	/** Whatever place the position is in, highest priority first. {@code null} when none matches. */
	@Nullable
	public static Place at(ServerLevel level, BlockPos pos) {
		// The first match wins, so a lower-priority place is never tested once a higher one
		// matches.
		for (Place p : PLACES) if (p.where().test(level, pos)) return p;
		return null;
	}

	// An axis-aligned region in a dimension.
	public static Where box(ResourceKey<Level> dimension, BoundingBox box) {
		return (level, pos) -> level.dimension() == dimension && box.isInside(pos);
	}

	/** Anywhere in a biome, at any height. */
	public static Where biomes(TagKey<Biome> tag) {
		return (level, pos) -> level.getBiome(pos).is(tag);
	}

	/**
	 * The same, but only near or above sea level or under open sky, so the biome is not heard deep
	 * underground.
	 */
	public static Where surfaceBiomes(TagKey<Biome> tag) {
		// With sea level 63, any position at Y 51 or higher counts, and lower ones count only
		// under open sky.
		return (level, pos) -> (pos.getY() >= level.getSeaLevel() - UNDERGROUND_DEPTH || level.canSeeSky(pos))
			&& level.getBiome(pos).is(tag);
	}

	// Biome tags of the shipped world. The c: caves tag is the common convention, so other mods' caves
	// are heard too.
	public static final TagKey<Biome> JURA_FOREST = TagKey.create(Registries.BIOME,
		Identifier.fromNamespaceAndPath("pelvanor_tempest", "region/jura"));
	public static final TagKey<Biome> FRONTIER = TagKey.create(Registries.BIOME,
		Identifier.fromNamespaceAndPath("pelvanor_tempest", "region/frontier"));
	public static final TagKey<Biome> CAVES = TagKey.create(Registries.BIOME,
		Identifier.fromNamespaceAndPath("pelvanor_tempest", "is_cave"));
	public static final TagKey<Biome> CONVENTION_CAVES = TagKey.create(Registries.BIOME,
		Identifier.fromNamespaceAndPath("c", "is_cave"));

	// The sea biomes, kept out of the frontier.
	public static final TagKey<Biome> SEA = TagKey.create(Registries.BIOME,
		Identifier.fromNamespaceAndPath("pelvanor_tempest", "region/sea"));
	public static final TagKey<Biome> OCEAN = TagKey.create(Registries.BIOME,
		Identifier.fromNamespaceAndPath("pelvanor_tempest", "is_ocean"));
	// The dimensions the shipped worlds reach, and the abyss that deepens inside one.
	public static final ResourceKey<Level> DAEMON_REALM = ResourceKey.create(Registries.DIMENSION,
		Identifier.fromNamespaceAndPath("pelvanor_tempest", "daemon_realm"));
	public static final ResourceKey<Level> OTHERWORLD = ResourceKey.create(Registries.DIMENSION,
		Identifier.fromNamespaceAndPath("pelvanor_tempest", "otherworld"));

	/**
	 * Biomes of the daemon realm that hush its score: the abyss fully, its rim partly.
	 */
	public static final ResourceKey<Biome> DAEMON_ABYSS = ResourceKey.create(Registries.BIOME,
		Identifier.fromNamespaceAndPath("pelvanor_tempest", "daemon_abyss"));
	public static final ResourceKey<Biome> DAEMON_ABYSS_RIM = ResourceKey.create(Registries.BIOME,
				Identifier.fromNamespaceAndPath("pelvanor_tempest", "daemon_abyss_rim"));

	static void registerDefaults() {
		Where jura = surfaceBiomes(JURA_FOREST);
		Where vanilla = surfaceBiomes(BiomeTags.IS_FOREST);
		// Vanilla forests share the Jura forest theme.
		register("jura_forest", REGION, (level, pos) -> jura.test(level, pos) || vanilla.test(level, pos),
			MusicTracks.JURA_FOREST_DAY, MusicTracks.JURA_FOREST_NIGHT, null);

		// One tune across the whole realm, hushed toward the abyss.
		register("daemon_realm", REGION, (level, pos) -> level.dimension() == DAEMON_REALM,
			MusicTracks.DAEMON_REALM, null, null, (level, pos) -> {
				Holder<Biome> b = level.getBiome(pos);
				// The abyss gives 2 and its rim gives 1. Any other biome in the realm gives 0.
				return b.is(DAEMON_ABYSS) ? 2 : b.is(DAEMON_ABYSS_RIM) ? 1 : 0;
			});
		// Its own world, its own tune.
		register("otherworld", REGION, (level, pos) -> level.dimension() == OTHERWORLD,
			MusicTracks.OTHERWORLD, null, null);

		// LAIR outranks UNDERGROUND, so a lair inside the underground plays its own track.
		register("monster_lair", LAIR,
			(level, pos) -> level.dimension() == Level.OVERWORLD && Caverns.lairAt(level, pos).isPresent(),
			MusicTracks.MONSTER_LAIR, null, null);

		register("underground", UNDERGROUND, MusicPlaces::underground,
			MusicTracks.UNDERGROUND, null, null);
		// The fallback for overworld land that no other place claims.
		register("frontier", WILD, (level, pos) -> {
			if (level.dimension() != Level.OVERWORLD) return false;
			// Not deep below the ground out of sight of the sky.
			if (pos.getY() < groundY(level, pos) - UNDERGROUND_DEPTH && !level.canSeeSky(pos)) return false;
			Holder<Biome> b = level.getBiome(pos);
			// Sea and ocean biomes are not frontier unless tagged as such.
			return b.is(FRONTIER) || !(b.is(SEA) || b.is(OCEAN) || b.is(BiomeTags.IS_OCEAN));
		}, MusicTracks.FRONTIER, null, null);
	}
}
