package com.pelvanor.tempest.world.realm.daemon.domain.rouge;

import com.pelvanor.tempest.PelvanorTempest;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** The rouge realm's terrain: a columnar density (RougeShape) for mesas and canyons,
 *  plus the feature that dresses them — fang spires, the Red Citadel, flying islands
 *  and vents. */
public final class RougeDomain {
    private RougeDomain() {}

    /**
     * Registers the shape and feature codecs under the mod's ids, so that data referring to
     * "daemon_rouge_shape" or "daemon_rouge" can resolve them.
     */
    public static void register() {
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE,
                PelvanorTempest.id("daemon_rouge_shape"), RougeShape.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE,
                PelvanorTempest.id("daemon_rouge"), RougeFeature.CODEC);
    }
}
