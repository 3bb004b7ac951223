/*
 * Registers four water creatures with their sounds, food, bucket and spawn egg items, and wires
 * them into spawning and creative tabs. Each static field creates its registry entry while the
 * class initializes, through the entity, item and sound helpers, which build a namespaced key from
 * a short name. Fields run top to bottom, so bucket and spawn egg items must stay below the entity
 * types they read. register() then adds default attributes, a placement predicate per type
 * (openWater, jellyWater or crabWater), biome spawn entries chosen by the four tags, and creative
 * tab contents.
 */
package com.pelvanor.tempest.entity.beast;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.function.Function;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.MobBucketItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;

public final class WaterCreatures {
    private WaterCreatures() {
    }

    /**
     * Only biomes in these tags get the spawn entries added in register(); what each tag holds
     * comes from data pack tag files, not from this class.
     */
    public static final TagKey<Biome> SPAWNS_SISS_CARP =
            TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_siss_carp"));
    public static final TagKey<Biome> SPAWNS_AZURE_SPRAT =
            TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_azure_sprat"));
    public static final TagKey<Biome> SPAWNS_LANTERN_JELLY =
            TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_lantern_jelly"));
    public static final TagKey<Biome> SPAWNS_MARSH_CRAB =
            TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_marsh_crab"));

    // --- Entity types ----------------------------------------------------

    public static final EntityType<SissCarp> SISS_CARP = entity("siss_carp",
            EntityType.Builder.of(SissCarp::new, MobCategory.WATER_AMBIENT)
                    .sized(0.5F, 0.35F).eyeHeight(0.2F).clientTrackingRange(4));

    /**
     * sized takes width and height in blocks, and clientTrackingRange counts chunks. All four
     * types, the crab included, use WATER_AMBIENT, so they share that category's spawn cap.
     */
    public static final EntityType<AzureSprat> AZURE_SPRAT = entity("azure_sprat",
            EntityType.Builder.of(AzureSprat::new, MobCategory.WATER_AMBIENT)
                    .sized(0.3F, 0.25F).eyeHeight(0.15F).clientTrackingRange(4));

    /**
     * The jelly is far taller than the fish (1.8 against 0.25 to 0.35) and is tracked two chunks
     * further, at 6.
     */
    public static final EntityType<LanternJelly> LANTERN_JELLY = entity("lantern_jelly",
            EntityType.Builder.of(LanternJelly::new, MobCategory.WATER_AMBIENT)
                    .sized(0.7F, 1.8F).eyeHeight(1.5F).clientTrackingRange(6));

    public static final EntityType<MarshCrab> MARSH_CRAB = entity("marsh_crab",
            EntityType.Builder.of(MarshCrab::new, MobCategory.WATER_AMBIENT)
                    .sized(0.4F, 0.25F).eyeHeight(0.2F).clientTrackingRange(4));

    // --- Sounds ----------------------------------------------------------

    public static final SoundEvent FISH_FLOP = sound("water_fish.flop");
    /**
     * Each sound's registry name and sound event location are the same id, built in sound().
     */
    public static final SoundEvent FISH_HURT = sound("water_fish.hurt");
    public static final SoundEvent FISH_DEATH = sound("water_fish.death");
    public static final SoundEvent JELLY_PULSE = sound("lantern_jelly.pulse");
    public static final SoundEvent JELLY_HURT = sound("lantern_jelly.hurt");
    public static final SoundEvent JELLY_DEATH = sound("lantern_jelly.death");
    public static final SoundEvent CRAB_AMBIENT = sound("marsh_crab.ambient");
    public static final SoundEvent CRAB_PINCH = sound("marsh_crab.pinch");
    public static final SoundEvent CRAB_HURT = sound("marsh_crab.hurt");
    public static final SoundEvent CRAB_DEATH = sound("marsh_crab.death");

    // --- Items -----------------------------------------------------------

    public static final Item RAW_SISS_CARP = item("raw_siss_carp",
            p -> new Item(p.food(food(2, 0.1F))));
    /**
     * In-game saturation is nutrition times modifier times two, so cooked carp gives 6 × 0.8 × 2 =
     * 9.6 and raw carp 2 × 0.1 × 2 = 0.4.
     */
    public static final Item COOKED_SISS_CARP = item("cooked_siss_carp",
            p -> new Item(p.food(food(6, 0.8F))));
    public static final Item RAW_AZURE_SPRAT = item("raw_azure_sprat",
            p -> new Item(p.food(food(2, 0.1F))));
    public static final Item COOKED_AZURE_SPRAT = item("cooked_azure_sprat",
            p -> new Item(p.food(food(5, 0.6F))));
    public static final Item RAW_MARSH_CRAB = item("raw_marsh_crab",
            p -> new Item(p.food(food(2, 0.1F))));
    public static final Item COOKED_MARSH_CRAB = item("cooked_marsh_crab",
            p -> new Item(p.food(food(6, 0.6F))));
    /**
     * A plain ingredient item; Item::new takes the prepared properties unchanged.
     */
    public static final Item MARSH_CRAB_SHELL = item("marsh_crab_shell", Item::new);
    public static final Item LANTERN_JELLY_ITEM = item("lantern_jelly",
            p -> new Item(p.food(food(1, 0.1F), Consumables.defaultFood()
                    .onConsume(new ApplyStatusEffectsConsumeEffect(
                            new MobEffectInstance(MobEffects.WATER_BREATHING, 200, 0))).build())));
    /**
     * Reads SISS_CARP while the class initializes, so moving this field above the entity type
     * would leave it null. The bucket holds one, starts with empty entity data, and releases a
     * carp into placed water.
     */
    public static final Item SISS_CARP_BUCKET = item("siss_carp_bucket",
            p -> new MobBucketItem(SISS_CARP, Fluids.WATER, SoundEvents.BUCKET_EMPTY_FISH,
                    p.stacksTo(1).component(DataComponents.BUCKET_ENTITY_DATA, CustomData.EMPTY)));
    public static final Item AZURE_SPRAT_BUCKET = item("azure_sprat_bucket",
            p -> new MobBucketItem(AZURE_SPRAT, Fluids.WATER, SoundEvents.BUCKET_EMPTY_FISH,
                    p.stacksTo(1).component(DataComponents.BUCKET_ENTITY_DATA, CustomData.EMPTY)));
    /**
     * Spawn eggs take their entity type through the properties, so each egg also has to be
     * declared below its type.
     */
    public static final Item SISS_CARP_SPAWN_EGG = item("siss_carp_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(SISS_CARP)));
    public static final Item AZURE_SPRAT_SPAWN_EGG = item("azure_sprat_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(AZURE_SPRAT)));
    public static final Item LANTERN_JELLY_SPAWN_EGG = item("lantern_jelly_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(LANTERN_JELLY)));
    public static final Item MARSH_CRAB_SPAWN_EGG = item("marsh_crab_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(MARSH_CRAB)));

    /**
     * Wraps nutrition and saturation modifier into a FoodProperties with no other settings.
     */
    private static FoodProperties food(int food, float sat) {
        return new FoodProperties.Builder().nutrition(food).saturationModifier(sat).build();
    }

    /**
     * The key is built once and used both for build(key) and for registration, so the type's own
     * id always matches its registry entry.
     */
    private static <T extends Entity> EntityType<T> entity(String name,
                                                           EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    /**
     * The factory receives properties that already carry the item's key, so each constructor sees
     * its id before the item is registered.
     */
    private static Item item(String name, Function<Item.Properties, Item> make) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key, make.apply(new Item.Properties().setId(key)));
    }

    /**
     * A variable range event has a hearing range that scales with playback volume instead of a
     * fixed distance.
     */
    private static SoundEvent sound(String name) {
        return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name),
                SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
    }

    // --- Spawn rules -----------------------------------------------------

    /**
     * Plain open-water fish. Spawners, spawn eggs, buckets and commands always
     * succeed; natural spawns need water here and above, no deeper than 24
     * blocks below sea level.
     */
    static boolean openWater(EntityType<? extends Mob> type, LevelAccessor level,
                             EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // Placement from spawners, spawn items, buckets and commands skips every terrain check.
        // The depth floor follows sea level: at sea level 63, Y 39 passes and Y 38 fails.
        if (EntitySpawnReason.isSpawner(reason) || reason == EntitySpawnReason.SPAWN_ITEM_USE
                || reason == EntitySpawnReason.BUCKET || reason == EntitySpawnReason.COMMAND) {
            return true;
        }
        // Water at the position and directly above it, not too deep.
        return level.getFluidState(pos).is(FluidTags.WATER)
                && level.getFluidState(pos.above()).is(FluidTags.WATER)
                && pos.getY() >= level.getSeaLevel() - 24;
    }

    /** Lantern jellies need open water with water around them in the three blocks above or below. */
    static boolean jellyWater(EntityType<? extends Mob> type, LevelAccessor level,
                              EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // Everything openWater requires still applies. A bucket release gets past openWater but is
        // not in the bypass list below, so it also needs the column check and the sky or chance
        // roll.
        if (!openWater(type, level, reason, pos, random)) {
            return false;
        }
        if (EntitySpawnReason.isSpawner(reason) || reason == EntitySpawnReason.SPAWN_ITEM_USE
                || reason == EntitySpawnReason.COMMAND) {
            return true;
        }
        // Fails only when, at the same distance, both the block above and the block below are not
        // water. For example, air two above with stone two below rejects the spawn, while water on
        // either side at every distance from 1 to 3 lets it continue.
        for (int i = 1; i <= 3; i++) {
            if (!level.getFluidState(pos.above(i)).is(FluidTags.WATER)
                    && !level.getFluidState(pos.below(i)).is(FluidTags.WATER)) {
                return false;
            }
        }
        // A darkened sky always allows a spawn; otherwise one chance in three.
        return level.getSkyDarken() > 4 || random.nextInt(3) == 0;
    }

    /** Marsh crabs keep close to the shore floor. */
    static boolean crabWater(EntityType<? extends Mob> type, LevelAccessor level,
                             EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // Unlike openWater, buckets are not exempt here, and no water is needed above the
        // position. At sea level 63 the lowest allowed Y is 51, and the block below must have a
        // sturdy top face.
        if (EntitySpawnReason.isSpawner(reason) || reason == EntitySpawnReason.SPAWN_ITEM_USE
                || reason == EntitySpawnReason.COMMAND) {
            return true;
        }
        // Water on a sturdy floor, no deeper than 12 blocks below sea level.
        return level.getFluidState(pos).is(FluidTags.WATER)
                && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                && pos.getY() >= level.getSeaLevel() - 12;
    }

    /**
     * Calling this loads the class first, so every static registry entry above exists before
     * attributes, placements and tabs refer to it.
     */
    public static void register() {
        // Each type's default attribute set comes from its own class's attributes() method.
        FabricDefaultAttributeRegistry.register(SISS_CARP, SissCarp.attributes());
        FabricDefaultAttributeRegistry.register(AZURE_SPRAT, AzureSprat.attributes());
        FabricDefaultAttributeRegistry.register(LANTERN_JELLY, LanternJelly.attributes());
        FabricDefaultAttributeRegistry.register(MARSH_CRAB, MarshCrab.attributes());

        // Fish and jelly spawn heights are found with MOTION_BLOCKING_NO_LEAVES, while the crab
        // uses OCEAN_FLOOR so that its spawns start from the seabed. The predicate given here
        // decides each natural spawn attempt.
        SpawnPlacements.register(SISS_CARP, SpawnPlacementTypes.IN_WATER,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, WaterCreatures::openWater);
        SpawnPlacements.register(AZURE_SPRAT, SpawnPlacementTypes.IN_WATER,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, WaterCreatures::openWater);
        SpawnPlacements.register(LANTERN_JELLY, SpawnPlacementTypes.IN_WATER,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, WaterCreatures::jellyWater);
        SpawnPlacements.register(MARSH_CRAB, SpawnPlacementTypes.IN_WATER,
                Heightmap.Types.OCEAN_FLOOR, WaterCreatures::crabWater);

        // The arguments are weight, minimum group and maximum group. Weight counts against the
        // other WATER_AMBIENT entries of the same biome, so in a biome listing only carp (15) and
        // jelly (3), a jelly is picked 3 times in 18.
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_SISS_CARP),
                MobCategory.WATER_AMBIENT, SISS_CARP, 15, 2, 5);
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_AZURE_SPRAT),
                MobCategory.WATER_AMBIENT, AZURE_SPRAT, 15, 4, 8);
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_LANTERN_JELLY),
                MobCategory.WATER_AMBIENT, LANTERN_JELLY, 3, 1, 3);
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_MARSH_CRAB),
                MobCategory.WATER_AMBIENT, MARSH_CRAB, 6, 1, 3);

        // The tab key names a tab defined elsewhere in the mod. The listener appends these items
        // after that tab's existing output, in array order.
        var items = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_items"));
        CreativeModeTabEvents.modifyOutputEvent(items).register(out -> {
            for (Item i : new Item[]{RAW_SISS_CARP, COOKED_SISS_CARP, RAW_AZURE_SPRAT, COOKED_AZURE_SPRAT,
                    RAW_MARSH_CRAB, COOKED_MARSH_CRAB, MARSH_CRAB_SHELL, LANTERN_JELLY_ITEM,
                    SISS_CARP_BUCKET, AZURE_SPRAT_BUCKET}) {
                out.accept(i);
            }
        });
        // Spawn eggs go to the separate mob tab, in the order they are accepted here.
        var mobs = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_mobs"));
        CreativeModeTabEvents.modifyOutputEvent(mobs).register(out -> {
            out.accept(SISS_CARP_SPAWN_EGG);
            out.accept(AZURE_SPRAT_SPAWN_EGG);
            out.accept(LANTERN_JELLY_SPAWN_EGG);
            out.accept(MARSH_CRAB_SPAWN_EGG);
        });
    }
}
