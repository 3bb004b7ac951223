/*
 * Adds a named, later-running phase to Fabric's respawn event and a helper that registers
 * listeners into it.
 */
package com.pelvanor.tempest;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.Identifier;

public final class RespawnEvents {
    public static final Identifier AFTER_ATTACHMENT_COPY = PelvanorTempest.id("after_attachment_copy");

    static {
        // Listeners registered through afterRespawn run in a phase after the default one.
        ServerPlayerEvents.AFTER_RESPAWN.addPhaseOrdering(Event.DEFAULT_PHASE, AFTER_ATTACHMENT_COPY);
    }

    private RespawnEvents() {
    }

    /**
     * Calling this first runs the static initializer, so the phase ordering exists before any
     * listener is added.
     */
    public static void afterRespawn(ServerPlayerEvents.AfterRespawn listener) {
        ServerPlayerEvents.AFTER_RESPAWN.register(AFTER_ATTACHMENT_COPY, listener);
    }
}
