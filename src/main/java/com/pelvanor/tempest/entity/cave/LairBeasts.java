/*
 * Registers three monster entity types, two damage-type keys, sounds, drop items, magic stones and
 * spawn eggs as static fields. Each field is registered while the class initializes, in
 * declaration order, and register() then adds default attributes, spawn placement rules,
 * biome-tag-gated natural spawns and creative-tab entries. Each helper builds a key in the mod
 * namespace with PelvanorTempest.id and registers under it in one step, so a field name and its
 * registry id can differ.
 */
package com.pelvanor.tempest.entity.cave;

import com.pelvanor.tempest.PelvanorTempest;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The three lair beasts: black spider, evil centipede and giant ant,
 * with their damage types, sounds, drops, spawn eggs and spawn rules.
 */
public final class LairBeasts {
    /**
     * Holds only static registrations; never instantiated.
     */
    private LairBeasts() {}

    /**
     * Width 2.2 by height 2.0 with eyes at 1.3; the centipede below is narrower but taller (1.6 by
     * 2.6) and tracked from a larger client range (12).
     */
    public static final EntityType<BlackSpider> BLACK_SPIDER = entity("black_spider",
            EntityType.Builder.of(BlackSpider::new, MobCategory.MONSTER).sized(2.2F, 2.0F).eyeHeight(1.3F).clientTrackingRange(10));
    public static final EntityType<EvilCentipede> EVIL_CENTIPEDE = entity("evil_centipede",
            EntityType.Builder.of(EvilCentipede::new, MobCategory.MONSTER).sized(1.6F, 2.6F).eyeHeight(1.6F).clientTrackingRange(12));
    public static final EntityType<GiantAnt> GIANT_ANT = entity("giant_ant",
            EntityType.Builder.of(GiantAnt::new, MobCategory.MONSTER).sized(2.4F, 2.4F).eyeHeight(1.9F).clientTrackingRange(10));

    /**
     * These are keys only; this class registers nothing under them. The second key's id is
     * paralyzing_breath, not the field name.
     */
    public static final ResourceKey<DamageType> THREAD = ResourceKey.create(Registries.DAMAGE_TYPE, PelvanorTempest.id("spider_thread"));
    public static final ResourceKey<DamageType> PARALYZING_GAS = ResourceKey.create(Registries.DAMAGE_TYPE, PelvanorTempest.id("paralyzing_breath"));

    /* ── sounds ── */
    public static final SoundEvent SPIDER_AMBIENT = sound("black_spider.ambient");
    /**
     * The registry name doubles as the sound location, so black_spider.hurt resolves to an entry
     * of that name in the mod's sound definitions.
     */
    public static final SoundEvent SPIDER_HURT = sound("black_spider.hurt");
    public static final SoundEvent SPIDER_DEATH = sound("black_spider.death");
    public static final SoundEvent SPIDER_STEP = sound("black_spider.step");
    public static final SoundEvent SPIDER_BITE = sound("black_spider.bite");
    public static final SoundEvent SPIDER_THREAD = sound("black_spider.thread");
    public static final SoundEvent SPIDER_LASH = sound("black_spider.lash");
    public static final SoundEvent CENTIPEDE_AMBIENT = sound("evil_centipede.ambient");
    public static final SoundEvent CENTIPEDE_HURT = sound("evil_centipede.hurt");
    public static final SoundEvent CENTIPEDE_DEATH = sound("evil_centipede.death");
    public static final SoundEvent CENTIPEDE_CRAWL = sound("evil_centipede.crawl");
    public static final SoundEvent CENTIPEDE_BITE = sound("evil_centipede.bite");
    public static final SoundEvent CENTIPEDE_BREATH = sound("evil_centipede.breath");
    public static final SoundEvent CENTIPEDE_REAR = sound("evil_centipede.rear");
    public static final SoundEvent ANT_AMBIENT = sound("giant_ant.ambient");
    public static final SoundEvent ANT_HURT = sound("giant_ant.hurt");
    public static final SoundEvent ANT_DEATH = sound("giant_ant.death");
    public static final SoundEvent ANT_STEP = sound("giant_ant.step");
    public static final SoundEvent ANT_BITE = sound("giant_ant.bite");
    public static final SoundEvent ANT_SLAM = sound("giant_ant.slam");
    public static final SoundEvent ANT_ALARM = sound("giant_ant.alarm");

    /* ── materials & trophies ── */
    public static final Item BLACK_SPIDER_FANG = item("black_spider_fang", Item::new);
    /**
     * Plain items with default properties; they have no behaviour of their own here.
     */
    public static final Item BLACK_SPIDER_LEG = item("black_spider_leg", Item::new);
    public static final Item BLACK_SPIDER_EYES = item("black_spider_eyes", Item::new);
    public static final Item EVIL_CENTIPEDE_PLATE = item("evil_centipede_plate", Item::new);
    public static final Item EVIL_CENTIPEDE_FANG = item("evil_centipede_fang", Item::new);
    public static final Item PARALYSIS_GLAND = item("paralysis_gland", Item::new);
    public static final Item GIANT_ANT_SHELL = item("giant_ant_shell", Item::new);
    public static final Item GIANT_ANT_MANDIBLE = item("giant_ant_mandible", Item::new);
    public static final Item GIANT_ANT_ANTENNA = item("giant_ant_antenna", Item::new);

    /** magic stones, one per beast */
    public static final Item BLACK_SPIDER_STONE = item("black_spider_magic_stone", Item::new);
    public static final Item EVIL_CENTIPEDE_STONE = item("evil_centipede_magic_stone", Item::new);
    public static final Item GIANT_ANT_STONE = item("giant_ant_magic_stone", Item::new);

    /**
     * The factory runs inside item() during class initialization and reads BLACK_SPIDER at that
     * moment, so these egg fields must stay below the entity-type fields or they would capture
     * null.
     */
    public static final Item BLACK_SPIDER_EGG = item("black_spider_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(BLACK_SPIDER)));
    public static final Item EVIL_CENTIPEDE_EGG = item("evil_centipede_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(EVIL_CENTIPEDE)));
    public static final Item GIANT_ANT_EGG = item("giant_ant_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(GIANT_ANT)));

    /**
     * The cast is sound because Registry.register hands back the same object it was given, which
     * builder.build produced as EntityType<T>.
     */
    @SuppressWarnings("unchecked")
    private static <T extends net.minecraft.world.entity.Entity> EntityType<T> entity(
            String name, EntityType.Builder<T> builder) {
        // The key is created first because build(key) needs it, and the same key is then used for
        // registration.
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id(name));
        return (EntityType<T>) Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    private static Item item(String name, java.util.function.Function<Item.Properties, Item> make) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        // The properties carry the item's key before the factory constructs the item, which is why
        // callers receive the properties instead of creating their own.
        return Registry.register(BuiltInRegistries.ITEM, key, make.apply(new Item.Properties().setId(key)));
    }

    private static SoundEvent sound(String name) {
        // A variable-range event's audible distance follows the played volume rather than a fixed
        // range.
        return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name),
                SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
    }

    /** biomes in the beast's spawns_* tag */
    private static java.util.function.Predicate<net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext>
    roams(String name) {
        // For example roams("giant_ant") selects biomes in the biome tag spawns_giant_ant in the
        // mod namespace; a biome absent from that tag gets no natural spawn of that beast.
        return net.fabricmc.fabric.api.biome.v1.BiomeSelectors.tag(
                net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BIOME,
                        PelvanorTempest.id("spawns_" + name)));
    }

    /**
     * Call once during mod initialization; the three types need their default attributes
     * registered before any instance is created.
     */
    public static void register() {
        FabricDefaultAttributeRegistry.register(BLACK_SPIDER, BlackSpider.attributes());
        FabricDefaultAttributeRegistry.register(EVIL_CENTIPEDE, EvilCentipede.attributes());
        FabricDefaultAttributeRegistry.register(GIANT_ANT, GiantAnt.attributes());
        // All three spawn on solid ground at the surface height that ignores leaves, and
        // checkAnyLightMonsterSpawnRules drops the darkness requirement of ordinary monster
        // spawning.
        SpawnPlacements.register(BLACK_SPIDER, SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, net.minecraft.world.entity.monster.Monster::checkAnyLightMonsterSpawnRules);
        SpawnPlacements.register(EVIL_CENTIPEDE, SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, net.minecraft.world.entity.monster.Monster::checkAnyLightMonsterSpawnRules);
        SpawnPlacements.register(GIANT_ANT, SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, net.minecraft.world.entity.monster.Monster::checkAnyLightMonsterSpawnRules);

        // natural spawns only in biomes listed in each beast's spawns_* tag
        net.fabricmc.fabric.api.biome.v1.BiomeModifications.addSpawn(
                roams("black_spider"), MobCategory.MONSTER, BLACK_SPIDER, 4, 1, 1);
        // Weights are relative to the other MONSTER entries of the same biome (spider 4, centipede
        // 2, ant 5); the last two numbers are minimum and maximum group size, so only ants can
        // appear in pairs.
        net.fabricmc.fabric.api.biome.v1.BiomeModifications.addSpawn(
                roams("evil_centipede"), MobCategory.MONSTER, EVIL_CENTIPEDE, 2, 1, 1);
        net.fabricmc.fabric.api.biome.v1.BiomeModifications.addSpawn(
                roams("giant_ant"), MobCategory.MONSTER, GIANT_ANT, 5, 1, 2);

        // Appends to the tab with id pelvanor_items whenever that tab builds its contents; the
        // listener does nothing unless a tab with that id exists.
        net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents.modifyOutputEvent(
                net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.CREATIVE_MODE_TAB,
                        PelvanorTempest.id("pelvanor_items"))).register(out -> {
            // Array order is display order: the nine materials first, then the three stones; eggs
            // go to the separate mobs tab.
            for (Item i : new Item[]{BLACK_SPIDER_FANG, BLACK_SPIDER_LEG, BLACK_SPIDER_EYES,
                    EVIL_CENTIPEDE_PLATE, EVIL_CENTIPEDE_FANG, PARALYSIS_GLAND,
                    GIANT_ANT_SHELL, GIANT_ANT_MANDIBLE, GIANT_ANT_ANTENNA,
                    BLACK_SPIDER_STONE, EVIL_CENTIPEDE_STONE, GIANT_ANT_STONE}) out.accept(i);
        });
        net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents.modifyOutputEvent(
                net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.CREATIVE_MODE_TAB,
                        PelvanorTempest.id("pelvanor_mobs"))).register(out -> {
            // Eggs appear in the mobs tab in the same order as the entity types are declared.
            out.accept(BLACK_SPIDER_EGG);
            out.accept(EVIL_CENTIPEDE_EGG);
            out.accept(GIANT_ANT_EGG);
        });
    }
}
