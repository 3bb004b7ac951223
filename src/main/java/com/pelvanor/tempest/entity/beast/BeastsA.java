/*
 * Registers three land beasts, the direwolf, horn rabbit and blade tiger, along with their biome
 * and food tags, drop and food items, spawn eggs and sounds. Entity types, items and sounds are
 * static fields registered as the class initializes, and field initializers run top to bottom, so
 * entity types exist before the spawn eggs that point at them. register() then wires the runtime
 * side: default attributes, ground spawn placements, tag-driven biome spawns, removal of vanilla
 * wolf and rabbit spawns from this mod's own biomes, and creative-tab entries. Only the blade
 * tiger uses a custom placement check, tigerSpawn.
 */
package com.pelvanor.tempest.entity.beast;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.function.Function;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.biome.v1.ModificationPhase;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** Registration for the direwolf, horn rabbit and blade tiger: biome and food tags, entity types,
 *  sounds, items, spawn rules and creative-tab entries. */
public final class BeastsA {
    private BeastsA() {}

    // ----- spawn gating -----

    public static final TagKey<Biome> SPAWNS_DIREWOLF = TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_direwolf"));
    public static final TagKey<Biome> SPAWNS_HORN_RABBIT = TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_horn_rabbit"));
    public static final TagKey<Biome> SPAWNS_BLADE_TIGER = TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_blade_tiger"));
    /**
     * Item tags naming each beast's food; only the keys are created here, and their contents come
     * from data pack tag files.
     */
    public static final TagKey<Item> DIREWOLF_FOOD = TagKey.create(Registries.ITEM, PelvanorTempest.id("direwolf_food"));
    public static final TagKey<Item> HORN_RABBIT_FOOD = TagKey.create(Registries.ITEM, PelvanorTempest.id("horn_rabbit_food"));

    // ----- entity types -----

    public static final EntityType<Direwolf> DIREWOLF = entity("direwolf",
            EntityType.Builder.of(Direwolf::new, MobCategory.CREATURE)
                    .sized(1.0f, 1.4f).eyeHeight(1.25f).clientTrackingRange(10));
    /**
     * Hitbox 0.45 wide by 0.35 tall with eyes at 0.28; clientTrackingRange is counted in chunks,
     * so the rabbit is tracked to 8 chunks against the direwolf's 10 and the tiger's 12.
     */
    public static final EntityType<HornRabbit> HORN_RABBIT = entity("horn_rabbit",
            EntityType.Builder.of(HornRabbit::new, MobCategory.CREATURE)
                    .sized(0.45f, 0.35f).eyeHeight(0.28f).clientTrackingRange(8));
    /**
     * MONSTER category, unlike the other two, so tigers count against the hostile mob cap, and
     * their biome entry in register() must use the same category.
     */
    public static final EntityType<BladeTiger> BLADE_TIGER = entity("blade_tiger",
            EntityType.Builder.of(BladeTiger::new, MobCategory.MONSTER)
                    .sized(1.5f, 1.75f).eyeHeight(1.5f).clientTrackingRange(12));

    // ----- items -----

    public static final Item RAW_DIREWOLF = item("raw_direwolf", p -> new Item(p.food(food(2, 0.3f))));
    public static final Item COOKED_DIREWOLF = item("cooked_direwolf", p -> new Item(p.food(food(6, 0.8f))));
    public static final Item DIREWOLF_PELT = item("direwolf_pelt", Item::new);
    public static final Item DIREWOLF_FANG = item("direwolf_fang", Item::new);

    public static final Item RAW_HORN_RABBIT = item("raw_horn_rabbit", p -> new Item(p.food(food(3, 0.3f))));
    public static final Item COOKED_HORN_RABBIT = item("cooked_horn_rabbit", p -> new Item(p.food(food(5, 0.6f))));
    public static final Item HORN_RABBIT_PELT = item("horn_rabbit_pelt", Item::new);
    public static final Item HORN_RABBIT_HORN = item("horn_rabbit_horn", Item::new);

    public static final Item BLADE_TIGER_HIDE = item("blade_tiger_hide", Item::new);
    public static final Item BLADE_TIGER_FANG = item("blade_tiger_fang", Item::new);
    public static final Item BLADE_TIGER_CLAW = item("blade_tiger_claw", Item::new);
    /**
     * UNCOMMON only changes how the item's name is coloured; the tail blade and the tiger stone
     * are the only items here that set it.
     */
    public static final Item BLADE_TIGER_TAIL_BLADE = item("blade_tiger_tail_blade", p -> new Item(p.rarity(Rarity.UNCOMMON)));

    public static final Item HORN_RABBIT_MAGIC_STONE = item("horn_rabbit_magic_stone", Item::new);
    public static final Item DIREWOLF_MAGIC_STONE = item("direwolf_magic_stone", Item::new);
    public static final Item BLADE_TIGER_MAGIC_STONE = item("blade_tiger_magic_stone", p -> new Item(p.rarity(Rarity.UNCOMMON)));

    /**
     * The egg reads DIREWOLF while this field initializes, so entity type fields must stay
     * declared above the eggs, or the egg would be built from null.
     */
    public static final Item DIREWOLF_SPAWN_EGG = item("direwolf_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(DIREWOLF)));
    public static final Item HORN_RABBIT_SPAWN_EGG = item("horn_rabbit_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(HORN_RABBIT)));
    public static final Item BLADE_TIGER_SPAWN_EGG = item("blade_tiger_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(BLADE_TIGER)));

    // ----- registration -----

    private static FoodProperties food(int nutrition, float saturation) {
        return new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturation).build();
    }

    /**
     * The type is built with its own registry key, so the type and its registry entry share one
     * id.
     */
    private static <T extends Entity> EntityType<T> entity(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    /**
     * A variable-range event, so how far the sound carries scales with the volume it is played at.
     */
    private static SoundEvent sound(String name) {
        return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name),
                SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
    }

    /**
     * Properties carry the item id before the factory runs, so each lambda in the item fields
     * builds its item with its key already set.
     */
    private static Item item(String name, Function<Item.Properties, Item> make) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key, make.apply(new Item.Properties().setId(key)));
    }

    /**
     * Declared after the helper methods, but static initializers still run in textual order, so
     * these register after every entity type and item above.
     */
    public static final SoundEvent DIREWOLF_AMBIENT = sound("direwolf.ambient");
    public static final SoundEvent DIREWOLF_BITE = sound("direwolf.bite");
    public static final SoundEvent DIREWOLF_HURT = sound("direwolf.hurt");
    public static final SoundEvent DIREWOLF_DEATH = sound("direwolf.death");
    public static final SoundEvent DIREWOLF_HOWL = sound("direwolf.howl");
    public static final SoundEvent RABBIT_AMBIENT = sound("horn_rabbit.ambient");
    public static final SoundEvent RABBIT_HURT = sound("horn_rabbit.hurt");
    public static final SoundEvent RABBIT_DEATH = sound("horn_rabbit.death");
    public static final SoundEvent RABBIT_THUMP = sound("horn_rabbit.thump");
    public static final SoundEvent RABBIT_GORE = sound("horn_rabbit.gore");
    public static final SoundEvent TIGER_AMBIENT = sound("blade_tiger.ambient");
    public static final SoundEvent TIGER_ATTACK = sound("blade_tiger.attack");
    public static final SoundEvent TIGER_SCYTHE = sound("blade_tiger.scythe");
    public static final SoundEvent TIGER_ROAR = sound("blade_tiger.roar");
    public static final SoundEvent TIGER_HURT = sound("blade_tiger.hurt");
    public static final SoundEvent TIGER_DEATH = sound("blade_tiger.death");

    /**
     * Placement check for blade tigers: the vanilla any-light monster rule must pass first, then
     * spawners, spawn eggs and commands always succeed, while every other reason faces the
     * one-in-three roll and the proximity test.
     */
    static boolean tigerSpawn(EntityType<? extends Monster> type, ServerLevelAccessor level, EntitySpawnReason reason,
                              BlockPos pos, RandomSource random) {
        if (!Monster.checkAnyLightMonsterSpawnRules(type, level, reason, pos, random)) return false;
        if (EntitySpawnReason.isSpawner(reason) || reason == EntitySpawnReason.SPAWN_ITEM_USE
                || reason == EntitySpawnReason.COMMAND) return true;
        if (random.nextInt(3) != 0) return false; // natural spawns: one attempt in three, and never near another tiger
        // new AABB(pos) is the single block at pos; inflating it by 64, 32, 64 gives a box 129
        // wide, 65 tall and 129 deep, and one existing BladeTiger anywhere inside blocks the
        // spawn.
        return level.getEntitiesOfClass(BladeTiger.class, new AABB(pos).inflate(64, 32, 64)).isEmpty();
    }

    /** Attributes, spawn placements, biome spawns and creative-tab entries. */
    public static void register() {
        // Each living type needs default attributes registered here before any instance can be
        // created.
        FabricDefaultAttributeRegistry.register(DIREWOLF, Direwolf.attributes());
        FabricDefaultAttributeRegistry.register(HORN_RABBIT, HornRabbit.attributes());
        FabricDefaultAttributeRegistry.register(BLADE_TIGER, BladeTiger.attributes());

        // Direwolf and rabbit reuse the vanilla animal rule, which wants a suitable block below
        // and enough light; the tiger gets tigerSpawn instead.
        SpawnPlacements.register(DIREWOLF, SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Animal::checkAnimalSpawnRules);
        SpawnPlacements.register(HORN_RABBIT, SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Animal::checkAnimalSpawnRules);
        SpawnPlacements.register(BLADE_TIGER, SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BeastsA::tigerSpawn);

        // Arguments are weight, then minimum and maximum group size: direwolves come in packs of 3
        // to 6 at weight 5, and rabbits in groups of 2 to 4 at weight 14.
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_DIREWOLF), MobCategory.CREATURE, DIREWOLF, 5, 3, 6);
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_HORN_RABBIT), MobCategory.CREATURE, HORN_RABBIT, 14, 2, 4);
        // Weight 5 with a group of exactly 1, and tigerSpawn still thins natural attempts to one
        // in three.
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_BLADE_TIGER), MobCategory.MONSTER, BLADE_TIGER, 5, 1, 1);

        // biomes in this mod's namespace get the vanilla wolf and rabbit spawns stripped
        BiomeModifications.create(PelvanorTempest.id("no_vanilla_wolves_rabbits"))
                .add(ModificationPhase.REMOVALS,
                        ctx -> ctx.getBiomeKey().identifier().getNamespace().equals("pelvanor_tempest"),
                        ctx -> {
                            // Runs in the REMOVALS phase on biomes whose namespace equals the
                            // literal "pelvanor_tempest"; biomes from other namespaces keep their
                            // vanilla wolves and rabbits.
                            ctx.getMobSpawnSettings().removeSpawnsOfEntityType(EntityTypes.WOLF);
                            ctx.getMobSpawnSettings().removeSpawnsOfEntityType(EntityTypes.RABBIT);
                        });

        // creative-tab population
        ResourceKey<CreativeModeTab> items = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_items"));
        // Appends to the existing items tab in array order, so the tab lists each beast's drops
        // grouped together, direwolf first, then horn rabbit, then tiger.
        CreativeModeTabEvents.modifyOutputEvent(items).register(out -> {
            for (Item i : new Item[]{RAW_DIREWOLF, COOKED_DIREWOLF, DIREWOLF_PELT, DIREWOLF_FANG, DIREWOLF_MAGIC_STONE,
                    RAW_HORN_RABBIT, COOKED_HORN_RABBIT, HORN_RABBIT_PELT, HORN_RABBIT_HORN, HORN_RABBIT_MAGIC_STONE,
                    BLADE_TIGER_HIDE, BLADE_TIGER_FANG, BLADE_TIGER_CLAW, BLADE_TIGER_TAIL_BLADE, BLADE_TIGER_MAGIC_STONE})
                out.accept(i);
        });
        // Spawn eggs go to a separate mobs tab rather than the items tab.
        ResourceKey<CreativeModeTab> mobs = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_mobs"));
        CreativeModeTabEvents.modifyOutputEvent(mobs).register(out -> {
            out.accept(DIREWOLF_SPAWN_EGG);
            out.accept(HORN_RABBIT_SPAWN_EGG);
            out.accept(BLADE_TIGER_SPAWN_EGG);
        });
    }
}
