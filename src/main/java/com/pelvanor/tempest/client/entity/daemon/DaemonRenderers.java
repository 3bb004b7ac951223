package com.pelvanor.tempest.client.entity.daemon;

import com.pelvanor.tempest.entity.daemon.Daemons;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

/**
 * Registers the Daemon family renderers. One {@link DaemonRenderer} per body, tuned by its model name, default look,
 * scale and cull reach.
 */
public final class DaemonRenderers {

    private DaemonRenderers() {}

    /**
     * Every body draws at scale 1.0. The cull reach shrinks from 4.5 for the lesser daemon to 2.5
     * for the archdaemon.
     */
    public static void register() {
        EntityRendererRegistry.register(Daemons.LESSER_DAEMON, ctx -> new DaemonRenderer<>(
                ctx, "lesser_daemon", "colourless", 1.0F, 4.5));
        EntityRendererRegistry.register(Daemons.GREATER_DAEMON, ctx -> new DaemonRenderer<>(
                ctx, "greater_daemon", "rouge", 1.0F, 3.5));
        EntityRendererRegistry.register(Daemons.ARCHDAEMON, ctx -> new DaemonRenderer<>(
                ctx, "archdaemon", "noir", 1.0F, 2.5));
    }
}
