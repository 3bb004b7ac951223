/*
 * Registers the world-generation types in one call: a density function, a biome source and the
 * tree feature types, then calls the register methods of Caves, LavaGuard, CanonWorldBorder,
 * RegionMapSync and DaemonRealm.
 */
package com.pelvanor.tempest.world.gen;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.world.gen.caves.Caves;
import com.pelvanor.tempest.world.realm.daemon.DaemonRealm;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class WorldGen {

    private WorldGen() {
    }

    public static void register() {
        // Each entry pairs a namespaced id from PelvanorTempest.id with a codec, and that id is
        // the key the codec is stored under in the registry.
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE,
                PelvanorTempest.id("region_field"), RegionField.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE,
                PelvanorTempest.id("region_map"), RegionMapBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE,
                PelvanorTempest.id("jura_tree"), JuraTreeFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE,
                PelvanorTempest.id("canaat_pine"), CanaatPineFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE,
                PelvanorTempest.id("emberbark"), EmberbarkFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE,
                PelvanorTempest.id("gloomwillow"), GloomwillowFeature.CODEC);
        // These two groups pick and register their own ids inside their register methods.
        TreesBFeature.register();
        TreesFFeature.register();
        // Three ids backed by three separate codecs, all from PlainsMarshTreeFeature.
        Registry.register(BuiltInRegistries.FEATURE_TYPE,
                PelvanorTempest.id("sunshade_tree"), PlainsMarshTreeFeature.SUNSHADE_CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE,
                PelvanorTempest.id("siss_willow"), PlainsMarshTreeFeature.WILLOW_CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE,
                PelvanorTempest.id("amber_palm"), PlainsMarshTreeFeature.PALM_CODEC);
        TreesGFeature.register();
        Caves.register();
        LavaGuard.register();
        CanonWorldBorder.register();
        RegionMapSync.register();
        DaemonRealm.register();
    }
}
