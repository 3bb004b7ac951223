/*
 * Creates the mod's game objects as static fields, so the staff item, every sound event and the
 * two effect-model items enter the built-in registries when the class is first initialized, before
 * onInitialize runs. Each entry is keyed through id, which puts the path under the mod namespace.
 * onInitialize then registers the creative tab and calls each subsystem's register method in a
 * fixed order. The tick, lifecycle and entity hooks of ActiveSpells are installed from here.
 */
package com.pelvanor.disintegration;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

/**
 * Mod entry point: registers the items, sound events and creative tab, and sets up
 * all subsystems.
 */
public class DisintegrationMod implements ModInitializer {
    /**
     * This is a compile-time constant, so id can read it from static initializers while the class
     * is still being initialized.
     */
    public static final String MOD_ID = "disintegration";

    /** Datapack damage type used for disintegration kills. */
    public static final ResourceKey<DamageType> DISINTEGRATION_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, id("disintegration"));

    // --- Disintegration Staff -------------------------------------------------------------
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.item.Item> STAFF_KEY =
            net.minecraft.resources.ResourceKey.create(Registries.ITEM, id("disintegration_staff"));
    /**
     * This must stay below STAFF_KEY because static fields initialize in textual order. The same
     * key goes to setId and to the registry, so the item's id matches its registry entry. The
     * sword call sets netherite tool stats with 6.0 attack damage and -2.2 attack speed.
     */
    public static final net.minecraft.world.item.Item DISINTEGRATION_STAFF = Registry.register(
            BuiltInRegistries.ITEM, STAFF_KEY,
            new MoonlightItem(new net.minecraft.world.item.Item.Properties()
                    .setId(STAFF_KEY)
                    .sword(net.minecraft.world.item.ToolMaterial.NETHERITE, 6.0f, -2.2f)
                    .rarity(net.minecraft.world.item.Rarity.EPIC).fireResistant()));

    // --- Sound events -----------------------------------------------------------------------
    public static final net.minecraft.sounds.SoundEvent SOUND_CHANT = sound("chant");
    /**
     * ActiveSpells plays cast, impact and fade at the pillar. Its stopChantSound builds
     * id("chant") directly, so that path must stay in step with SOUND_CHANT.
     */
    public static final net.minecraft.sounds.SoundEvent SOUND_CAST = sound("cast");
    public static final net.minecraft.sounds.SoundEvent SOUND_IMPACT = sound("impact");
    public static final net.minecraft.sounds.SoundEvent SOUND_FIZZLE = sound("fizzle");
    public static final net.minecraft.sounds.SoundEvent SOUND_FADE = sound("fade");
    public static final net.minecraft.sounds.SoundEvent SOUND_MORPH = sound("morph");
    public static final net.minecraft.sounds.SoundEvent SOUND_REINCARNATE = sound("reincarnate");
    public static final net.minecraft.sounds.SoundEvent SOUND_EVOLVE = sound("evolve");
    public static final net.minecraft.sounds.SoundEvent SOUND_HOWL = sound("howl");
    public static final net.minecraft.sounds.SoundEvent SOUND_SLASH = sound("slash");
    public static final net.minecraft.sounds.SoundEvent SOUND_DASH = sound("dash");
    public static final net.minecraft.sounds.SoundEvent SOUND_IAI = sound("iai");
    public static final net.minecraft.sounds.SoundEvent SOUND_DRAW = sound("draw");
    public static final net.minecraft.sounds.SoundEvent SOUND_SHEATHE = sound("sheathe");

    /**
     * The event's own location equals its registry id. For example, sound("cast") yields
     * disintegration:cast for both.
     */
    private static net.minecraft.sounds.SoundEvent sound(String name) {
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id(name),
                net.minecraft.sounds.SoundEvent.createVariableRangeEvent(id(name)));
    }

    // --- Katana items -------------------------------------------------------------------------
    // Plain items used only for effect models.
    public static final net.minecraft.world.item.Item KATANA_SAYA = fxItem("katana_saya");
    public static final net.minecraft.world.item.Item KATANA_SHEATHED = fxItem("katana_sheathed");

    /**
     * Builds a bare item with default properties. One key is used for setId and for registration
     * so the two agree.
     */
    private static net.minecraft.world.item.Item fxItem(String name) {
        var key = net.minecraft.resources.ResourceKey.create(Registries.ITEM, id(name));
        return Registry.register(BuiltInRegistries.ITEM, key,
                new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties().setId(key)));
    }

    @Override
    public void onInitialize() {
        ModSounds.register();
        // Creative tab holding the staff.
        Registry.register(
                BuiltInRegistries.CREATIVE_MODE_TAB,
                id("pelvanor_magic"),
                net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab.builder()
                        .title(net.minecraft.network.chat.Component
                                .translatable("itemGroup.disintegration.pelvanor_magic"))
                        .icon(() -> new net.minecraft.world.item.ItemStack(DISINTEGRATION_STAFF))
                        .displayItems((context, output) ->
                                output.accept(DISINTEGRATION_STAFF))
                        .build());
        // Installs the cast scheduler's server-tick, server-stop and entity-load hooks. Without
        // this call, queued casts never tick and idle chant effects are never reaped.
        ActiveSpells.register();
        KatanaPayloads.register();
        KatanaCombat.register();
        SlimeForm.register();
        com.pelvanor.disintegration.species.Reincarnation.register();
        com.pelvanor.disintegration.entity.ModEntities.register();
        com.pelvanor.disintegration.skill.Skills.register();
        com.pelvanor.disintegration.vfx.Vfx.register();
    }

    /**
     * Every registry key in this class is built here. For example, id("fade") gives
     * disintegration:fade.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

}
