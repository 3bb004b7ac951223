/*
 * Registers two phantom entity types, their sounds and their items in the built-in registries as
 * the static fields initialize, and register() then wires up attributes, spawn placement checks,
 * biome spawns and creative tab entries. Static initializers run top to bottom when the class is
 * first initialized, so the entity types exist before the spawn egg items that read them. Natural
 * and chunk-generation spawns go through canSpawn, which uses byRuin, and byRuin uses ruinBlock to
 * require a ruin block nearby. canSpawn also caps how many of the same type already stand in a box
 * around the spot.
 */
package com.pelvanor.tempest.entity.phantom;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.function.Function;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Registration of the phantom entities, their sounds, items, spawn rules and creative tab entries.
 **/
public final class Phantoms {

    private Phantoms() {}

    /**
     * Biome tags that decide where each type is added to the monster spawn lists in register().
     */
    public static final TagKey<Biome> SPAWNS_SOLDIER =
            TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_phantom_soldier"));
    public static final TagKey<Biome> SPAWNS_COMMANDER =
            TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_phantom_commander"));

    public static final EntityType<PhantomSoldier> SOLDIER = entity("phantom_soldier",
            EntityType.Builder.of(PhantomSoldier::new, MobCategory.MONSTER).sized(0.6f, 1.85f).eyeHeight(1.62f).clientTrackingRange(10));
    public static final EntityType<PhantomCommander> COMMANDER = entity("phantom_commander",
            EntityType.Builder.of(PhantomCommander::new, MobCategory.MONSTER).sized(0.7f, 1.95f).eyeHeight(1.72f).clientTrackingRange(12));

    public static final SoundEvent AMBIENT = sound("phantom.ambient");
    public static final SoundEvent HURT = sound("phantom.hurt");
    public static final SoundEvent DEATH = sound("phantom.death");
    public static final SoundEvent SPLIT = sound("phantom.split");
    public static final SoundEvent CLING = sound("phantom.cling");
    public static final SoundEvent COMMANDER_LAUGH = sound("phantom_commander.laugh");
    public static final SoundEvent PUNCH = sound("phantom_commander.punch");
    public static final SoundEvent PARRY = sound("phantom_commander.parry");
    public static final SoundEvent BARRIER = sound("phantom_commander.barrier");
    public static final SoundEvent FLARE = sound("phantom_commander.flare");
    public static final SoundEvent BLINK = sound("phantom_commander.blink");

    public static final SoundEvent FLIT = sound("phantom.flit");
    public static final SoundEvent WING_RAKE = sound("phantom.wing_rake");
    public static final SoundEvent POSSESS = sound("phantom_commander.possess");

    public static final Item SHROUD = item("phantom_shroud", Item::new);
    public static final Item WITHERED_QUILL = item("withered_quill", Item::new);
    public static final Item PLATE = item("phantom_plate", Item::new);
    public static final Item CORE = item("phantom_core", Item::new);
    public static final Item COMMANDER_CORE = item("phantom_commander_core", Item::new);
    /**
     * The lambda runs at once inside item(), so SOLDIER must already be assigned; declaring the
     * eggs above the entity fields would hand spawnEgg a null type.
     */
    public static final Item SOLDIER_EGG = item("phantom_soldier_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(SOLDIER)));
    public static final Item COMMANDER_EGG = item("phantom_commander_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(COMMANDER)));

    private static <T extends Entity> EntityType<T> entity(String name, EntityType.Builder<T> builder) {
        // The key is passed both to build() and to register(), so the type and its registry entry
        // share one id.
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    private static Item item(String name, Function<Item.Properties, Item> make) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        // The id is set on the properties before the item is constructed, because the item is
        // built from those properties.
        return Registry.register(BuiltInRegistries.ITEM, key, make.apply(new Item.Properties().setId(key)));
    }

    private static SoundEvent sound(String name) {
        // The same id is used as the registry key and as the sound's location, with range varying
        // by volume.
        return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name), SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
    }

    /**
     * Whether a block is one of this mod's ruin blocks, judged by its registry path.
     *
     * @param state block
     * @return whether it belongs to the ruin
     */
    public static boolean ruinBlock(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Blocks from any other namespace fail here even if their paths would match below.
        if (!id.getNamespace().equals("pelvanor_tempest")) return false;
        String p = id.getPath();
        // "phantom_" may appear anywhere in the path, while "seraph" and "halo_" must begin it.
        return p.contains("phantom_") || p.startsWith("seraph") || p.startsWith("halo_");
    }

    /**
     * Checks a sparse grid around the position (every second block horizontally) for ruin blocks.
     *
     * @param level server level
     * @param at    block
     * @return whether it sits on the ruin
     */
    public static boolean byRuin(ServerLevelAccessor level, BlockPos at) {
        // Probes 6 layers (dy -3..2) by 7 by 7 columns (steps of 2 over -6..6), at most 294 block
        // reads, and stops at the first ruin block; the one mutable position is reused for every
        // probe.
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (int dy = -3; dy <= 2; dy++)
            for (int dx = -6; dx <= 6; dx += 2)
                for (int dz = -6; dz <= 6; dz += 2) {
                    q.set(at.getX() + dx, at.getY() + dy, at.getZ() + dz);
                    if (ruinBlock(level.getBlockState(q))) return true;
                }
        return false;
    }

    /**
     * odds is the one-in-N chance to proceed, most is the exclusive cap on same-type phantoms, and
     * radius is how far the counting box reaches on each side.
     */
    static boolean canSpawn(EntityType<? extends PhantomMob> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random, int odds, int most, int radius) {
        if (level.getDifficulty() == Difficulty.PEACEFUL) return false;
        // only natural and chunk-generation spawns are restrained
        if (reason != EntitySpawnReason.NATURAL && reason != EntitySpawnReason.CHUNK_GENERATION) return true;
        // one in `odds` attempts, out of fluid, near the ruin, and below the local cap for this type
        if (odds > 1 && random.nextInt(odds) != 0) return false;
        if (!level.getFluidState(pos).isEmpty() || !byRuin(level, pos)) return false;
        // Counts only phantoms of exactly this type in a box 2*radius+1 blocks wide, e.g. 65 for
        // radius 32, so a soldier spawns only while fewer than 6 soldiers are there.
        return level.getEntitiesOfClass(PhantomMob.class, new AABB(pos).inflate(radius), p -> p.getType() == type).size() < most;
    }

    public static void register() {
        FabricDefaultAttributeRegistry.register(SOLDIER, PhantomSoldier.attributes());
        FabricDefaultAttributeRegistry.register(COMMANDER, PhantomCommander.attributes());

        // Soldiers are tried on every attempt up to 6 within 32 blocks, while commanders pass one
        // attempt in five and only when no other commander is within 64.
        SpawnPlacements.register(SOLDIER, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> canSpawn(type, level, reason, pos, random, 1, 6, 32));
        SpawnPlacements.register(COMMANDER, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> canSpawn(type, level, reason, pos, random, 5, 1, 64));

        // Arguments after the type are weight, minimum group and maximum group: soldiers at weight
        // 6 in groups of 2 to 3, a commander alone at weight 1.
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_SOLDIER), MobCategory.MONSTER, SOLDIER, 6, 2, 3);
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_COMMANDER), MobCategory.MONSTER, COMMANDER, 1, 1, 1);

        ResourceKey<CreativeModeTab> items = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_items"));
        // The cast picks the listener type for the lambda; this appends to an existing tab chosen
        // by key rather than creating one.
        CreativeModeTabEvents.modifyOutputEvent(items).register((CreativeModeTabEvents.ModifyOutput) out -> {
            for (Item i : new Item[]{SHROUD, WITHERED_QUILL, PLATE, CORE, COMMANDER_CORE}) out.accept(i);
        });
        ResourceKey<CreativeModeTab> mobs = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_mobs"));
        // Spawn eggs go to a separate mobs tab from the drop items above.
        CreativeModeTabEvents.modifyOutputEvent(mobs).register((CreativeModeTabEvents.ModifyOutput) out -> {
            out.accept(SOLDIER_EGG);
            out.accept(COMMANDER_EGG);
        });
    }
}
