/*
 * Binds the crystal-formation and flooded-chamber feature codecs and the magicule-density filter
 * codec to ids in the built-in registries, so configuration data can name them; register should
 * run before any such data is read.
 */
package com.pelvanor.tempest.world.gen.caves.magicule;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.world.gen.caves.siss.FloodedChamberFeature;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Registers the cave feature and placement-modifier types used by the Tempest caves.
 */
public final class MagiculeCaves {

    private MagiculeCaves() {}

    public static void register() {
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("crystal_formation"), CrystalFormationFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("flooded_chamber"), FloodedChamberFeature.CODEC);
        // The density filter goes in the placement-modifier registry because it gates where
        // features are placed rather than building blocks.
        Registry.register(BuiltInRegistries.PLACEMENT_MODIFIER_TYPE, PelvanorTempest.id("magicule_density"), MagiculeDensityFilter.CODEC);
    }
}
