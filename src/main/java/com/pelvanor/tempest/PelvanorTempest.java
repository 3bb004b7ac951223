/*
 * Serves as the mod's entry point, with two stages of registration. Static field initializers run
 * top to bottom when the class is initialized, registering a sword, two plain items and a set of
 * sound events into the built-in registries. Later, onInitialize registers four creative tabs and
 * then calls each subsystem's register method in a fixed sequence. All ids here are built with id,
 * so every entry shares the MOD_ID namespace.
 */
package com.pelvanor.tempest;

import com.pelvanor.tempest.art.ArtSamples;
import com.pelvanor.tempest.boss.Bosses;
import com.pelvanor.tempest.combat.Combat;
import com.pelvanor.tempest.config.Settings;
import com.pelvanor.tempest.cutscene.Cutscenes;
import com.pelvanor.tempest.entity.ModEntities;
import com.pelvanor.tempest.entity.angel.Angels;
import com.pelvanor.tempest.entity.beast.BeastsA;
import com.pelvanor.tempest.entity.beast.Bestiary;
import com.pelvanor.tempest.entity.beast.JuraBeasts;
import com.pelvanor.tempest.entity.beast.WaterCreatures;
import com.pelvanor.tempest.entity.beast.dragon.Dragons;
import com.pelvanor.tempest.entity.cave.CaveBeasts;
import com.pelvanor.tempest.entity.cave.CaveLizards;
import com.pelvanor.tempest.entity.cave.LairBeasts;
import com.pelvanor.tempest.entity.cryptid.Cryptids;
import com.pelvanor.tempest.entity.daemon.Daemons;
import com.pelvanor.tempest.entity.insect.Insectoids;
import com.pelvanor.tempest.entity.phantom.Phantoms;
import com.pelvanor.tempest.entity.undead.Undead;
import com.pelvanor.tempest.entity.undead.UndeadII;
import com.pelvanor.tempest.music.TempestMusic;
import com.pelvanor.tempest.skill.EpSight;
import com.pelvanor.tempest.skill.Skills;
import com.pelvanor.tempest.skill.StealthSync;
import com.pelvanor.tempest.species.BodySounds;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.TabLooks;
import com.pelvanor.tempest.story.Story;
import com.pelvanor.tempest.survival.SurvivalSources;
import com.pelvanor.tempest.vfx.Vfx;
import com.pelvanor.tempest.world.WorldScars;
import com.pelvanor.tempest.world.build.Settlements;
import com.pelvanor.tempest.world.gen.WorldGen;
import com.pelvanor.tempest.world.map.MapMemory;
import com.pelvanor.tempest.world.map.MapPlaces;
import com.pelvanor.tempest.world.start.StartPoints;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ToolMaterial;

public class PelvanorTempest implements ModInitializer {
    /**
     * The same namespace is also written out by hand in the tab title keys below, so renaming it
     * means changing those strings too.
     */
    public static final String MOD_ID = "pelvanor_tempest";

    /**
     * Only a key. Nothing in this class registers a damage type under it, so it resolves to
     * whatever the damage type registry holds for pelvanor_tempest:disintegration.
     */
    public static final ResourceKey<DamageType> DISINTEGRATION_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, id("disintegration"));

    /**
     * Kept as its own field because the same key has to go to both Item.Properties.setId and
     * Registry.register, and the two must match for the item to register.
     */
    public static final ResourceKey<Item> MOONLIGHT_KEY =
            ResourceKey.create(Registries.ITEM, id("moonlight"));

    /**
     * Takes its sword stats from the netherite material, adding 6.0 attack damage and -2.2 attack
     * speed. Because it is registered during class initialization, it already exists when
     * onInitialize builds the first tab.
     */
    public static final Item MOONLIGHT = Registry.register(BuiltInRegistries.ITEM, MOONLIGHT_KEY, new MoonlightItem(
            new Item.Properties()
                    .setId(MOONLIGHT_KEY)
                    .sword(ToolMaterial.NETHERITE, 6.0F, -2.2F)
                    .rarity(Rarity.EPIC)
                    .fireResistant()
    ));

    /*
     * Sound events, registered under the mod's namespace by name.
     */
    public static final SoundEvent SOUND_CHANT = sound("chant");
    public static final SoundEvent SOUND_CAST = sound("cast");
    public static final SoundEvent SOUND_IMPACT = sound("impact");
    public static final SoundEvent SOUND_FIZZLE = sound("fizzle");
    public static final SoundEvent SOUND_FADE = sound("fade");
    /** The slime form toggle. */
    public static final SoundEvent SOUND_MORPH = sound("morph");
    public static final SoundEvent SOUND_REINCARNATE = sound("reincarnate");
    public static final SoundEvent SOUND_EVOLVE = sound("evolve");
    public static final SoundEvent SOUND_HOWL = sound("howl");

    public static final SoundEvent SOUND_SLASH = sound("slash");
    public static final SoundEvent SOUND_DASH = sound("dash");
    public static final SoundEvent SOUND_IAI = sound("iai");
    public static final SoundEvent SOUND_DRAW = sound("draw");
    public static final SoundEvent SOUND_SHEATHE = sound("sheathe");

    /**
     * Registers the event under the same id it was created with. A variable-range event has a
     * hearing distance that scales with the volume it is played at.
     */
    private static SoundEvent sound(String name) {
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id(name),
                SoundEvent.createVariableRangeEvent(id(name)));
    }

    /*
     * Bare items with no behaviour of their own.
     */
    public static final Item KATANA_SAYA = fxItem("katana_saya");
    public static final Item KATANA_SHEATHED = fxItem("katana_sheathed");

    /**
     * Builds the key once so that setId and the registry entry agree, the same pairing that
     * MOONLIGHT_KEY provides for the sword.
     */
    private static Item fxItem(String name) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id(name));
        return Registry.register(BuiltInRegistries.ITEM, key,
                new Item(new Item.Properties().setId(key)));
    }

    /**
     * The icon is a supplier, so the item is only read when the tab builds its icon, not at
     * registration. The title key is itemGroup.pelvanor_tempest.<name>.
     */
    private static void tab(String name, java.util.function.Supplier<net.minecraft.world.item.ItemStack> icon) {
        // The displayItems callback adds nothing, so tabs made through this helper list no items
        // from their builder.
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, id(name),
                FabricCreativeModeTab.builder()
                        .title(Component.translatable("itemGroup.pelvanor_tempest." + name))
                        .icon(icon)
                        .displayItems((params, output) -> { })
                        .build());
    }

    @Override
    public void onInitialize() {
        LegacyIds.register();
        ModSounds.register();
        // Built inline rather than through tab because this one fills its contents: the Moonlight
        // sword is both its icon and its only entry.
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, id("pelvanor_magic"),
                FabricCreativeModeTab.builder()
                        .title(Component.translatable("itemGroup.pelvanor_tempest.pelvanor_magic"))
                        .icon(() -> new ItemStack(MOONLIGHT))
                        .displayItems((params, output) -> output.accept(MOONLIGHT))
                        .build());
        // ArtSamples.register is only called further down, which works here because the icon
        // supplier does not read the block field until the icon is built.
        tab("pelvanor_blocks", () -> new net.minecraft.world.item.ItemStack(ArtSamples.JURA_LOG));
        tab("pelvanor_items", () -> new net.minecraft.world.item.ItemStack(ArtSamples.HIPOKUTE_GRASS));
        // A method reference passed as the supplier, so Npcs.tabIcon is deferred in the same way
        // as the other icons rather than called now.
        tab("pelvanor_mobs", com.pelvanor.tempest.entity.npc.Npcs::tabIcon);
        ActiveSpells.register();
        WorldScars.register();
        Settings.register();
        KatanaPayloads.register();
        KatanaCombat.register();
        Combat.register();
        // Registers the serverbound toggle payload and its receiver, which flips only the sending
        // player's form.
        SlimeForm.register();
        Reincarnation.register();
        TabLooks.register();
        BodySounds.register();
        ModEntities.register();
        Skills.register();
        StealthSync.register();
        EpSight.register();
        Vfx.register();
        Cutscenes.register();
        TempestMusic.register();
        Story.register();
        ArtSamples.register();
        Settlements.register();
        com.pelvanor.tempest.entity.npc.Npcs.register();
        Bestiary.register();
        Dragons.register();
        BeastsA.register();
        JuraBeasts.register();
        WaterCreatures.register();
        Undead.register();
        UndeadII.register();
        Daemons.register();
        Insectoids.register();
        Angels.register();
        CaveBeasts.register();
        CaveLizards.register();
        LairBeasts.register();
        Phantoms.register();
        Cryptids.register();
        Bosses.register();
        SurvivalSources.register();
        WorldGen.register();
        StartPoints.register();
        MapPlaces.register();
        MapMemory.register();
    }

    /**
     * Every id in the mod is placed under MOD_ID, e.g. id("morph") gives pelvanor_tempest:morph.
     */
    public static Identifier id(String path) {
        // Same namespace for every path, so two subsystems that pass the same path get the same
        // identifier and would collide in any registry they share.
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
