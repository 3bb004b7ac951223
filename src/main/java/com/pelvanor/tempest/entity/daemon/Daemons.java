/*
 * Registers the daemon content: three monster entity types, their sound events, material items and
 * spawn eggs, each created and registered as a static field when the class loads, in declaration
 * order. register() then adds what needs those types to exist already: default attributes, ground
 * spawn checks, biome spawn entries, a death listener that lets Greater Daemons feed, and
 * creative-tab entries. Calling register() is also what first loads the class, so both halves run
 * together. The tags here are only keys; this code sets none of their members.
 */
package com.pelvanor.tempest.entity.daemon;

import com.pelvanor.tempest.PelvanorTempest;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * The daemon entities with their tags, sounds, items and spawn rules. All runtime setup happens in
 * {@link #register()}.
 */
public final class Daemons {
    /**
     * Holds only static members and is never instantiated.
     */
    private Daemons() {
    }

    // Tags.
    /** Entity-type tag for all daemons. */
    public static final TagKey<EntityType<?>> DAEMONS =
            TagKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id("daemons"));
    /** Entity-type tag for the daemons' banes. */
    public static final TagKey<EntityType<?>> BANES =
            TagKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id("daemon_banes"));
    /** Entity-type tag for angels. */
    public static final TagKey<EntityType<?>> ANGELS =
            TagKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id("angels"));

    /** Biome tags, one per daemon tier, that decide where each tier spawns. (The tags above are entity
     * TYPES; these are BIOMES.) */
    public static final TagKey<net.minecraft.world.level.biome.Biome> SPAWNS_LESSER =
            TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_lesser_daemon"));
    /**
     * Biome set for the greater tier, read by its biome spawn entry in register().
     */
    public static final TagKey<net.minecraft.world.level.biome.Biome> SPAWNS_GREATER =
            TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_greater_daemon"));
    public static final TagKey<net.minecraft.world.level.biome.Biome> SPAWNS_ARCH =
            TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_archdaemon"));

    /**
     * Each type is built with its key and registered at once; sized() takes width then height in
     * blocks, so the lesser daemon has the tallest box at 4.2, with eyes at 3.7.
     */
    public static final EntityType<LesserDaemon> LESSER_DAEMON = entity("lesser_daemon",
            EntityType.Builder.of(LesserDaemon::new, MobCategory.MONSTER)
                    .sized(1.9F, 4.2F).eyeHeight(3.7F).clientTrackingRange(12));
    public static final EntityType<GreaterDaemon> GREATER_DAEMON = entity("greater_daemon",
            EntityType.Builder.of(GreaterDaemon::new, MobCategory.MONSTER)
                    .sized(1.8F, 3.2F).eyeHeight(2.85F).clientTrackingRange(12));
    public static final EntityType<Archdaemon> ARCHDAEMON = entity("archdaemon",
            EntityType.Builder.of(Archdaemon::new, MobCategory.MONSTER)
                    .sized(0.7F, 1.95F).eyeHeight(1.75F).clientTrackingRange(12));
    public static final SoundEvent LESSER_AMBIENT = sound("lesser_daemon.ambient");
    public static final SoundEvent LESSER_HURT = sound("lesser_daemon.hurt");
    public static final SoundEvent LESSER_DEATH = sound("lesser_daemon.death");
    public static final SoundEvent LESSER_POSSESS = sound("lesser_daemon.possess");
    public static final SoundEvent LESSER_EMERGE = sound("lesser_daemon.emerge");
    public static final SoundEvent GREATER_AMBIENT = sound("greater_daemon.ambient");
    public static final SoundEvent GREATER_HURT = sound("greater_daemon.hurt");
    public static final SoundEvent GREATER_DEATH = sound("greater_daemon.death");
    public static final SoundEvent GREATER_FEED = sound("greater_daemon.feed");
    /** Greater Daemon's fire lance. */
    public static final SoundEvent FIRE_LANCE = sound("greater_daemon.lance");

    // Archdaemon sounds.
    public static final SoundEvent ARCH_AMBIENT = sound("archdaemon.ambient");
    public static final SoundEvent ARCH_HURT = sound("archdaemon.hurt");
    public static final SoundEvent ARCH_DEATH = sound("archdaemon.death");
    public static final SoundEvent NUCLEAR_CHARGE = sound("archdaemon.nuclear_charge");
    /** Shared daemon sounds: lash and shard-forge. */
    public static final SoundEvent LASH = sound("daemon.lash");
    public static final SoundEvent FORGE = sound("daemon.forge");

    /**
     * Plain materials with default properties; a new material also needs adding to the array in
     * register() to appear in the items tab.
     */
    public static final Item DAEMON_HORN = item("daemon_horn", Item::new);
    public static final Item DAEMON_CLAW = item("daemon_claw", Item::new);
    public static final Item GREATER_DAEMON_HORN = item("greater_daemon_horn", Item::new);
    public static final Item DAEMON_SCALE = item("daemon_scale", Item::new);
    public static final Item ARCHDAEMON_HORN = item("archdaemon_horn", Item::new);
    public static final Item LINEAGE_ESSENCE = item("lineage_essence", Item::new);

    public static final Item LESSER_DAEMON_MAGIC_STONE = item("lesser_daemon_magic_stone", Item::new);
    public static final Item GREATER_DAEMON_MAGIC_STONE = item("greater_daemon_magic_stone", Item::new);
    public static final Item ARCHDAEMON_MAGIC_STONE = item("archdaemon_magic_stone", Item::new);

    /**
     * Spawn eggs read the entity type fields, which are already registered only because they are
     * declared above; moved above them, these would pass null to spawnEgg().
     */
    public static final Item LESSER_DAEMON_SPAWN_EGG = item("lesser_daemon_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(LESSER_DAEMON)));
    public static final Item GREATER_DAEMON_SPAWN_EGG = item("greater_daemon_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(GREATER_DAEMON)));
    public static final Item ARCHDAEMON_SPAWN_EGG = item("archdaemon_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(ARCHDAEMON)));

    /**
     * Creates the key first because build() needs it to name the type, then registers the built
     * type under that same key and returns it, so the field holds the registered instance.
     */
    private static <T extends net.minecraft.world.entity.Entity> EntityType<T> entity(
            String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    /**
     * The id is set on the properties before the factory runs, so the item's constructor sees its
     * key; the factory form lets spawn eggs add their own settings through spawnEgg().
     */
    private static Item item(String name, java.util.function.Function<Item.Properties, Item> make) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key, make.apply(new Item.Properties().setId(key)));
    }

    /**
     * Registry id and sound id share one name, e.g. lesser_daemon.ambient; a variable-range
     * event's hearing range follows the volume it is played at.
     */
    private static SoundEvent sound(String name) {
        return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name),
                SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
    }

    public static void register() {
        // Default attributes come from each class's attributes() builder; living entities need
        // them registered before they can spawn.
        FabricDefaultAttributeRegistry.register(LESSER_DAEMON, LesserDaemon.attributes());
        FabricDefaultAttributeRegistry.register(GREATER_DAEMON, GreaterDaemon.attributes());
        FabricDefaultAttributeRegistry.register(ARCHDAEMON, Archdaemon.attributes());

        // Ground spawns use the monster rules plus a cap on how many of the same kind are already
        // nearby; archdaemons additionally pass a 1-in-4 roll.
        SpawnPlacements.register(LESSER_DAEMON, SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> Monster.checkMonsterSpawnRules(type, level, reason, pos, random)
                        && level.getEntitiesOfClass(LesserDaemon.class, new AABB(pos).inflate(32.0)).size() < 6);
        // Like the lesser check above it (fewer than 6 lesser daemons in the box grown 32 each
        // way, a 65-block cube), but allows only 2 Greater Daemons within 48: with 3 already
        // present the spawn fails.
        SpawnPlacements.register(GREATER_DAEMON, SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> Monster.checkMonsterSpawnRules(type, level, reason, pos, random)
                        && level.getEntitiesOfClass(GreaterDaemon.class, new AABB(pos).inflate(48.0)).size() < 3);
        // The 1-in-4 roll comes first, so three times in four the monster rules and the wide
        // 96-block search are skipped; any Archdaemon already in that box blocks the spawn.
        SpawnPlacements.register(ARCHDAEMON, SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> random.nextInt(4) == 0
                        && Monster.checkMonsterSpawnRules(type, level, reason, pos, random)
                        && level.getEntitiesOfClass(Archdaemon.class, new AABB(pos).inflate(96.0)).isEmpty());
        // Biome spawns per tier; the weight sets how rare each tier is.
        net.fabricmc.fabric.api.biome.v1.BiomeModifications.addSpawn(
                net.fabricmc.fabric.api.biome.v1.BiomeSelectors.tag(SPAWNS_LESSER),
                MobCategory.MONSTER, LESSER_DAEMON, 40, 2, 4);
        // addSpawn takes weight, then minimum and maximum group size: greaters weigh 12 against 40
        // for lessers and come in groups of 1 or 2.
        net.fabricmc.fabric.api.biome.v1.BiomeModifications.addSpawn(
                net.fabricmc.fabric.api.biome.v1.BiomeSelectors.tag(SPAWNS_GREATER),
                MobCategory.MONSTER, GREATER_DAEMON, 12, 1, 2);
        // Weight 3 and a group of exactly one make archdaemons the rarest tier; weights only
        // compare against the other monster entries of the same biome.
        net.fabricmc.fabric.api.biome.v1.BiomeModifications.addSpawn(
                net.fabricmc.fabric.api.biome.v1.BiomeSelectors.tag(SPAWNS_ARCH),
                MobCategory.MONSTER, ARCHDAEMON, 3, 1, 1);

        // Every server-side living death is passed to GreaterDaemon.onDeathNear, which decides
        // whether a nearby Greater Daemon feeds on it.
        net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.AFTER_DEATH.register(
                (dead, source) -> GreaterDaemon.onDeathNear(dead, source));

        // Materials into the items tab.
        net.minecraft.resources.ResourceKey<net.minecraft.world.item.CreativeModeTab> items =
                net.minecraft.resources.ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                        PelvanorTempest.id("pelvanor_items"));
        // Appends the nine materials, in array order, each time the tab's contents are built.
        CreativeModeTabEvents.modifyOutputEvent(items).register(out -> {
            for (Item i : new Item[]{DAEMON_HORN, DAEMON_CLAW, GREATER_DAEMON_HORN, DAEMON_SCALE,
                    ARCHDAEMON_HORN, LINEAGE_ESSENCE,
                    LESSER_DAEMON_MAGIC_STONE, GREATER_DAEMON_MAGIC_STONE, ARCHDAEMON_MAGIC_STONE}) {
                out.accept(i);
            }
        });
        // Spawn eggs into the mobs tab.
        net.minecraft.resources.ResourceKey<net.minecraft.world.item.CreativeModeTab> mobs =
                net.minecraft.resources.ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                        PelvanorTempest.id("pelvanor_mobs"));
        // Eggs go in tier order, lesser to arch.
        CreativeModeTabEvents.modifyOutputEvent(mobs).register(out -> {
            out.accept(LESSER_DAEMON_SPAWN_EGG);
            out.accept(GREATER_DAEMON_SPAWN_EGG);
            out.accept(ARCHDAEMON_SPAWN_EGG);
        });
    }
}
