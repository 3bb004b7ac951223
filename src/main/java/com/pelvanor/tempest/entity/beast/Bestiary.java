/*
 * Registers the cattledeer mob, its six sounds, its food, hide, milk and spawn-egg items, and two
 * tag keys, all as static fields that register themselves when the class is initialised. The
 * static initialisers run top to bottom, so the entity is registered before the spawn egg that
 * points at it. register() wires runtime behaviour: it switches off three spawning game rules in
 * tempest worlds, adds cattledeer spawns to tagged biomes, and strips cows and a fixed list of
 * everyday animals from this mod's own biomes. It also fills two creative tabs that are looked up
 * by key.
 */
package com.pelvanor.tempest.entity.beast;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.world.spawn.WildSpawns;
import com.pelvanor.tempest.world.start.StartPoints;

import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.biome.v1.ModificationPhase;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;

public final class Bestiary {
    private Bestiary() {}

    /**
     * Item tag key; Minecraft fills tag members from data packs, so this line fixes only the id.
     */
    public static final TagKey<Item> FOOD = TagKey.create(
            Registries.ITEM, PelvanorTempest.id("cattledeer_food"));

    /**
     * Biome tag key that serves as the selector for the cattledeer spawn entry added in
     * register().
     */
    public static final TagKey<Biome> SPAWNS = TagKey.create(
            Registries.BIOME, PelvanorTempest.id("spawns_cattledeer"));

    // -- entity

    public static final EntityType<Cattledeer> CATTLEDEER = entity("cattledeer", EntityType.Builder
            .of(Cattledeer::new, MobCategory.CREATURE)
            .sized(1.2f, 1.8f).eyeHeight(1.65f).clientTrackingRange(10));

    // -- sounds

    public static final SoundEvent SOUND_AMBIENT = sound("cattledeer.ambient");
    public static final SoundEvent SOUND_HURT = sound("cattledeer.hurt");
    public static final SoundEvent SOUND_DEATH = sound("cattledeer.death");
    public static final SoundEvent SOUND_CALF = sound("cattledeer.calf");
    public static final SoundEvent SOUND_EAT = sound("cattledeer.eat");
    public static final SoundEvent SOUND_MILK = sound("cattledeer.milk");

    /** everyday animals stripped out of every Pelvanor biome */
    public static final List<EntityType<?>> REMOVED_ANIMALS = List.of(
            EntityTypes.PIG, EntityTypes.SHEEP, EntityTypes.HORSE, EntityTypes.DONKEY, EntityTypes.MULE,
            EntityTypes.LLAMA, EntityTypes.TRADER_LLAMA, EntityTypes.CAMEL,
            EntityTypes.COD, EntityTypes.SALMON, EntityTypes.TROPICAL_FISH, EntityTypes.PUFFERFISH,
            EntityTypes.SQUID, EntityTypes.GLOW_SQUID,
            EntityTypes.BAT, EntityTypes.CAT, EntityTypes.OCELOT, EntityTypes.PARROT, EntityTypes.FOX,
            EntityTypes.GOAT, EntityTypes.AXOLOTL, EntityTypes.DOLPHIN, EntityTypes.POLAR_BEAR,
            EntityTypes.PANDA, EntityTypes.ARMADILLO, EntityTypes.SNIFFER, EntityTypes.NAUTILUS,
            EntityTypes.CHICKEN, EntityTypes.BEE, EntityTypes.TURTLE, EntityTypes.FROG, EntityTypes.TADPOLE);

    // -- items

    public static final Item RAW_CATTLEDEER = item("raw_cattledeer",
            p -> new Item(p.food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.3f).build())));

    /**
     * Saturation is nutrition × modifier × 2, so cooked gives 8 × 0.8 × 2 = 12.8 against raw's 3 ×
     * 0.3 × 2 = 1.8.
     */
    public static final Item COOKED_CATTLEDEER = item("cooked_cattledeer",
            p -> new Item(p.food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8f).build())));

    public static final Item HIDE = item("cattledeer_hide", Item::new);

    /**
     * The craft remainder leaves an empty bucket in the grid after crafting, and usingConvertsTo
     * hands one back after drinking. The consumable is vanilla milk's own, so drinking behaves
     * like vanilla milk.
     */
    public static final Item MILK_BUCKET = item("cattledeer_milk_bucket",
            p -> new Item(p.craftRemainder(Items.BUCKET)
                    .component(DataComponents.CONSUMABLE, Consumables.MILK_BUCKET)
                    .usingConvertsTo(Items.BUCKET)
                    .stacksTo(1)));

    /**
     * Reads CATTLEDEER while the static fields initialise, so this field must stay below the
     * entity field or it would see null.
     */
    public static final Item CATTLEDEER_SPAWN_EGG = item("cattledeer_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(CATTLEDEER)));

    // -----

    private static <T extends Entity> EntityType<T> entity(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id(name));
        // The same key is passed to build() and to register(), so the type's own id matches its
        // registry name.
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    /**
     * The id is set on the properties before the factory runs, so the item is built already
     * knowing the key it is then registered under.
     */
    private static Item item(String name, Function<Item.Properties, Item> make) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key,
                make.apply(new Item.Properties().setId(key)));
    }

    private static SoundEvent sound(String name) {
        // Variable-range events take their hearing distance from the playback volume rather than a
        // fixed range.
        return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name),
                SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
    }

    /**
     * Holds runtime setup that static registration can't do: a server-start hook, spawn rules,
     * biome changes and creative-tab entries.
     */
    public static void register() {
        // in tempest worlds, switch off phantoms, wandering traders and patrols via their game rules
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Worlds that aren't tempest worlds keep their rules untouched.
            if (!StartPoints.isTempestWorld(server)) return;
            GameRules rules = server.getGameRules();
            for (GameRule<Boolean> rule : List.of(GameRules.SPAWN_PHANTOMS,
                    GameRules.SPAWN_WANDERING_TRADERS, GameRules.SPAWN_PATROLS)) {
                // Each rule is written only when it is still on. Because this runs on every server
                // start, a rule turned back on is switched off again at the next start.
                if (rules.get(rule)) rules.set(rule, false, server);
            }
        });

        // Wild spawns are handed off here before this file's own spawn setup.
        WildSpawns.register();

        // attributes
        FabricDefaultAttributeRegistry.register(CATTLEDEER, Cattledeer.attributes());

        // where it lives
        SpawnPlacements.register(CATTLEDEER,
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Animal::checkAnimalSpawnRules);
        // Spawn weight 8, with groups of 2 to 4 cattledeer. Fabric's addSpawn runs in the
        // additions phase, before the removals below, and CATTLEDEER is in neither removal list,
        // so it survives in the mod's own biomes.
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS),
                MobCategory.CREATURE, CATTLEDEER, 8, 2, 4);

        // no vanilla cows or mooshrooms in our own biomes
        BiomeModifications.create(PelvanorTempest.id("no_vanilla_cows"))
                .add(ModificationPhase.REMOVALS,
                        ctx -> ctx.getBiomeKey().identifier().getNamespace().equals("pelvanor_tempest"),
                        ctx -> {
                            // Only biomes whose key namespace is exactly pelvanor_tempest are
                            // affected, so cows still spawn in vanilla biomes. COW and MOOSHROOM
                            // are removed here and are not in REMOVED_ANIMALS.
                            ctx.getMobSpawnSettings().removeSpawnsOfEntityType(EntityTypes.COW);
                            ctx.getMobSpawnSettings().removeSpawnsOfEntityType(EntityTypes.MOOSHROOM);
                        });

        // strip out all the everyday animals from our own biomes
        BiomeModifications.create(PelvanorTempest.id("no_everyday_animals"))
                .add(ModificationPhase.REMOVALS,
                        ctx -> ctx.getBiomeKey().identifier().getNamespace().equals("pelvanor_tempest"),
                        ctx -> {
                            // Every biome in the mod's namespace loses spawns of all the listed
                            // types. Biomes in other namespaces keep them.
                            for (EntityType<?> t : REMOVED_ANIMALS) {
                                ctx.getMobSpawnSettings().removeSpawnsOfEntityType(t);
                            }
                        });

        // creative tab
        ResourceKey<CreativeModeTab> items = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_items"));
        // This appends to a tab registered elsewhere under this key. The entries appear in the
        // order they are accepted.
        CreativeModeTabEvents.modifyOutputEvent(items).register((FabricCreativeModeTabOutput out) -> {
            out.accept(RAW_CATTLEDEER);
            out.accept(COOKED_CATTLEDEER);
            out.accept(HIDE);
            out.accept(MILK_BUCKET);
        });

        // spawn egg
        ResourceKey<CreativeModeTab> mobs = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_mobs"));
        // The spawn egg goes in the separate mobs tab, not the items tab above.
        CreativeModeTabEvents.modifyOutputEvent(mobs).register(out -> out.accept(CATTLEDEER_SPAWN_EGG));
    }
}
