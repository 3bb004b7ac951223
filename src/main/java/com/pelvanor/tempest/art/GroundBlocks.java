/*
 * Registers the Goblin Kingdom ground blocks and adds them to a creative tab. Each static field
 * registers its block as the class initializes, through add, which registers the block and its
 * item under the same id and appends the block to ALL. Fields initialize in declaration order, so
 * each stairs field follows the block it copies. register() then lists ALL in the pelvanor_blocks
 * tab.
 */
package com.pelvanor.tempest.art;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Ground blocks of the Goblin Kingdom: packed earth as a full block, and slabs and stairs of packed
 * earth, grass, mud, gravel and path. Each is registered with a block item and added to the
 * {@code pelvanor_blocks} creative tab.
 */
public final class GroundBlocks {

    private GroundBlocks() {}

    /**
     * Declared above every block field because add appends here during static initialization; if
     * it were declared later it would still be null when the first add ran.
     */
    public static final List<Block> ALL = new ArrayList<>();

    private static BlockBehaviour.Properties ground(MapColor color, float hardness, SoundType sound) {
        // strength with one argument sets both the break time and the explosion resistance to the
        // same value.
        return BlockBehaviour.Properties.of().mapColor(color).strength(hardness).sound(sound);
    }

    // ── Packed earth ──────────────────────────────────────────────────────────────────────────────────

    public static final Block PACKED_EARTH = add("goblin_packed_earth", Block::new,
            ground(MapColor.DIRT, 0.8F, TempestSoundTypes.steps(SoundType.ROOTED_DIRT)));

    public static final Block PACKED_EARTH_SLAB = add("goblin_packed_earth_slab", SlabBlock::new,
            ground(MapColor.DIRT, 0.8F, TempestSoundTypes.steps(SoundType.ROOTED_DIRT)));
    /**
     * Only the packed earth stairs copy the full block; the other stairs copy their slab.
     */
    public static final Block PACKED_EARTH_STAIRS = stairs("goblin_packed_earth_stairs", PACKED_EARTH);

    // ── Grass ─────────────────────────────────────────────────────────────────────────────────────────

    public static final Block GRASS_SLAB = add("goblin_grass_slab", SlabBlock::new,
            ground(MapColor.GRASS, 0.6F, TempestSoundTypes.steps(SoundType.GRASS)));
    /**
     * Built on GRASS_SLAB, so these stairs take the slab's 0.6 strength, grass sounds and map
     * color, and use the slab's default state as their base state.
     */
    public static final Block GRASS_STAIRS = stairs("goblin_grass_stairs", GRASS_SLAB);

    // ── Mud ───────────────────────────────────────────────────────────────────────────────────────────

    public static final Block MUD_SLAB = add("goblin_mud_slab", SlabBlock::new,
            ground(MapColor.TERRACOTTA_CYAN, 0.5F, TempestSoundTypes.steps(SoundType.MUD)));
    public static final Block MUD_STAIRS = stairs("goblin_mud_stairs", MUD_SLAB);

    // ── Gravel ────────────────────────────────────────────────────────────────────────────────────────

    public static final Block GRAVEL_SLAB = add("goblin_gravel_slab", SlabBlock::new,
            ground(MapColor.STONE, 0.6F, TempestSoundTypes.steps(SoundType.GRAVEL)));
    public static final Block GRAVEL_STAIRS = stairs("goblin_gravel_stairs", GRAVEL_SLAB);

    // ── Path — worn earth between huts ────────────────────────────────────────────────────────────────

    public static final Block PATH_SLAB = add("goblin_path_slab", SlabBlock::new,
            ground(MapColor.DIRT, 0.65F, TempestSoundTypes.steps(SoundType.GRASS)));
    public static final Block PATH_STAIRS = stairs("goblin_path_stairs", PATH_SLAB);

    /** Stairs built on {@code base}'s default state, copying all of its properties. */
    private static Block stairs(String path, Block base) {
        // The copied properties still go through add's setId, so the stairs get their own key
        // rather than the base block's.
        return add(path, p -> new StairBlock(base.defaultBlockState(), p), BlockBehaviour.Properties.ofFullCopy(base));
    }

    private static Block add(String path, Function<BlockBehaviour.Properties, Block> ctor,
                             BlockBehaviour.Properties props) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(path));
        // setId runs before the constructor gets the properties, so the block is built with the
        // key it is registered under.
        Block block = Registry.register(BuiltInRegistries.BLOCK, key, ctor.apply(props.setId(key)));
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(path));
        // The item shares the block's path, and useBlockDescriptionPrefix names it from the
        // block's translation key.
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        // The tab lists blocks in the order they reach ALL, which is declaration order.
        ALL.add(block);
        return block;
    }

    /**
     * Calling this static method first initializes the class, so every field above has already
     * registered its block and filled ALL.
     */
    public static void register() {
        ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_blocks"));
        // ALL is read when the tab's contents are built, not now, and each block goes into the tab
        // once.
        CreativeModeTabEvents.modifyOutputEvent(tab)
                .register(out -> ALL.forEach(out::accept));
    }
}
