/*
 * Builds and registers every jura beast entity type, sound event and item as static fields, so all
 * of them enter the registries the moment the class is first touched, in declaration order.
 * register() then attaches the runtime rules that need those objects to exist: default attributes
 * per type, spawn placement checks, biome spawn entries keyed by per-beast biome tags, removal of
 * vanilla spider spawns from this mod's own biomes, and creative tab contents. Calling register()
 * is what first loads the class, so the static registrations always finish before its body runs.
 * Its first call loads JuraMoves, so the move sounds are registered in the same pass.
 */
package com.pelvanor.tempest.entity.beast;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.function.Function;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.biome.v1.ModificationPhase;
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
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The jura beasts: entity types, sounds, items, spawn rules and creative tab entries. The three
 * bears share one {@link JuraBear} class, told apart by {@link JuraBear.Kind}.
 */
public final class JuraBeasts {
    private JuraBeasts() {
    }

    /** Item tag for unicorn food. */
    public static final TagKey<Item> UNICORN_FOOD = TagKey.create(Registries.ITEM, PelvanorTempest.id("unicorn_food"));

    /**
     * Each type is registered by entity() as its field initializes; sized takes width then height
     * in blocks, eyeHeight is measured from the feet, and clientTrackingRange is in chunks. The
     * spawn eggs below read these fields, so every type must stay declared above its egg or the
     * egg would be built from a null type.
     */
    public static final EntityType<KnightSpider> KNIGHT_SPIDER = entity("knight_spider",
            EntityType.Builder.of(KnightSpider::new, MobCategory.MONSTER).sized(2.4f, 2.2f).eyeHeight(1.5f)
                    .clientTrackingRange(12));
    public static final EntityType<HellMoth> HELL_MOTH = entity("hell_moth",
            EntityType.Builder.of(HellMoth::new, MobCategory.MONSTER).sized(1.2f, 0.8f).eyeHeight(0.5f)
                    .clientTrackingRange(10));
    public static final EntityType<HellMothLarva> HELL_MOTH_LARVA = entity("hell_moth_larva",
            EntityType.Builder.of(HellMothLarva::new, MobCategory.CREATURE).sized(0.6f, 0.5f).eyeHeight(0.35f)
                    .clientTrackingRange(8));
    /**
     * The three bear types share JuraBear::new, so instances differ only by the EntityType they
     * are built with; their separate stats come from the Kind passed to JuraBear.attributes in
     * register().
     */
    public static final EntityType<JuraBear> GIANT_BEAR = entity("giant_bear",
            EntityType.Builder.of(JuraBear::new, MobCategory.MONSTER).sized(3.0f, 5.0f).eyeHeight(4.4f)
                    .clientTrackingRange(14));
    public static final EntityType<JuraBear> OGRE_BEAR = entity("ogre_bear",
            EntityType.Builder.of(JuraBear::new, MobCategory.MONSTER).sized(2.1f, 3.5f).eyeHeight(3.1f)
                    .clientTrackingRange(12));
    public static final EntityType<JuraBear> SWORD_GRIZZLY = entity("sword_grizzly",
            EntityType.Builder.of(JuraBear::new, MobCategory.MONSTER).sized(2.7f, 4.5f).eyeHeight(4.0f)
                    .clientTrackingRange(14));
    public static final EntityType<Unicorn> UNICORN = entity("unicorn",
            EntityType.Builder.of(Unicorn::new, MobCategory.CREATURE).sized(1.4f, 2.2f).eyeHeight(2.0f)
                    .clientTrackingRange(10));

    /**
     * Sounds are registered here in static order, before register() runs; each name is the id path
     * looked up in the mod's sound definitions.
     */
    public static final SoundEvent SPIDER_AMBIENT = sound("knight_spider.ambient");
    public static final SoundEvent SPIDER_HURT = sound("knight_spider.hurt");
    public static final SoundEvent SPIDER_DEATH = sound("knight_spider.death");
    public static final SoundEvent SPIDER_STRIKE = sound("knight_spider.strike");
    public static final SoundEvent SPIDER_STEP = sound("knight_spider.step");
    public static final SoundEvent MOTH_FLUTTER = sound("hell_moth.flutter");
    public static final SoundEvent MOTH_HURT = sound("hell_moth.hurt");
    public static final SoundEvent MOTH_DEATH = sound("hell_moth.death");
    public static final SoundEvent MOTH_DUST = sound("hell_moth.dust");
    public static final SoundEvent LARVA_AMBIENT = sound("hell_moth_larva.ambient");
    public static final SoundEvent LARVA_SPIT = sound("hell_moth_larva.spit");
    public static final SoundEvent LARVA_HURT = sound("hell_moth_larva.hurt");
    public static final SoundEvent BEAR_AMBIENT = sound("jura_bear.ambient");
    public static final SoundEvent BEAR_HURT = sound("jura_bear.hurt");
    public static final SoundEvent BEAR_DEATH = sound("jura_bear.death");
    public static final SoundEvent BEAR_ROAR = sound("jura_bear.roar");
    public static final SoundEvent BEAR_ATTACK = sound("jura_bear.attack");
    public static final SoundEvent UNICORN_AMBIENT = sound("unicorn.ambient");
    public static final SoundEvent UNICORN_HURT = sound("unicorn.hurt");
    public static final SoundEvent UNICORN_DEATH = sound("unicorn.death");
    public static final SoundEvent UNICORN_ANGRY = sound("unicorn.angry");

    /**
     * Raw and cooked pairs differ only in numbers: with vanilla's saturation of nutrition times
     * modifier times two, raw gives 3 and 1.8, cooked gives 8 and 12.8.
     */
    public static final Item RAW_SPIDER_LEG = food("raw_knight_spider_leg", 3, 0.3f);
    public static final Item COOKED_SPIDER_LEG = food("cooked_knight_spider_leg", 8, 0.8f);
    public static final Item CARAPACE = item("knight_spider_carapace", Item::new);
    public static final Item SPIDER_SILK = item("spider_silk", Item::new);
    public static final Item HELL_MOTH_SILK = item("hell_moth_silk", Item::new);
    public static final Item HELL_MOTH_SCALE = item("hell_moth_scale", Item::new);
    public static final Item RAW_BEAR_MEAT = food("raw_bear_meat", 3, 0.3f);
    public static final Item COOKED_BEAR_MEAT = food("cooked_bear_meat", 8, 0.8f);
    public static final Item BEAR_HIDE = item("bear_hide", Item::new);
    public static final Item BEAR_CLAW = item("bear_claw", Item::new);
    public static final Item SWORD_GRIZZLY_BLADE = item("sword_grizzly_blade", Item::new);
    public static final Item UNICORN_HORN = item("unicorn_horn", Item::new);
    public static final Item UNICORN_HIDE = item("unicorn_hide", Item::new);
    /** Magic stones, one per beast. */
    public static final Item GIANT_BEAR_STONE = item("giant_bear_magic_stone", Item::new);
    public static final Item OGRE_BEAR_STONE = item("ogre_bear_magic_stone", Item::new);
    public static final Item HELL_MOTH_STONE = item("hell_moth_magic_stone", Item::new);
    public static final Item UNICORN_STONE = item("unicorn_magic_stone", Item::new);
    public static final Item KNIGHT_SPIDER_STONE = item("knight_spider_magic_stone", Item::new);
    public static final Item SWORD_GRIZZLY_STONE = item("sword_grizzly_magic_stone", Item::new);
    /**
     * Each egg item is registered under the beast's name plus "_spawn_egg", so "unicorn" becomes
     * unicorn_spawn_egg.
     */
    public static final Item KNIGHT_SPIDER_EGG = egg("knight_spider", KNIGHT_SPIDER);
    public static final Item HELL_MOTH_EGG = egg("hell_moth", HELL_MOTH);
    public static final Item HELL_MOTH_LARVA_EGG = egg("hell_moth_larva", HELL_MOTH_LARVA);
    public static final Item GIANT_BEAR_EGG = egg("giant_bear", GIANT_BEAR);
    public static final Item OGRE_BEAR_EGG = egg("ogre_bear", OGRE_BEAR);
    public static final Item SWORD_GRIZZLY_EGG = egg("sword_grizzly", SWORD_GRIZZLY);
    public static final Item UNICORN_EGG = egg("unicorn", UNICORN);

    /**
     * The cast is needed because the entity registry is typed over EntityType<?>; it holds because
     * the registered value is the one just built from a builder of T.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Entity> EntityType<T> entity(String name, EntityType.Builder<T> builder) {
        // The same key is handed to builder.build and to the registry, so the built type and its
        // registry entry carry the same id.
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id(name));
        return (EntityType<T>) Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    /**
     * The properties get the item's key through setId before make runs, so any constructor passed
     * in sees an id already set; food and egg both route through here.
     */
    private static Item item(String name, Function<Item.Properties, Item> make) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key, make.apply(new Item.Properties().setId(key)));
    }

    /**
     * Nutrition is hunger points restored and saturation is the modifier, not the final saturation
     * value; the item has no other behaviour beyond being edible.
     */
    private static Item food(String name, int nutrition, float saturation) {
        return item(name, p -> new Item(p.food(new FoodProperties.Builder().nutrition(nutrition)
                .saturationModifier(saturation).build())));
    }

    /**
     * Mob is the bound because the spawn egg property is tied to the given type, which must be a
     * mob type.
     */
    private static Item egg(String name, EntityType<? extends Mob> type) {
        return item(name + "_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(type)));
    }

    /**
     * The registry id and the event's own location are the same id; a variable range event's
     * hearing distance follows its volume rather than a fixed range.
     */
    private static SoundEvent sound(String name) {
        return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name),
                SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
    }

    /**
     * For example, "unicorn" becomes the biome tag "spawns_unicorn" under PelvanorTempest.id.
     */
    private static TagKey<Biome> spawns(String name) {
        return TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_" + name));
    }

    public static void register() {
        // Touching JuraMoves here forces its static sound registrations to happen during this
        // registration pass rather than on first use later.
        JuraMoves.register();
        // Every entity type needs default attributes registered or the game cannot build its
        // living attributes; each of the seven types gets one entry.
        FabricDefaultAttributeRegistry.register(KNIGHT_SPIDER, KnightSpider.attributes());
        FabricDefaultAttributeRegistry.register(HELL_MOTH, HellMoth.attributes());
        FabricDefaultAttributeRegistry.register(HELL_MOTH_LARVA, HellMothLarva.attributes());
        FabricDefaultAttributeRegistry.register(GIANT_BEAR, JuraBear.attributes(JuraBear.Kind.GIANT));
        FabricDefaultAttributeRegistry.register(OGRE_BEAR, JuraBear.attributes(JuraBear.Kind.OGRE));
        FabricDefaultAttributeRegistry.register(SWORD_GRIZZLY, JuraBear.attributes(JuraBear.Kind.SWORD));
        FabricDefaultAttributeRegistry.register(UNICORN, Unicorn.attributes());

        // All seven types spawn on the ground at the heightmap surface that ignores leaves. The
        // knight spider uses the any-light monster rule, while the hell moth uses the ordinary
        // monster rule, which also requires darkness.
        SpawnPlacements.register(KNIGHT_SPIDER, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Monster::checkAnyLightMonsterSpawnRules);
        SpawnPlacements.register(HELL_MOTH, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Monster::checkMonsterSpawnRules);
        // The larva uses the generic mob rule instead of a monster rule, matching its CREATURE
        // category.
        SpawnPlacements.register(HELL_MOTH_LARVA, SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules);
        // Like the knight spider, the bears spawn at any light level.
        for (EntityType<JuraBear> bear : new EntityType[]{GIANT_BEAR, OGRE_BEAR, SWORD_GRIZZLY})
            SpawnPlacements.register(bear, SpawnPlacementTypes.ON_GROUND,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkAnyLightMonsterSpawnRules);
        // The unicorn uses the vanilla animal spawn rule.
        SpawnPlacements.register(UNICORN, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Animal::checkAnimalSpawnRules);

        // Arguments after the type are weight, minimum group and maximum group; a biome gets an
        // entry only if it is in that beast's spawns_ tag, so an empty tag means the beast never
        // spawns naturally. Weights are relative within one biome's list for that category: in a
        // biome tagged only for the giant bear (8) and the sword grizzly (2), the grizzly gets 2
        // of every 10 picks.
        BiomeModifications.addSpawn(BiomeSelectors.tag(spawns("knight_spider")), MobCategory.MONSTER, KNIGHT_SPIDER, 4, 1, 1);
        BiomeModifications.addSpawn(BiomeSelectors.tag(spawns("hell_moth")), MobCategory.MONSTER, HELL_MOTH, 14, 1, 3);
        // Larvae and unicorns go in the CREATURE list, so they compete with passive mobs for spawn
        // slots, not with the monsters above.
        BiomeModifications.addSpawn(BiomeSelectors.tag(spawns("hell_moth_larva")), MobCategory.CREATURE, HELL_MOTH_LARVA, 5, 1, 3);
        BiomeModifications.addSpawn(BiomeSelectors.tag(spawns("giant_bear")), MobCategory.MONSTER, GIANT_BEAR, 8, 1, 2);
        BiomeModifications.addSpawn(BiomeSelectors.tag(spawns("ogre_bear")), MobCategory.MONSTER, OGRE_BEAR, 4, 1, 1);
        BiomeModifications.addSpawn(BiomeSelectors.tag(spawns("sword_grizzly")), MobCategory.MONSTER, SWORD_GRIZZLY, 2, 1, 1);
        BiomeModifications.addSpawn(BiomeSelectors.tag(spawns("unicorn")), MobCategory.CREATURE, UNICORN, 4, 2, 4);

        // Removes vanilla spiders and cave spiders only from biomes whose key namespace is
        // "pelvanor_tempest". Biomes from other namespaces keep theirs.
        BiomeModifications.create(PelvanorTempest.id("no_vanilla_spiders"))
                .add(ModificationPhase.REMOVALS, ctx -> ctx.getBiomeKey().identifier().getNamespace().equals("pelvanor_tempest"), ctx -> {
                    ctx.getMobSpawnSettings().removeSpawnsOfEntityType(EntityTypes.SPIDER);
                    ctx.getMobSpawnSettings().removeSpawnsOfEntityType(EntityTypes.CAVE_SPIDER);
                });

        // The tab is looked up by key only; the listener appends the items to it in array order,
        // so this array sets their display order.
        ResourceKey<CreativeModeTab> items = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_items"));
        CreativeModeTabEvents.modifyOutputEvent(items).register(out -> {
            for (Item i : new Item[]{RAW_SPIDER_LEG, COOKED_SPIDER_LEG, CARAPACE, SPIDER_SILK, HELL_MOTH_SILK,
                    HELL_MOTH_SCALE, RAW_BEAR_MEAT, COOKED_BEAR_MEAT, BEAR_HIDE, BEAR_CLAW, SWORD_GRIZZLY_BLADE,
                    UNICORN_HORN, UNICORN_HIDE, GIANT_BEAR_STONE, OGRE_BEAR_STONE, HELL_MOTH_STONE, UNICORN_STONE,
                    KNIGHT_SPIDER_STONE, SWORD_GRIZZLY_STONE})
                out.accept(i);
        });
        // The second tab gets only the seven spawn eggs, listed in the same order as the entity
        // types.
        ResourceKey<CreativeModeTab> mobs = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_mobs"));
        CreativeModeTabEvents.modifyOutputEvent(mobs).register(out -> {
            for (Item i : new Item[]{KNIGHT_SPIDER_EGG, HELL_MOTH_EGG, HELL_MOTH_LARVA_EGG, GIANT_BEAR_EGG,
                    OGRE_BEAR_EGG, SWORD_GRIZZLY_EGG, UNICORN_EGG})
                out.accept(i);
        });
    }
}
