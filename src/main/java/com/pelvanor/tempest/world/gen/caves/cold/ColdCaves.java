/*
 * Registers the spike and frozen-fall codecs in the feature-type registry under the mod's
 * cave_spike and frozen_fall ids.
 */
package com.pelvanor.tempest.world.gen.caves.cold;

import com.pelvanor.tempest.PelvanorTempest;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class ColdCaves {
    private ColdCaves() {
    }

    public static void register() {
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("cave_spike"), CaveSpikeFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("frozen_fall"), FrozenFallFeature.CODEC);
    }
}
