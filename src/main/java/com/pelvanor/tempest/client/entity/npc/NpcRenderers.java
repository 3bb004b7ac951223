package com.pelvanor.tempest.client.entity.npc;

import com.pelvanor.tempest.entity.npc.NpcSpecs;
import com.pelvanor.tempest.entity.npc.Npcs;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

/**
 * Registers a renderer for each NPC entity, built from its {@code NpcSpecs.Spec}
 * (model id, number of looks and scale). All shared behavior lives in
 * {@link NpcRenderer}.
 */
public final class NpcRenderers {
    private NpcRenderers() {
    }

    public static void register() {
        // The specs are read once into locals, and each factory lambda captures them.
        NpcSpecs.Spec v = NpcSpecs.GOBLIN_VILLAGER;
        NpcSpecs.Spec e = NpcSpecs.GOBLIN_ELDER;
        // Each entity type must be paired with its own spec, or it gets the other's files and
        // scale.
        EntityRendererRegistry.register(Npcs.GOBLIN_VILLAGER,
                ctx -> new NpcRenderer<>(ctx, v.id(), v.looks(), v.scale()));
        EntityRendererRegistry.register(Npcs.GOBLIN_ELDER,
                ctx -> new NpcRenderer<>(ctx, e.id(), e.looks(), e.scale()));
    }
}
