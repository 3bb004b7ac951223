/*
 * Registers a client renderer factory for each undead entity type with Fabric's
 * EntityRendererRegistry. Six types use UndeadRenderer, which is built from a model id, a default
 * look and a translucency flag. The two dragon types use DragonRenderer instead.
 */
package com.pelvanor.tempest.client.entity.undead;

import com.pelvanor.tempest.client.entity.beast.DragonRenderer;
import com.pelvanor.tempest.entity.undead.Undead;
import com.pelvanor.tempest.entity.undead.UndeadII;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

/** Renderers for the undead. */
public final class UndeadRenderers {
    private UndeadRenderers() {}

    public static void register() {
        // Each factory runs with the renderer context. For the zombie, the model is entity/zombie
        // and the template texture is textures/entity/zombie/peasant.png.
        EntityRendererRegistry.register(Undead.ZOMBIE,
                ctx -> new UndeadRenderer<>(ctx, "zombie", "peasant", false));
        EntityRendererRegistry.register(Undead.SKELETON,
                ctx -> new UndeadRenderer<>(ctx, "skeleton", "soldier", false));
        // The ghost is the only type passed true, so it draws translucent and casts the smaller
        // shadow.
        EntityRendererRegistry.register(Undead.GHOST,
                ctx -> new UndeadRenderer<>(ctx, "ghost", "pale", true));
        EntityRendererRegistry.register(Undead.DEATH_KNIGHT,
                ctx -> new UndeadRenderer<>(ctx, "death_knight", "blackened", false));
        EntityRendererRegistry.register(UndeadII.WIGHT_KING,
                ctx -> new UndeadRenderer<>(ctx, "wight_king", "black", false));
        EntityRendererRegistry.register(UndeadII.ADALMANN,
                ctx -> new UndeadRenderer<>(ctx, "adalmann", "cardinal", false));
        // The two great dragons reuse the dragon renderer.
        EntityRendererRegistry.register(UndeadII.DRAGON_ZOMBIE,
                ctx -> new DragonRenderer<>(ctx, "dragon_zombie", "carrion", 4.4f, 13.5, true));
        // Differs from the dragon zombie only in its id, its default look and its two numeric
        // arguments.
        EntityRendererRegistry.register(UndeadII.DEATH_DRAGON,
                ctx -> new DragonRenderer<>(ctx, "death_dragon", "ashen", 8.0f, 30.0, true));
    }
}
