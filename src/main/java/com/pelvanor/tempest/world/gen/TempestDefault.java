package com.pelvanor.tempest.world.gen;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/**
 * Resolves the "Tempest" world preset and tracks whether the screen and server swaps were applied.
 */
public final class TempestDefault {
	public static final ResourceKey<WorldPreset> PRESET = ResourceKey.create(Registries.WORLD_PRESET, PelvanorTempest.id("tempest"));

	/** Whether the create-world screen swap was applied. */
	public static volatile boolean screenSwapApplied;

	/** Whether the server swap was applied. */
	public static volatile boolean serverSwapApplied;

	private TempestDefault() {
	}

	/** The Tempest preset's dimension set, resolved against the given registries. */
	public static Optional<WorldDimensions> dimensions(HolderLookup.Provider registries) {
		// The result is empty when the registries lack the world-preset registry or the tempest
		// entry.
		return registries.lookup(Registries.WORLD_PRESET)
				.flatMap(l -> l.get(PRESET))
				.map(h -> h.value().createWorldDimensions());
	}
}
