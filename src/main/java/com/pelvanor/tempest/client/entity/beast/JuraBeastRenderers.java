package com.pelvanor.tempest.client.entity.beast;

import com.pelvanor.tempest.entity.beast.HellMoth;
import com.pelvanor.tempest.entity.beast.HellMothLarva;
import com.pelvanor.tempest.entity.beast.JuraBear;
import com.pelvanor.tempest.entity.beast.JuraBeasts;
import com.pelvanor.tempest.entity.beast.KnightSpider;
import com.pelvanor.tempest.entity.beast.Unicorn;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

/**
 * Client-side registration for Jura Tempest beasts.
 *
 * <p>Each beast uses a {@link JuraBeastRenderer} with its own asset id, look selection, default
 * look, scale, head bone and head yaw/pitch clamp.
 */
public final class JuraBeastRenderers {
    /**
     * Holds only static registration and is never instantiated.
     */
    private JuraBeastRenderers() {
    }

    /**
     * Every beast passes "head" as its head bone. The two floats after it are the head clamp, and
     * cullInflate widens the culling box by that many blocks.
     */
    public static void register() {
        // Spider: widened culling box.
        EntityRendererRegistry.register(JuraBeasts.KNIGHT_SPIDER,
                ctx -> new JuraBeastRenderer<>(ctx, "knight_spider", KnightSpider::look,
                        "mauve", 1.0F, "head", 20.0F, 30.0F).cullInflate(2.5));
        // Hell-moth: glowing.
        EntityRendererRegistry.register(JuraBeasts.HELL_MOTH,
                ctx -> new JuraBeastRenderer<>(ctx, "hell_moth", HellMoth::look,
                        "pale", 1.0F, "head", 20.0F, 30.0F).cullInflate(1.0).glowing());
        // Larva: tighter head clamp.
        EntityRendererRegistry.register(JuraBeasts.HELL_MOTH_LARVA,
                ctx -> new JuraBeastRenderer<>(ctx, "hell_moth_larva", HellMothLarva::look,
                        "larva", 1.0F, "head", 15.0F, 25.0F).cullInflate(0.5));
        // Bears: all share the "jura_bear" asset with their own default look; the ogre is 0.7x.
        EntityRendererRegistry.register(JuraBeasts.GIANT_BEAR,
                ctx -> new JuraBeastRenderer<>(ctx, "jura_bear", JuraBear::look,
                        "giant_bear", 1.0F, "head", 25.0F, 40.0F).cullInflate(2.0));
        // Same asset, head bone and clamps as the giant bear. Only the default look and the 0.7
        // scale differ.
        EntityRendererRegistry.register(JuraBeasts.OGRE_BEAR,
                ctx -> new JuraBeastRenderer<>(ctx, "jura_bear", JuraBear::look,
                        "ogre_bear", 0.7F, "head", 25.0F, 40.0F).cullInflate(2.0));
        // Unlike the other two bears, it uses 0.9 scale, a wider 2.5 culling inflate and glowing.
        EntityRendererRegistry.register(JuraBeasts.SWORD_GRIZZLY,
                ctx -> new JuraBeastRenderer<>(ctx, "jura_bear", JuraBear::look,
                        "sword_grizzly", 0.9F, "head", 25.0F, 40.0F).cullInflate(2.5).glowing());
        // Unicorn: widest head clamp.
        EntityRendererRegistry.register(JuraBeasts.UNICORN,
                ctx -> new JuraBeastRenderer<>(ctx, "unicorn", Unicorn::look,
                        "wild", 1.0F, "head", 30.0F, 45.0F).cullInflate(2.0));
    }
}
