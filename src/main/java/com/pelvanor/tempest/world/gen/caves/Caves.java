package com.pelvanor.tempest.world.gen.caves;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.world.gen.caverns.Caverns;
import com.pelvanor.tempest.world.gen.caves.canaat.CanaatCaves;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * The shared cave repertoire: registers {@link RootColumnFeature} (the
 * jura-root columns), then the canaat repertoire in {@link CanaatCaves}
 * and the caverns.
 */
public final class Caves {

    private Caves() {
    }

    /**
     * Registers the root-column feature type under "root_column", then the canaat features and the
     * caverns, in that order.
     */
    public static void register() {
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("root_column"),
                RootColumnFeature.CODEC);
        CanaatCaves.register();
        Caverns.register();
    }
}
