package com.pelvanor.tempest.survival;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.world.magicule.MagiculeDensity;

import java.util.Set;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * The survival sources.
 *
 * <h2>Hipokute grass — a point read</h2>
 * <p>Deep grass drops Hipokute with a chance read from the {@link MagiculeDensity} at
 * <b>the spot it was broken</b>, mapped through the Hipokute curve. When the roll succeeds,
 * the Hipokute table is rolled with the same loot context and its items join the drops.</p>
 */
public final class SurvivalSources {
	private SurvivalSources() {
	}

	/** The Hipokute grass table, rolled on top of a deep-grass drop. */
	public static final ResourceKey<LootTable> HIPOKUTE_FROM_GRASS = ResourceKey.create(Registries.LOOT_TABLE,
			PelvanorTempest.id("gameplay/hipokute_grass_from_deep_grass"));
	/** The Hipokute curve, mapping magicule density to drop chance. */
	public static final Identifier HIPOKUTE_CURVE = PelvanorTempest.id("hipokute_grass");

	/**
	 * The deep-grass blocks, identified by their own block loot tables.
	 */
	public static final Set<ResourceKey<LootTable>> DEEP_GRASS = Set.of(
			Blocks.SHORT_GRASS.getLootTable().orElseThrow(),
			Blocks.FERN.getLootTable().orElseThrow(),
			ResourceKey.create(Registries.LOOT_TABLE, PelvanorTempest.id("blocks/forest_grass")),
			ResourceKey.create(Registries.LOOT_TABLE, PelvanorTempest.id("blocks/deep_fern")),
			ResourceKey.create(Registries.LOOT_TABLE, PelvanorTempest.id("blocks/shimmergrass")));

	/**
	 * Call this once: each call adds another drop listener, so deep grass would get a second
	 * Hipokute roll.
	 */
	public static void register() {
		MagiculeDensity.register();
		LootTableEvents.MODIFY_DROPS.register((table, context, drops) -> {
			// Tables with no key, or not in DEEP_GRASS, keep their drops unchanged.
			if (table.unwrapKey().filter(DEEP_GRASS::contains).isEmpty()) {
				return;
			}
			Vec3 origin = context.getOptional(LootContextParams.ORIGIN);
			// Without an origin there is no spot to read density at, so no Hipokute roll is made.
			if (origin == null) {
				return;
			}
			// nextDouble is in [0, 1), so a chance of 0 never drops and 1 or more always does. A
			// chance of 0.25 passes for rolls below 0.25.
			if (context.getRandom().nextDouble() >= hipokuteChance(context.getLevel(),
					BlockPos.containing(origin))) {
				return;
			}
			// The same context carries the same origin and tool into the Hipokute table. Its items
			// are added to the grass drops rather than replacing them.
			context.getLevel().getServer().reloadableRegistries()
					.getLootTable(HIPOKUTE_FROM_GRASS)
					.getRandomItems(context, drops::add);
		});
	}

	/** The Hipokute chance at one spot, from the magicule density there. */
	public static double hipokuteChance(ServerLevel level, BlockPos pos) {
		return hipokuteChance(MagiculeDensity.density(level, pos));
	}

	/** The Hipokute chance for a given density, read from the Hipokute curve. */
	public static double hipokuteChance(double density) {
		return MagiculeDensity.curve(HIPOKUTE_CURVE).at(density);
	}
}
