/*
 * Registers the cave creatures' content as the class loads: two monster entity types, their sound
 * events, drop items and spawn eggs, each put into a built-in registry under the mod's namespace
 * by the private helpers. Static fields initialize in declaration order, so the entity types exist
 * before the spawn egg factories that refer to them run. register() must be called afterwards to
 * attach default attributes, spawn placement rules and the bat's biome spawn, to call LairMoves,
 * CaveDens and LairRulers, and to list the items and eggs in two creative tabs.
 */
package com.pelvanor.tempest.entity.cave;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.function.Function;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

public final class CaveBeasts {
    private CaveBeasts() {}

    /**
     * Biome tag that register() passes to the biome spawn modifier, so the biomes that get giant
     * bats are set by the tag's data rather than in code.
     */
    public static final TagKey<Biome> SPAWNS_BAT =
            TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_giant_bat"));

    /**
     * Hitbox 0.9 wide by 0.6 tall with eyes at 0.4; the tracking range is counted in chunks.
     */
    public static final EntityType<GiantBat> GIANT_BAT = entity("giant_bat",
            EntityType.Builder.of(GiantBat::new, MobCategory.MONSTER)
                    .sized(0.9f, 0.6f).eyeHeight(0.4f).clientTrackingRange(8));

    public static final EntityType<TempestSerpent> TEMPEST_SERPENT = entity("tempest_serpent",
            EntityType.Builder.of(TempestSerpent::new, MobCategory.MONSTER)
                    .sized(2.4f, 2.8f).eyeHeight(2.4f).clientTrackingRange(12));

    /**
     * The key is made from the mod id and the name and is used both to build the type and to
     * register it, so the type's own id and its registry entry match.
     */
    private static <T extends Entity> EntityType<T> entity(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    public static final SoundEvent BAT_AMBIENT = sound("giant_bat.ambient");
    public static final SoundEvent BAT_FLAP = sound("giant_bat.flap");
    public static final SoundEvent BAT_HURT = sound("giant_bat.hurt");
    public static final SoundEvent BAT_DEATH = sound("giant_bat.death");
    public static final SoundEvent BAT_SCREECH = sound("giant_bat.screech");
    public static final SoundEvent BAT_BITE = sound("giant_bat.bite");
    public static final SoundEvent SERPENT_AMBIENT = sound("tempest_serpent.ambient");
    public static final SoundEvent SERPENT_HURT = sound("tempest_serpent.hurt");
    public static final SoundEvent SERPENT_DEATH = sound("tempest_serpent.death");
    public static final SoundEvent SERPENT_BITE = sound("tempest_serpent.bite");
    public static final SoundEvent SERPENT_BREATH = sound("tempest_serpent.breath");
    public static final SoundEvent SERPENT_SLITHER = sound("tempest_serpent.slither");

    /**
     * These items use default properties and are listed in the items tab by register().
     */
    public static final Item GIANT_BAT_WING = item("giant_bat_wing", Item::new);
    public static final Item GIANT_BAT_FANG = item("giant_bat_fang", Item::new);
    public static final Item TEMPEST_SERPENT_SCALE = item("tempest_serpent_scale", Item::new);
    public static final Item TEMPEST_SERPENT_FANG = item("tempest_serpent_fang", Item::new);
    /**
     * The egg's properties point at GIANT_BAT, which must already be initialized above this field,
     * as the factory runs during registration.
     */
    public static final Item GIANT_BAT_SPAWN_EGG =
            item("giant_bat_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(GIANT_BAT)));

    public static final Item TEMPEST_SERPENT_SPAWN_EGG =
            item("tempest_serpent_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(TEMPEST_SERPENT)));

    /**
     * The key is set on the properties before the factory builds the item, then the result is
     * registered under that same key.
     */
    private static Item item(String name, Function<Item.Properties, Item> make) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key, make.apply(new Item.Properties().setId(key)));
    }

    /**
     * The registry id doubles as the sound's event id, with a variable hearing range.
     */
    private static SoundEvent sound(String name) {
        return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name),
                SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
    }

    public static void register() {
        // Each creature class supplies the default attribute set tied to its type.
        FabricDefaultAttributeRegistry.register(GIANT_BAT, GiantBat.attributes());
        FabricDefaultAttributeRegistry.register(TEMPEST_SERPENT, TempestSerpent.attributes());
        // Bats may be placed anywhere and use GiantBat's own check; serpents need ground below and
        // use the standard monster rule.
        SpawnPlacements.register(GIANT_BAT, SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, GiantBat::checkSpawnRules);
        SpawnPlacements.register(TEMPEST_SERPENT, SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkMonsterSpawnRules);
        // Weight 15 with groups of 2 to 4 bats in the monster category, for biomes in SPAWNS_BAT;
        // the serpent gets no biome spawn here.
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_BAT), MobCategory.MONSTER,
                GIANT_BAT, 15, 2, 4);
        LairMoves.register();
        CaveDens.register();
        LairRulers.register();

        ResourceKey<CreativeModeTab> items = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_items"));
        // The tab key is rebuilt from its id, so these entries go to whichever tab is registered
        // under that id.
        CreativeModeTabEvents.modifyOutputEvent(items).register(out -> {
            out.accept(GIANT_BAT_WING);
            out.accept(GIANT_BAT_FANG);
            out.accept(TEMPEST_SERPENT_SCALE);
            out.accept(TEMPEST_SERPENT_FANG);
        });

        ResourceKey<CreativeModeTab> mobs = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_mobs"));
        CreativeModeTabEvents.modifyOutputEvent(mobs).register(out -> {
            out.accept(GIANT_BAT_SPAWN_EGG);
            out.accept(TEMPEST_SERPENT_SPAWN_EGG);
        });

    }

}
