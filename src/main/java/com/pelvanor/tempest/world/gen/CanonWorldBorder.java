package com.pelvanor.tempest.world.gen;

import com.mojang.logging.LogUtils;
import com.pelvanor.tempest.world.start.StartPoints;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.border.WorldBorder;

import org.slf4j.Logger;

/**
 * On server start, sets the overworld's border to the canon continent's border when the world uses
 * the canon layout and the border is still the untouched vanilla default.
 */
public final class CanonWorldBorder {

    private static final Logger LOG = LogUtils.getLogger();

    private CanonWorldBorder() {}

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(CanonWorldBorder::apply);
    }

    static void apply(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // Worlds using any other layout keep their border.
        if (StartPoints.layout(level.getChunkSource().getGenerator()) != CanonContinent.INSTANCE) return;

        // Only an untouched default border is replaced, so a border set otherwise stays.
        WorldBorder border = level.getWorldBorder();
        // The vanilla default size is 59,999,968. The threshold sits just under it so float
        // rounding still counts as default.
        boolean vanillaDefault = border.getSize() >= 5.9999967E7
                && border.getCenterX() == 0 && border.getCenterZ() == 0;
        // Any moved or resized border is left as is.
        if (!vanillaDefault) return;

        double[] b = CanonContinent.INSTANCE.border();
        // The border keeps the layout's centre and diameter, both in blocks.
        border.setCenter(b[0], b[1]);
        border.setSize(b[2]);

        LOG.info("Tempest world: border set to {} blocks round {}, {}", (int) b[2], (int) b[0], (int) b[1]);
    }
}
