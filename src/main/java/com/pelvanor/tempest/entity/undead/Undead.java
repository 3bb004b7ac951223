/*
 * Registers four undead entity types, their sounds, drop items and spawn eggs into the built-in
 * registries through static field initializers, so all of them are registered in declaration order
 * the first time the class is initialized. register() then adds the runtime wiring: default
 * attributes, spawn placement checks, biome spawn entries keyed by three biome tags, the removal
 * of seven vanilla undead types from pelvanor_tempest biomes, and creative tab entries. If nothing
 * touches the class earlier, calling register() is what triggers that initialization. So it must
 * run once during mod init, while the registries still accept entries.
 */
package com.pelvanor.tempest.entity.undead;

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
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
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
 * Basic undead: zombie, skeleton, ghost and death knight, together with their sounds, drops,
 * spawn eggs and natural spawns.
 */
public final class Undead {
    /**
     * The private constructor keeps the class from being instantiated, since it only holds static
     * registrations.
     */
    private Undead() {}

    // ---------------------------------------------------------------- spawn biome tags
    public static final TagKey<Biome> SPAWNS = TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_undead"));
    /**
     * All three are only tag keys, and which biomes carry them comes from biome tag data; a tag
     * with no members makes its addSpawn calls below select no biome.
     */
    public static final TagKey<Biome> SPAWNS_CURSED = TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_undead_cursed"));
    public static final TagKey<Biome> SPAWNS_GHOST = TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_ghost"));

    // ----------------------------------------------------------------------- entities
    public static final EntityType<UndeadZombie> ZOMBIE = entity("zombie",
            EntityType.Builder.of(UndeadZombie::new, MobCategory.MONSTER).sized(0.6F, 1.85F).eyeHeight(1.62F).clientTrackingRange(8));

    /**
     * Builder sizes are hitbox width and then height in blocks, and clientTrackingRange counts
     * chunks. Zombie, skeleton and ghost therefore sync to clients within 8 chunks (128 blocks),
     * while the Death Knight uses 10 (160 blocks).
     */
    public static final EntityType<UndeadSkeleton> SKELETON = entity("skeleton",
            EntityType.Builder.of(UndeadSkeleton::new, MobCategory.MONSTER).sized(0.55F, 1.75F).eyeHeight(1.55F).clientTrackingRange(8));

    public static final EntityType<Ghost> GHOST = entity("ghost",
            EntityType.Builder.of(Ghost::new, MobCategory.MONSTER).sized(0.7F, 1.8F).eyeHeight(1.45F).clientTrackingRange(8));

    public static final EntityType<DeathKnight> DEATH_KNIGHT = entity("death_knight",
            EntityType.Builder.of(DeathKnight::new, MobCategory.MONSTER).sized(0.75F, 1.95F).eyeHeight(1.7F).clientTrackingRange(10));

    // -------------------------------------------------------------- sunlight damage
    /** Damage type for undead burning in sunlight. */
    public static final ResourceKey<DamageType> SUNLIGHT = ResourceKey.create(Registries.DAMAGE_TYPE, PelvanorTempest.id("sunlight"));

    // -------------------------------------------------------------- sounds
    public static final SoundEvent ZOMBIE_AMBIENT = sound("zombie.ambient");
    /**
     * Each sound() call registers during static initialization, top to bottom. The dotted name
     * serves as both the registry id and the sound location, so each one needs a matching
     * sounds.json entry under the mod namespace.
     */
    public static final SoundEvent ZOMBIE_HURT = sound("zombie.hurt");
    public static final SoundEvent ZOMBIE_DEATH = sound("zombie.death");
    public static final SoundEvent ZOMBIE_ATTACK = sound("zombie.attack");
    public static final SoundEvent SKELETON_AMBIENT = sound("skeleton.ambient");
    public static final SoundEvent SKELETON_HURT = sound("skeleton.hurt");
    public static final SoundEvent SKELETON_DEATH = sound("skeleton.death");
    public static final SoundEvent SKELETON_SHOOT = sound("skeleton.shoot");
    public static final SoundEvent SKELETON_SWING = sound("skeleton.swing");
    public static final SoundEvent GHOST_AMBIENT = sound("ghost.ambient");
    public static final SoundEvent GHOST_HURT = sound("ghost.hurt");
    public static final SoundEvent GHOST_DEATH = sound("ghost.death");
    public static final SoundEvent GHOST_FEAR = sound("ghost.fear");
    public static final SoundEvent GHOST_TOUCH = sound("ghost.touch");
    public static final SoundEvent KNIGHT_AMBIENT = sound("death_knight.ambient");
    public static final SoundEvent KNIGHT_HURT = sound("death_knight.hurt");
    public static final SoundEvent KNIGHT_DEATH = sound("death_knight.death");
    public static final SoundEvent KNIGHT_SLASH = sound("death_knight.slash");
    public static final SoundEvent KNIGHT_CLEAVE = sound("death_knight.cleave");
    public static final SoundEvent KNIGHT_CHALLENGE = sound("death_knight.challenge");
    public static final SoundEvent SEAR = sound("undead.sear");
    public static final SoundEvent ZOMBIE_GRAPPLE = sound("zombie.grapple");
    public static final SoundEvent GHOST_WISP = sound("ghost.wisp");

    // --------------------------------------------------------------------------- items
    public static final Item ECTOPLASM = item("ectoplasm", Item::new);
    public static final Item LESSER_MAGIC_STONE = item("lesser_magic_stone", Item::new);
    public static final Item MAGIC_STONE = item("magic_stone", Item::new);
    public static final Item GREATER_MAGIC_STONE = item("greater_magic_stone", Item::new);
    /**
     * Spawn eggs read the entity type fields declared above. Java runs static initializers in
     * textual order, so moving these lines above the entity fields would hand spawnEgg a null
     * type.
     */
    public static final Item ZOMBIE_SPAWN_EGG = item("zombie_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(ZOMBIE)));
    public static final Item SKELETON_SPAWN_EGG = item("skeleton_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(SKELETON)));
    public static final Item GHOST_SPAWN_EGG = item("ghost_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(GHOST)));
    public static final Item DEATH_KNIGHT_SPAWN_EGG = item("death_knight_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(DEATH_KNIGHT)));

    // ----------------------------------------------------------------- registration helpers
    private static <T extends Entity> EntityType<T> entity(String name, EntityType.Builder<T> builder) {
        // One key both builds the type and registers it, so the type's own id matches its registry
        // entry; registering the same name twice throws.
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    private static Item item(String name, Function<Item.Properties, Item> make) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        // The Properties carry the item key before the factory runs, because the item takes its id
        // from them when it is constructed. The factory decides the Item subclass, for example
        // SpawnEggItem.
        return Registry.register(BuiltInRegistries.ITEM, key, make.apply(new Item.Properties().setId(key)));
    }

    private static SoundEvent sound(String name) {
        // The same id names both the registry entry and the event. A variable-range event has no
        // fixed range, so how far it is heard follows the volume it is played at.
        return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name),
                SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
    }

    /** Wires attributes, spawn placement, biome population and the creative tabs (call once at mod init). */
    public static void register() {
        // Each living type needs default attributes registered before any instance is created;
        // here they come from each entity class's own attributes() builder.
        FabricDefaultAttributeRegistry.register(ZOMBIE, UndeadZombie.attributes());
        FabricDefaultAttributeRegistry.register(SKELETON, UndeadSkeleton.attributes());
        FabricDefaultAttributeRegistry.register(GHOST, Ghost.attributes());
        FabricDefaultAttributeRegistry.register(DEATH_KNIGHT, DeathKnight.attributes());

        // ground-walkers: standard monster spawn rules.
        SpawnPlacements.register(ZOMBIE, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Monster::checkMonsterSpawnRules);
        // Registering a placement for a type that already has one throws, which is one reason
        // register() must not run twice.
        SpawnPlacements.register(SKELETON, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Monster::checkMonsterSpawnRules);
        SpawnPlacements.register(DEATH_KNIGHT, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Monster::checkMonsterSpawnRules);
        // ghosts need no floor; their own rule decides where they may appear.
        SpawnPlacements.register(GHOST, SpawnPlacementTypes.NO_RESTRICTIONS, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Ghost::checkGhostSpawnRules);

        // biome population: spawns_undead gets the basic pair; spawns_undead_cursed gets larger
        // zombie and skeleton packs plus the occasional Death Knight.
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS), MobCategory.MONSTER, ZOMBIE, 60, 1, 3);
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS), MobCategory.MONSTER, SKELETON, 50, 1, 2);

        // Weights compete with every other monster entry in the biome. Among just these three
        // cursed entries, a pick lands on a Death Knight 6 times in 306, about 2 percent, and
        // zombie and skeleton packs hold 3 to 5 each. A biome tagged with both SPAWNS and
        // SPAWNS_CURSED receives both sets of entries.
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_CURSED), MobCategory.MONSTER, ZOMBIE, 150, 3, 5);
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_CURSED), MobCategory.MONSTER, SKELETON, 150, 3, 5);
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_CURSED), MobCategory.MONSTER, DEATH_KNIGHT, 6, 1, 1);
        // Ghost entries follow their own tag, so ghost biomes are chosen independently of the
        // other two tags.
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_GHOST), MobCategory.MONSTER, GHOST, 25, 1, 2);

        // Strip vanilla undead from every biome in the pelvanor_tempest namespace; other biomes stay vanilla.
        BiomeModifications.create(PelvanorTempest.id("no_vanilla_undead"))
                .add(ModificationPhase.REMOVALS,
                        ctx -> ctx.getBiomeKey().identifier().getNamespace().equals("pelvanor_tempest"),
                        ctx -> {
                            // Only these vanilla types are removed. The mod's own ZOMBIE and
                            // SKELETON are distinct EntityType objects, so the entries added above
                            // stay in place.
                            for (EntityType<?> t : new EntityType<?>[] {
                                    EntityTypes.ZOMBIE, EntityTypes.HUSK, EntityTypes.DROWNED, EntityTypes.ZOMBIE_VILLAGER,
                                    EntityTypes.SKELETON, EntityTypes.STRAY, EntityTypes.BOGGED }) {
                                ctx.getMobSpawnSettings().removeSpawnsOfEntityType(t);
                            }
                        });

        // Undead and UndeadII both append to pelvanor_items and pelvanor_mobs. Listeners run in
        // registration order, so whichever register() is called first puts its group first in each
        // tab.
        ResourceKey<CreativeModeTab> items = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_items"));
        // The listener runs each time the tab's contents are built and adds these four items in
        // this fixed order.
        CreativeModeTabEvents.modifyOutputEvent(items).register(out -> {
            out.accept(ECTOPLASM);
            out.accept(LESSER_MAGIC_STONE);
            out.accept(MAGIC_STONE);
            out.accept(GREATER_MAGIC_STONE);
        });
        ResourceKey<CreativeModeTab> mobs = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_mobs"));
        CreativeModeTabEvents.modifyOutputEvent(mobs).register(out -> {
            out.accept(ZOMBIE_SPAWN_EGG);
            out.accept(SKELETON_SPAWN_EGG);
            out.accept(GHOST_SPAWN_EGG);
            out.accept(DEATH_KNIGHT_SPAWN_EGG);
        });
    }
}
