package com.pelvanor.tempest.world.realm.daemon.domain.jaune;

import com.pelvanor.tempest.PelvanorTempest;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** Registration for the Jaune domain's density function and feature. */
public final class JauneDomain {

    private JauneDomain() {
    }

    /** Registers the domain's density function type and feature type. */
    public static void register() {
        // Must run while the built-in registries still accept entries, and only once, since each
        // id can be registered only once.
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE,
                PelvanorTempest.id("daemon_jaune_shape"), JauneShape.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE,
                PelvanorTempest.id("daemon_jaune"), JauneFeature.CODEC);
    }
}
