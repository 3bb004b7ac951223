/*
 * Runs once at client start and wires the client side together. Katana slash and sheath payloads
 * from the server are passed into ClientKatana's static state, and that state is cleared on
 * disconnect so nothing carries into the next connection. Then many subsystems register their own
 * hooks through their static register() calls. Entity renderer factories are registered for the
 * cattledeer, the dragons and every archdragon element, and TamedWyvern receives the client send
 * method. Last, a layer callback adds the sheath and species layers to player-style renderers.
 */
package com.pelvanor.tempest.client;

import com.pelvanor.tempest.KatanaMove;
import com.pelvanor.tempest.KatanaPayloads;
import com.pelvanor.tempest.art.standins.GloamwispClient;
import com.pelvanor.tempest.client.art.GroundTints;
import com.pelvanor.tempest.client.art.SealedCaveClient;
import com.pelvanor.tempest.client.control.ControlLink;
import com.pelvanor.tempest.client.map.MapClient;
import com.pelvanor.tempest.client.realm.HellGateAmbience;
import com.pelvanor.tempest.client.realm.OtherworldAmbience;
import com.pelvanor.tempest.client.skill.EpSightHud;
import com.pelvanor.tempest.client.skill.PassiveClient;
import com.pelvanor.tempest.client.skill.SkillClient;
import com.pelvanor.tempest.client.species.SpeciesClient;
import com.pelvanor.tempest.client.species.TabHeads;
import com.pelvanor.tempest.client.world.ColourFades;
import com.pelvanor.tempest.world.gen.caverns.LairClient;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;

/**
 * Fabric client entrypoint; onInitializeClient is called once on the physical client, and every
 * registration below happens inside that single call.
 */
public class PelvanorTempestClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Katana slash and sheath state from the server; cleared on disconnect.
        ClientPlayNetworking.registerGlobalReceiver(KatanaPayloads.SlashS2C.TYPE,
                (payload, ctx) -> ClientKatana.start(payload.entity(), KatanaMove.byId(payload.move())));
        // Sheath updates carry only a target entity and a flags value, which setFlags receives
        // unchanged.
        ClientPlayNetworking.registerGlobalReceiver(KatanaPayloads.SheathS2C.TYPE,
                (payload, ctx) -> ClientKatana.setFlags(payload.entity(), payload.flags()));
        // Without this clear, katana animation state kept for entities of the old connection would
        // remain in ClientKatana after leaving a world.
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> ClientKatana.clear());
        // Each subsystem's register() adds its own hooks; this method only fixes the order in
        // which they are installed.
        SlimeClient.register();
        KeyLayout.register();
        SpeciesClient.register();
        TabHeads.register();
        SkillClient.register();
        EpSightHud.register();
        PassiveClient.register();
        com.pelvanor.tempest.client.vfx.VfxClient.register();
        LairClient.register();
        GloamwispClient.register();
        com.pelvanor.tempest.client.combat.CombatClient.register();
        com.pelvanor.tempest.client.entity.SummonRenderers.register();
        com.pelvanor.tempest.client.boss.BossClient.register();
        com.pelvanor.tempest.client.entity.npc.NpcRenderers.register();
        // The registry stores factories rather than renderers, so each factory runs whenever the
        // game builds its entity renderers, not at this moment.
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry.register(
                com.pelvanor.tempest.entity.beast.Bestiary.CATTLEDEER,
                com.pelvanor.tempest.client.entity.beast.CattledeerRenderer::new);
        // The same DragonRenderer class serves the wyvern and all the dragon tiers, each with its
        // own model name, look and numbers; only the wyvern passes false as the last argument.
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry.register(
                com.pelvanor.tempest.entity.beast.dragon.Dragons.WYVERN,
                ctx -> new com.pelvanor.tempest.client.entity.beast.DragonRenderer<>(
                        ctx, "wyvern", "tan", 2.0f, 6.0, false));
        // The tamed wyvern uses its own renderer class instead of a DragonRenderer.
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry.register(
                com.pelvanor.tempest.entity.beast.dragon.WyvernMounts.TAMED_WYVERN,
                com.pelvanor.tempest.client.entity.beast.TamedWyvernRenderer::new);
        // A method reference to ClientPlayNetworking.send is stored in a static field of the
        // common TamedWyvern class, so that class can send payloads without referring to client
        // code; the field is assigned only on the client, by this line.
        com.pelvanor.tempest.entity.beast.dragon.TamedWyvern.flightSender =
                net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking::send;
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry.register(
                com.pelvanor.tempest.entity.beast.dragon.Dragons.LESSER_DRAGON,
                ctx -> new com.pelvanor.tempest.client.entity.beast.DragonRenderer<>(
                        ctx, "lesser_dragon", "slate", 4.0f, 12.0, true));
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry.register(
                com.pelvanor.tempest.entity.beast.dragon.Dragons.MEDIUM_DRAGON,
                ctx -> new com.pelvanor.tempest.client.entity.beast.DragonRenderer<>(
                        ctx, "medium_dragon", "basalt", 5.9f, 18.0, true));
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry.register(
                com.pelvanor.tempest.entity.beast.dragon.Dragons.GROUND_DWELLING_DRAGON,
                ctx -> new com.pelvanor.tempest.client.entity.beast.DragonRenderer<>(
                        ctx, "ground_dwelling_dragon", "loam", 5.9f, 15.0, true));
        // One dragon renderer per archdragon element, scaled by the element.
        for (java.util.Map.Entry<com.pelvanor.tempest.entity.beast.dragon.ArchElement,
                net.minecraft.world.entity.EntityType<com.pelvanor.tempest.entity.beast.dragon.Archdragon>> arch
                : com.pelvanor.tempest.entity.beast.dragon.Dragons.ARCHDRAGONS.entrySet()) {
            // The element is copied into a local so that each factory lambda keeps its own entry's
            // element, which it reads later when the renderer is built.
            com.pelvanor.tempest.entity.beast.dragon.ArchElement el = arch.getKey();
            // Every element's renderer takes its name, look, model scale and reach from that
            // element, so adding an element to ARCHDRAGONS is enough to give it a renderer.
            net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry.register(arch.getValue(),
                    ctx -> new com.pelvanor.tempest.client.entity.beast.DragonRenderer<>(
                            ctx, el.typeName(), el.defaultLook(), el.modelScale, el.reach, true));
        }
        // These renderer groups register their own entity types. Their order here does not depend
        // on the dragon registrations above.
        com.pelvanor.tempest.client.entity.beast.BeastsARenderer.register();
        com.pelvanor.tempest.client.entity.beast.JuraBeastRenderers.register();
        com.pelvanor.tempest.client.entity.beast.WaterCreatureRenderers.register();
        com.pelvanor.tempest.client.entity.undead.UndeadRenderers.register();
        com.pelvanor.tempest.client.entity.daemon.DaemonRenderers.register();
        com.pelvanor.tempest.client.entity.insect.InsectoidRenderers.register();
        com.pelvanor.tempest.client.entity.angel.AngelRenderers.register();
        com.pelvanor.tempest.client.entity.cave.CaveRenderers.register();
        com.pelvanor.tempest.client.entity.cave.CaveLizardRenderers.register();
        com.pelvanor.tempest.client.entity.cave.LairBeastRenderers.register();
        com.pelvanor.tempest.client.entity.otherworld.OtherworldMobRenderers.register();
        com.pelvanor.tempest.client.cutscene.CutsceneClient.register();
        com.pelvanor.tempest.client.music.TempestMusicClient.register();
        com.pelvanor.tempest.client.story.StoryClient.register();
        // The remaining calls register world, art, ambience and map hooks in this fixed order.
        ControlLink.register();
        GroundTints.register();
        SealedCaveClient.register();
        TempestLookPack.register();
        ColourFades.register();
        OtherworldAmbience.register();
        HellGateAmbience.register();
        MapClient.register();
        // Player renderers get the sheath and species layers.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, ctx) -> {
            // The callback fires for every living entity renderer; the pattern match limits both
            // layers to AvatarRenderer instances and supplies the typed renderer that the layers
            // need.
            if (renderer instanceof AvatarRenderer<?> avatar) {
                helper.register(new SheathLayer(avatar));
                helper.register(new com.pelvanor.tempest.client.species.SpeciesLayer(avatar));
            }
        });
    }

}
