/*
 * Registers every dragon entity type, sound event, item and spawn egg with the game's built-in
 * registries as the static fields initialize, and `register()` then adds default attributes, wild
 * spawn rules, biome spawn entries and creative tab contents for them. Static fields initialize in
 * textual order, so any field that reads another must come after it. The per-element Archdragon
 * fields and the Archdragon eggs both read `ARCHDRAGONS`, and the other spawn eggs read their
 * entity type fields. Each registering helper builds its id with `PelvanorTempest.id` and returns
 * the registered object, so the public constants are the live registry entries.
 */
package com.pelvanor.tempest.entity.beast.dragon;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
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
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

/** Every dragon type: Wyvern, Lesser, Medium, Ground-Dwelling, 4 Archdragons, plus their items and sounds. */
public final class Dragons {
    /**
     * Holds only static registry constants and setup, so it is never instantiated.
     */
    private Dragons() {}

    // Biome spawn tags — extending a list is pure data, no code edit.
    public static final TagKey<Biome> SPAWNS_WYVERN       = TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_wyvern"));
    /**
     * Only the wyvern, lesser and medium dragons use these tags; each Archdragon's biome tag comes
     * from its element's `spawnTag()`, and `register()` gives the Ground-Dwelling Dragon no biome
     * spawn entry at all.
     */
    public static final TagKey<Biome> SPAWNS_LESSER_DRAGON = TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_lesser_dragon"));
    public static final TagKey<Biome> SPAWNS_MEDIUM_DRAGON = TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_medium_dragon"));

    /**
     * Sizes are hitbox width and height in blocks, and the client tracking range is in chunks,
     * growing with tier: 12, 16, 20, then 24 for Archdragons. `canSpawnFarFromPlayer` lets natural
     * spawning place the mob beyond its category's despawn distance from players.
     */
    public static final EntityType<Wyvern> WYVERN = entity("wyvern",
            EntityType.Builder.of(Wyvern::new, MobCategory.MONSTER).sized(2.6F, 2.4F).eyeHeight(2.1F).clientTrackingRange(12).updateInterval(2).canSpawnFarFromPlayer());
    public static final EntityType<LesserDragon> LESSER_DRAGON = entity("lesser_dragon",
            EntityType.Builder.of(LesserDragon::new, MobCategory.MONSTER).sized(5.0F, 4.5F).eyeHeight(4.2F).clientTrackingRange(16).updateInterval(2).canSpawnFarFromPlayer());
    public static final EntityType<MediumDragon> MEDIUM_DRAGON = entity("medium_dragon",
            EntityType.Builder.of(MediumDragon::new, MobCategory.MONSTER).sized(7.4F, 6.6F).eyeHeight(6.2F).clientTrackingRange(20).updateInterval(2).canSpawnFarFromPlayer());
    /** Ground-Dwelling Dragon: same Medium stat tier. */
    public static final EntityType<GroundDwellingDragon> GROUND_DWELLING_DRAGON = entity("ground_dwelling_dragon",
            EntityType.Builder.of(GroundDwellingDragon::new, MobCategory.MONSTER).sized(7.4F, 5.0F).eyeHeight(2.6F).clientTrackingRange(16).updateInterval(2));
    /** The four Archdragons, one per element; each shares {@link Archdragon} and spawns in its element's biome tag. */
    public static final Map<ArchElement, EntityType<Archdragon>> ARCHDRAGONS = archdragons();
    /**
     * These lookups read the finished map, so they must stay below `ARCHDRAGONS`; declared above
     * it they would see a null map during class initialization.
     */
    public static final EntityType<Archdragon> ARCHDRAGON_FIRE = ARCHDRAGONS.get(ArchElement.FIRE);
    public static final EntityType<Archdragon> ARCHDRAGON_ICE = ARCHDRAGONS.get(ArchElement.ICE);
    public static final EntityType<Archdragon> ARCHDRAGON_EARTH = ARCHDRAGONS.get(ArchElement.EARTH);
    public static final EntityType<Archdragon> ARCHDRAGON_WIND = ARCHDRAGONS.get(ArchElement.WIND);

    // ─── Sounds, grouped by creature.
    public static final SoundEvent WYVERN_SCREECH = sound("wyvern.screech");
    public static final SoundEvent WYVERN_HURT    = sound("wyvern.hurt");
    public static final SoundEvent WYVERN_DEATH   = sound("wyvern.death");
    public static final SoundEvent WYVERN_WINGS   = sound("wyvern.wings");
    public static final SoundEvent WYVERN_DIVE    = sound("wyvern.dive");
    public static final SoundEvent WYVERN_STRIKE  = sound("wyvern.strike");
    public static final SoundEvent WYVERN_BITE    = sound("wyvern.bite");
    public static final SoundEvent WYVERN_LAND    = sound("wyvern.land");
    public static final SoundEvent WYVERN_GLIDE   = sound("wyvern.glide");
    public static final SoundEvent WYVERN_TAKEOFF = sound("wyvern.takeoff");

    /**
     * The `DRAGON_*` sound constants resolve to the lesser_dragon ids, so the prefix alone does
     * not say which creature they belong to.
     */
    public static final SoundEvent DRAGON_GROWL   = sound("lesser_dragon.growl");
    public static final SoundEvent DRAGON_ROAR    = sound("lesser_dragon.roar");
    public static final SoundEvent DRAGON_HURT    = sound("lesser_dragon.hurt");
    public static final SoundEvent DRAGON_DEATH   = sound("lesser_dragon.death");
    public static final SoundEvent DRAGON_WINGS   = sound("lesser_dragon.wings");
    public static final SoundEvent DRAGON_LAND    = sound("lesser_dragon.land");
    public static final SoundEvent DRAGON_STEP    = sound("lesser_dragon.step");
    public static final SoundEvent DRAGON_BITE    = sound("lesser_dragon.bite");
    public static final SoundEvent DRAGON_STRIKE  = sound("lesser_dragon.strike");
    public static final SoundEvent DRAGON_TAIL    = sound("lesser_dragon.tail");
    public static final SoundEvent DRAGON_GLIDE   = sound("lesser_dragon.glide");
    public static final SoundEvent DRAGON_DIVE    = sound("lesser_dragon.dive");
    public static final SoundEvent DRAGON_TAKEOFF = sound("lesser_dragon.takeoff");

    public static final SoundEvent MEDIUM_GROWL   = sound("medium_dragon.growl");
    public static final SoundEvent MEDIUM_ROAR    = sound("medium_dragon.roar");
    public static final SoundEvent MEDIUM_HURT    = sound("medium_dragon.hurt");
    public static final SoundEvent MEDIUM_DEATH   = sound("medium_dragon.death");
    public static final SoundEvent MEDIUM_WINGS   = sound("medium_dragon.wings");
    public static final SoundEvent MEDIUM_GLIDE   = sound("medium_dragon.glide");
    public static final SoundEvent MEDIUM_DIVE    = sound("medium_dragon.dive");
    public static final SoundEvent MEDIUM_TAKEOFF = sound("medium_dragon.takeoff");
    public static final SoundEvent MEDIUM_LAND    = sound("medium_dragon.land");
    public static final SoundEvent MEDIUM_STEP    = sound("medium_dragon.step");
    public static final SoundEvent MEDIUM_BITE    = sound("medium_dragon.bite");
    public static final SoundEvent MEDIUM_STRIKE  = sound("medium_dragon.strike");
    public static final SoundEvent MEDIUM_TAIL    = sound("medium_dragon.tail");
    /**
     * `MEDIUM_SLAM` is also played by `EarthArchdragon`'s stomp, layered with `ARCH_LAND`.
     */
    public static final SoundEvent MEDIUM_SLAM    = sound("medium_dragon.slam");

    public static final SoundEvent ARCH_GROWL   = sound("archdragon.growl");
    public static final SoundEvent ARCH_ROAR    = sound("archdragon.roar");
    public static final SoundEvent ARCH_HURT    = sound("archdragon.hurt");
    public static final SoundEvent ARCH_DEATH   = sound("archdragon.death");
    public static final SoundEvent ARCH_WINGS   = sound("archdragon.wings");
    public static final SoundEvent ARCH_GLIDE   = sound("archdragon.glide");
    public static final SoundEvent ARCH_DIVE    = sound("archdragon.dive");
    public static final SoundEvent ARCH_TAKEOFF = sound("archdragon.takeoff");
    public static final SoundEvent ARCH_LAND    = sound("archdragon.land");
    public static final SoundEvent ARCH_STEP    = sound("archdragon.step");
    public static final SoundEvent ARCH_BITE    = sound("archdragon.bite");
    public static final SoundEvent ARCH_STRIKE  = sound("archdragon.strike");
    public static final SoundEvent ARCH_TAIL    = sound("archdragon.tail");
    public static final SoundEvent ARCH_BREATH  = sound("archdragon.breath");

    // ─── Items
    public static final Item WYVERN_HIDE        = item("wyvern_hide", Item::new);
    public static final Item WYVERN_SCALE       = item("wyvern_scale", Item::new);
    public static final Item WYVERN_CLAW        = item("wyvern_claw", Item::new);
    public static final Item WYVERN_FANG        = item("wyvern_fang", Item::new);
    public static final Item WYVERN_MAGIC_STONE = item("wyvern_magic_stone", Item::new);

    public static final Item LESSER_DRAGON_SCALE       = item("lesser_dragon_scale", Item::new);
    public static final Item LESSER_DRAGON_CLAW        = item("lesser_dragon_claw", Item::new);
    public static final Item LESSER_DRAGON_FANG        = item("lesser_dragon_fang", Item::new);
    public static final Item LESSER_DRAGON_MAGIC_STONE = item("lesser_dragon_magic_stone", Item::new);

    public static final Item MEDIUM_DRAGON_SCALE       = item("medium_dragon_scale", Item::new);
    public static final Item MEDIUM_DRAGON_CLAW        = item("medium_dragon_claw", Item::new);
    public static final Item MEDIUM_DRAGON_FANG        = item("medium_dragon_fang", Item::new);
    public static final Item MEDIUM_DRAGON_MAGIC_STONE = item("medium_dragon_magic_stone", Item::new);

    public static final Item ARCHDRAGON_SCALE       = item("archdragon_scale", Item::new);
    public static final Item ARCHDRAGON_CLAW        = item("archdragon_claw", Item::new);
    public static final Item ARCHDRAGON_HORN        = item("archdragon_horn", Item::new);
    public static final Item ARCHDRAGON_MAGIC_STONE = item("archdragon_magic_stone", Item::new);

    /**
     * The saturation modifier is scaled by nutrition and doubled when built. Raw meat gives 4 ×
     * 0.4 × 2 = 3.2 saturation, and the steak gives 10 × 0.9 × 2 = 18.
     */
    public static final Item RAW_DRAGON_MEAT = item("raw_dragon_meat",
            p -> new Item(p.food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.4F).build())));
    public static final Item DRAGON_STEAK = item("dragon_steak",
            p -> new Item(p.food(new FoodProperties.Builder().nutrition(10).saturationModifier(0.9F).build())));

    // ─── Spawn eggs
    public static final Item WYVERN_SPAWN_EGG        = item("wyvern_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(WYVERN)));
    /**
     * Each egg lambda runs right away inside `item()`, so the entity type field it passes to
     * `spawnEgg` must already be initialized above.
     */
    public static final Item LESSER_DRAGON_SPAWN_EGG = item("lesser_dragon_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(LESSER_DRAGON)));
    public static final Item MEDIUM_DRAGON_SPAWN_EGG = item("medium_dragon_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(MEDIUM_DRAGON)));
    public static final Item GROUND_DWELLING_DRAGON_SPAWN_EGG = item("ground_dwelling_dragon_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(GROUND_DWELLING_DRAGON)));
    /**
     * `archdragonEggs()` reads `ARCHDRAGONS` while building, which is why this field sits well
     * below that map.
     */
    public static final Map<ArchElement, Item> ARCHDRAGON_SPAWN_EGGS = archdragonEggs();

    /**
     * `builder.build` takes the same key that is used for registration, so the built type and its
     * registry entry share one id. The registered type is returned, so the caller's field holds
     * exactly what the registry holds.
     */
    private static <T extends Entity> EntityType<T> entity(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    /** Builds one Archdragon type per {@link ArchElement}, sized from the element. */
    private static Map<ArchElement, EntityType<Archdragon>> archdragons() {
        // An `EnumMap` iterates in enum declaration order, so that order fixes the registration
        // order here, the order of attribute and spawn setup in `register()`, and the order of the
        // eggs in the mobs tab.
        Map<ArchElement, EntityType<Archdragon>> m = new EnumMap<>(ArchElement.class);
        for (ArchElement el : ArchElement.values()) {
            // The factory lambda captures `el`, so each of the four types constructs its own
            // element's subclass through `el.create`. Width, height and eye height come from the
            // element, while fire immunity and tracking range are the same for all four.
            m.put(el, entity(el.typeName(), EntityType.Builder.<Archdragon>of((t, l) -> el.create(t, l), MobCategory.MONSTER)
                    .sized(el.width, el.height).eyeHeight(el.eyeHeight).clientTrackingRange(24).updateInterval(2)
                    .fireImmune().canSpawnFarFromPlayer()));
        }
        // Callers get a read-only view, and since every element is put in, `get` never returns
        // null for an `ArchElement`.
        return Collections.unmodifiableMap(m);
    }

    private static Map<ArchElement, Item> archdragonEggs() {
        Map<ArchElement, Item> m = new EnumMap<>(ArchElement.class);
        for (ArchElement el : ArchElement.values()) {
            // Egg ids append `_spawn_egg` to the element's type name. The lambda is applied
            // immediately, so `ARCHDRAGONS` must already hold that element's type.
            m.put(el, item(el.typeName() + "_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(ARCHDRAGONS.get(el)))));
        }
        return Collections.unmodifiableMap(m);
    }

    private static Item item(String name, Function<Item.Properties, Item> make) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        // The properties carry the item's key before the factory runs, so the item being
        // constructed already has its own id.
        return Registry.register(BuiltInRegistries.ITEM, key, make.apply(new Item.Properties().setId(key)));
    }

    private static SoundEvent sound(String name) {
        // The same id serves as the registry key and the event location. A variable-range event's
        // hearing range grows with volume above 1, at 16 blocks per unit, so a volume 8 slam
        // carries 128 blocks.
        return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name),
                SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
    }

    /**
     * Default attributes must be registered for each type before any entity of that type is
     * created, so this runs during mod setup. The event listeners it adds would be added again on
     * a second call.
     */
    public static void register() {
        FabricDefaultAttributeRegistry.register(WYVERN, Wyvern.attributes());
        WyvernMounts.register();
        FabricDefaultAttributeRegistry.register(LESSER_DRAGON, LesserDragon.attributes());
        FabricDefaultAttributeRegistry.register(MEDIUM_DRAGON, MediumDragon.attributes());
        // The Ground-Dwelling Dragon reuses the Medium attribute set, matching its stat tier,
        // though its hitbox is shorter and its eye lower.
        FabricDefaultAttributeRegistry.register(GROUND_DWELLING_DRAGON, MediumDragon.attributes());
        // All four elements share one attribute set and differ only in the size and behavior given
        // by their element.
        for (EntityType<Archdragon> arch : ARCHDRAGONS.values()) {
            FabricDefaultAttributeRegistry.register(arch, Archdragon.attributes());
        }

        // Wild spawns: a random roll gates the shared WildDragon check; the bigger the dragon, the rarer the roll.
        SpawnPlacements.register(WYVERN, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> random.nextInt(3) == 0
                        && WildDragon.canSpawn(type, level, reason, pos, random, 2, 64));
        // Because `&&` short-circuits, `WildDragon.canSpawn` runs only when the roll hits. The
        // roll is 1 in 3 for a wyvern, 1 in 8 for a lesser dragon, 1 in 16 for a medium dragon and
        // 1 in 40 for each Archdragon, so bigger dragons attempt their check less often.
        SpawnPlacements.register(LESSER_DRAGON, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> random.nextInt(8) == 0
                        && WildDragon.canSpawn(type, level, reason, pos, random, 1, 128));
        // The arguments after the type are weight, minimum group and maximum group. A wyvern entry
        // has weight 6 and spawns in groups of 1 to 2, while a lesser dragon has weight 2 and
        // spawns alone, and each weight competes with the biome's other monster entries.
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_WYVERN), MobCategory.MONSTER, WYVERN, 6, 1, 2);
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_LESSER_DRAGON), MobCategory.MONSTER, LESSER_DRAGON, 2, 1, 1);
        // The medium dragon gets the same placement rule shape with a 1-in-16 roll.
        SpawnPlacements.register(MEDIUM_DRAGON, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> random.nextInt(16) == 0
                        && WildDragon.canSpawn(type, level, reason, pos, random, 1, 192));
        // Archdragons are the rarest wilds, each in its element's biome tag.
        for (EntityType<Archdragon> arch : ARCHDRAGONS.values()) {
            // Each Archdragon type gets its own copy of one predicate, so all four share the same
            // odds and arguments.
            SpawnPlacements.register(arch, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (type, level, reason, pos, random) -> random.nextInt(40) == 0
                            && WildDragon.canSpawn(type, level, reason, pos, random, 1, 256));
        }
        // Medium dragons and every Archdragon get weight 1 and always spawn alone.
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_MEDIUM_DRAGON), MobCategory.MONSTER, MEDIUM_DRAGON, 1, 1, 1);
        for (Map.Entry<ArchElement, EntityType<Archdragon>> arch : ARCHDRAGONS.entrySet()) {
            // The biome selector comes from the element, so each Archdragon appears only in biomes
            // carrying its own element's tag.
            BiomeModifications.addSpawn(BiomeSelectors.tag(arch.getKey().spawnTag()), MobCategory.MONSTER,
                    arch.getValue(), 1, 1, 1);
        }

        ResourceKey<CreativeModeTab> items = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_items"));
        // The listener appends entries to the tab in array order each time the tab's contents are
        // built, so reordering the array reorders the tab.
        CreativeModeTabEvents.modifyOutputEvent(items).register(out -> {
            for (Item i : new Item[] {
                    WYVERN_HIDE, WYVERN_SCALE, WYVERN_CLAW, WYVERN_FANG, WYVERN_MAGIC_STONE,
                    LESSER_DRAGON_SCALE, LESSER_DRAGON_CLAW, LESSER_DRAGON_FANG, LESSER_DRAGON_MAGIC_STONE,
                    MEDIUM_DRAGON_SCALE, MEDIUM_DRAGON_CLAW, MEDIUM_DRAGON_FANG, MEDIUM_DRAGON_MAGIC_STONE,
                    ARCHDRAGON_SCALE, ARCHDRAGON_CLAW, ARCHDRAGON_HORN, ARCHDRAGON_MAGIC_STONE,
                    RAW_DRAGON_MEAT, DRAGON_STEAK }) {
                out.accept(i);
            }
        });
        ResourceKey<CreativeModeTab> mobs = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_mobs"));
        CreativeModeTabEvents.modifyOutputEvent(mobs).register(out -> {
            out.accept(WYVERN_SPAWN_EGG);
            out.accept(LESSER_DRAGON_SPAWN_EGG);
            out.accept(MEDIUM_DRAGON_SPAWN_EGG);
            out.accept(GROUND_DWELLING_DRAGON_SPAWN_EGG);
            // The four fixed eggs come first, and the Archdragon eggs follow in enum order because
            // the `EnumMap` iterates that way.
            for (Item egg : ARCHDRAGON_SPAWN_EGGS.values()) {
                out.accept(egg);
            }
        });
    }
}
