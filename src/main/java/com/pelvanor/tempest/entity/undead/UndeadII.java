/*
 * Registers four larger undead entity types, their sounds, drop items and spawn eggs through
 * static field initializers at class initialization. register() then supplies the runtime wiring
 * in this order: it calls registerEvents() on DeadDragon and WightKing, sets default attributes
 * and guarded spawn placement checks, adds rare biome spawns keyed by three biome tags, and
 * appends entries to the same two creative tabs that Undead fills. As with Undead, register() must
 * run once during mod init, while the registries still accept entries.
 */
package com.pelvanor.tempest.entity.undead;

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

/**
 * Higher undead: the Wight King, Adalmann, the Dragon Zombie and the Death Dragon, together with
 * their sounds, drops, spawn eggs and natural spawns.
 */
public final class UndeadII {
    /**
     * The private constructor keeps this holder of static registrations from being instantiated.
     */
    private UndeadII() {}

    // ---------------------------------------------------------------- spawn biome tags
    public static final TagKey<Biome> SPAWNS_WIGHT_KING = TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_wight_king"));
    /**
     * The spawn entries below reach only biomes that data places in these tags.
     */
    public static final TagKey<Biome> SPAWNS_DRAGON_ZOMBIE = TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_dragon_zombie"));
    public static final TagKey<Biome> SPAWNS_DEATH_DRAGON = TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_death_dragon"));

    // ----------------------------------------------------------------------- entities
    public static final EntityType<WightKing> WIGHT_KING = entity("wight_king",
            EntityType.Builder.of(WightKing::new, MobCategory.MONSTER).sized(0.7F, 2.0F).eyeHeight(1.6F).clientTrackingRange(10));
    public static final EntityType<Adalmann> ADALMANN = entity("adalmann",
            EntityType.Builder.of(Adalmann::new, MobCategory.MONSTER).sized(0.7F, 2.0F).eyeHeight(1.6F).clientTrackingRange(10));
    /**
     * Both dragon types send position updates every 2 ticks and track over 16 and 20 chunks (256
     * and 320 blocks). canSpawnFarFromPlayer lets natural spawning place them beyond their
     * category's usual distance from the nearest player.
     */
    public static final EntityType<DragonZombie> DRAGON_ZOMBIE = entity("dragon_zombie",
            EntityType.Builder.of(DragonZombie::new, MobCategory.MONSTER).sized(5.5F, 5.0F).eyeHeight(4.6F).clientTrackingRange(16).updateInterval(2).canSpawnFarFromPlayer());
    public static final EntityType<DeathDragon> DEATH_DRAGON = entity("death_dragon",
            EntityType.Builder.of(DeathDragon::new, MobCategory.MONSTER).sized(9.5F, 9.0F).eyeHeight(8.4F).clientTrackingRange(20).updateInterval(2).canSpawnFarFromPlayer());

    // ----------------------------------------------------------------------- sounds
    public static final SoundEvent WIGHT_AMBIENT = sound("wight_king.ambient");
    /**
     * As in Undead, each dotted name is both the registry id and the sound location, and
     * registration happens in declaration order.
     */
    public static final SoundEvent WIGHT_HURT = sound("wight_king.hurt");
    public static final SoundEvent WIGHT_DEATH = sound("wight_king.death");
    public static final SoundEvent WIGHT_RAISE = sound("wight_king.raise");
    public static final SoundEvent WIGHT_CURSE = sound("wight_king.curse");
    public static final SoundEvent DEAD_DRAGON_ROAR = sound("dead_dragon.roar");
    public static final SoundEvent DEAD_DRAGON_GROWL = sound("dead_dragon.growl");
    public static final SoundEvent DEAD_DRAGON_HURT = sound("dead_dragon.hurt");
    public static final SoundEvent DEAD_DRAGON_DEATH = sound("dead_dragon.death");
    public static final SoundEvent DRAGON_BREATH_DRAW = sound("dead_dragon.breath_draw");
    public static final SoundEvent DRAGON_BREATH = sound("dead_dragon.breath");
    public static final SoundEvent DEAD_DRAGON_HOWL = sound("dead_dragon.howl");

    // --------------------------------------------------------------------------- items
    public static final Item ROTTING_DRAGON_SCALE = item("rotting_dragon_scale", Item::new);
    public static final Item DEAD_DRAGON_BONE = item("dead_dragon_bone", Item::new);
    public static final Item DEATH_DRAGON_CLAW = item("death_dragon_claw", Item::new);
    public static final Item WIGHT_KING_MAGIC_STONE = item("wight_king_magic_stone", Item::new);
    public static final Item DRAGON_ZOMBIE_MAGIC_STONE = item("dragon_zombie_magic_stone", Item::new);
    public static final Item DEATH_DRAGON_MAGIC_STONE = item("death_dragon_magic_stone", Item::new);
    /**
     * The spawn eggs read entity fields that static initialization has already set, because those
     * fields come earlier in the file.
     */
    public static final Item WIGHT_KING_SPAWN_EGG = item("wight_king_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(WIGHT_KING)));
    public static final Item ADALMANN_SPAWN_EGG = item("adalmann_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(ADALMANN)));
    public static final Item DRAGON_ZOMBIE_SPAWN_EGG = item("dragon_zombie_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(DRAGON_ZOMBIE)));
    public static final Item DEATH_DRAGON_SPAWN_EGG = item("death_dragon_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(DEATH_DRAGON)));

    private static <T extends net.minecraft.world.entity.Entity> EntityType<T> entity(String name, EntityType.Builder<T> builder) {
        // The same key builds and registers the type. Entity is written fully qualified here
        // because it is not imported.
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    private static Item item(String name, Function<Item.Properties, Item> make) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key, make.apply(new Item.Properties().setId(key)));
    }

    private static SoundEvent sound(String name) {
        return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name),
                SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
    }

    /** Wires attributes, spawn placement, biome population + the creative tabs (call once at mod init). */
    public static void register() {
        // These two calls run before any attribute, spawn or tab wiring.
        DeadDragon.registerEvents();
        WightKing.registerEvents();

        FabricDefaultAttributeRegistry.register(WIGHT_KING, WightKing.attributes());
        // Adalmann is given the same default attributes as the Wight King, both from
        // WightKing.attributes().
        FabricDefaultAttributeRegistry.register(ADALMANN, WightKing.attributes());
        FabricDefaultAttributeRegistry.register(DRAGON_ZOMBIE, DragonZombie.attributes());
        FabricDefaultAttributeRegistry.register(DEATH_DRAGON, DeathDragon.attributes());

        // a wight king only spawns if no other wight king is within 96 blocks.
        SpawnPlacements.register(WIGHT_KING, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, rng) -> Monster.checkMonsterSpawnRules(type, level, reason, pos, rng)
                        && level.getEntitiesOfClass(com.pelvanor.tempest.entity.undead.WightKing.class,
                                new net.minecraft.world.phys.AABB(pos).inflate(96.0)).isEmpty());
        // The checks run left to right and stop at the first false. The 1-in-6 roll (nextInt(6)
        // returns 0 to 5) comes first, then the light test, then WildDragon.canSpawn with 1 and
        // 128 as its last two arguments. Instead of checkMonsterSpawnRules, this uses
        // isDarkEnoughToSpawn directly, and the Death Dragon below does the same with 160.
        SpawnPlacements.register(DRAGON_ZOMBIE, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, rng) -> rng.nextInt(6) == 0 && Monster.isDarkEnoughToSpawn(level, pos, rng)
                        && com.pelvanor.tempest.entity.beast.dragon.WildDragon.canSpawn(type, level, reason, pos, rng, 1, 128));
        // the Death Dragon passes only one spawn check in eight
        SpawnPlacements.register(DEATH_DRAGON, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, rng) -> rng.nextInt(8) == 0 && Monster.isDarkEnoughToSpawn(level, pos, rng)
                        && com.pelvanor.tempest.entity.beast.dragon.WildDragon.canSpawn(type, level, reason, pos, rng, 1, 160));

        // Wight King spawns also pass the placement check above only if no WightKing lies inside a
        // one-block box around the position grown by 96 on every side, 193 blocks across. That
        // entity search runs only after the monster rules pass.
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_WIGHT_KING), MobCategory.MONSTER, WIGHT_KING, 2, 1, 1);
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_DRAGON_ZOMBIE), MobCategory.MONSTER, DRAGON_ZOMBIE, 2, 1, 1);
        // Every entry spawns a group of exactly one, with weights of 1 or 2 competing against
        // other monster entries in the biome, such as the Undead weights of 50 to 150.
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_DEATH_DRAGON), MobCategory.MONSTER, DEATH_DRAGON, 1, 1, 1);

        ResourceKey<CreativeModeTab> items = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_items"));
        CreativeModeTabEvents.modifyOutputEvent(items).register(out -> {
            // The loop accepts the six drops in array order after anything added by listeners
            // registered earlier.
            for (Item i : new Item[]{ROTTING_DRAGON_SCALE, DEAD_DRAGON_BONE, DEATH_DRAGON_CLAW, WIGHT_KING_MAGIC_STONE,
                    DRAGON_ZOMBIE_MAGIC_STONE, DEATH_DRAGON_MAGIC_STONE}) out.accept(i);
        });
        ResourceKey<CreativeModeTab> mobs = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_mobs"));
        CreativeModeTabEvents.modifyOutputEvent(mobs).register(out -> {
            out.accept(WIGHT_KING_SPAWN_EGG);
            out.accept(ADALMANN_SPAWN_EGG);
            out.accept(DRAGON_ZOMBIE_SPAWN_EGG);
            out.accept(DEATH_DRAGON_SPAWN_EGG);
        });
    }
}
