/*
 * Registers the regional rock and soil blocks, each with a block item, through static field
 * initializers that run top to bottom when the class is first initialized. Base blocks are built
 * from rock or soil properties. Slab, stairs and wall variants copy every property of a base block
 * that is already built, so each base field must appear above its variants. Every block passes
 * through add, which records it in ALL, and register then appends ALL to the shared creative tab.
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
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;

/**
 * Regional terrain blocks: rock families with slab, stair, wall, cracked and
 * polished variants, plus two soils.
 */
public final class RegionBlocks {
    /**
     * Holds only static members, so no instance is ever created.
     */
    private RegionBlocks() {
    }

    /**
     * Declared above the block fields so it already exists when their initializers call add. Its
     * order is the field order, which sets the order of entries in the creative tab.
     */
    public static final List<Block> ALL = new ArrayList<>();

    /**
     * Only hardness varies between families; blast resistance stays at 6. For example, canaat rock
     * breaks at 1.8, while its cobbled, brick and polished forms break at 2.2. Drops require the
     * correct tool.
     */
    private static BlockBehaviour.Properties rock(MapColor color, float strength, net.minecraft.world.level.block.SoundType sound) {
        return BlockBehaviour.Properties.of()
                .mapColor(color)
                .instrument(NoteBlockInstrument.BASEDRUM)
                .requiresCorrectToolForDrops()
                .strength(strength, 6.0F)
                .sound(sound);
    }

    /**
     * The single-argument strength sets hardness and blast resistance to the same value, so jura
     * loam has 0.6 for both. Unlike rock, drops need no particular tool.
     */
    private static BlockBehaviour.Properties soil(MapColor color, float strength, net.minecraft.world.level.block.SoundType sound) {
        return BlockBehaviour.Properties.of().mapColor(color).strength(strength).sound(sound);
    }

    // ---- Canaat Rock ----
    public static final Block CANAAT_ROCK = add("canaat_rock", Block::new,
            rock(MapColor.DEEPSLATE, 1.8F, TempestSoundTypes.REGION_STONE));
    public static final Block COBBLED_CANAAT_ROCK = add("cobbled_canaat_rock", Block::new,
            rock(MapColor.DEEPSLATE, 2.2F, TempestSoundTypes.REGION_STONE));
    /**
     * Variants read the cobbled block's finished properties, so this field has to stay below
     * COBBLED_CANAAT_ROCK.
     */
    public static final Block COBBLED_CANAAT_ROCK_SLAB = slab("cobbled_canaat_rock_slab", COBBLED_CANAAT_ROCK);
    public static final Block COBBLED_CANAAT_ROCK_STAIRS = stairs("cobbled_canaat_rock_stairs", COBBLED_CANAAT_ROCK);
    public static final Block COBBLED_CANAAT_ROCK_WALL = wall("cobbled_canaat_rock_wall", COBBLED_CANAAT_ROCK);
    public static final Block CANAAT_ROCK_BRICKS = add("canaat_rock_bricks", Block::new,
            rock(MapColor.DEEPSLATE, 2.2F, TempestSoundTypes.REGION_STONE));
    public static final Block CANAAT_ROCK_BRICK_SLAB = slab("canaat_rock_brick_slab", CANAAT_ROCK_BRICKS);
    public static final Block CANAAT_ROCK_BRICK_STAIRS = stairs("canaat_rock_brick_stairs", CANAAT_ROCK_BRICKS);
    public static final Block CANAAT_ROCK_BRICK_WALL = wall("canaat_rock_brick_wall", CANAAT_ROCK_BRICKS);
    public static final Block POLISHED_CANAAT_ROCK = add("polished_canaat_rock", Block::new,
            rock(MapColor.DEEPSLATE, 2.2F, TempestSoundTypes.REGION_STONE));
    public static final Block POLISHED_CANAAT_ROCK_SLAB = slab("polished_canaat_rock_slab", POLISHED_CANAAT_ROCK);
    public static final Block POLISHED_CANAAT_ROCK_STAIRS = stairs("polished_canaat_rock_stairs", POLISHED_CANAAT_ROCK);
    /**
     * The mossy and cracked forms are standalone blocks with no slab, stairs or wall.
     */
    public static final Block MOSSY_COBBLED_CANAAT_ROCK = add("mossy_cobbled_canaat_rock", Block::new,
            rock(MapColor.DEEPSLATE, 2.2F, TempestSoundTypes.REGION_STONE));
    public static final Block CRACKED_CANAAT_ROCK_BRICKS = add("cracked_canaat_rock_bricks", Block::new,
            rock(MapColor.DEEPSLATE, 2.2F, TempestSoundTypes.REGION_STONE));

    // ---- Lubelius Stone ----
    public static final Block LUBELIUS_STONE = add("lubelius_stone", Block::new,
            rock(MapColor.TERRACOTTA_WHITE, 1.5F, TempestSoundTypes.ROCK));
    /**
     * Cobbled lubelius stone is the hardest of its family at 2.0. The raw, brick, cracked and
     * polished forms all use 1.5.
     */
    public static final Block COBBLED_LUBELIUS_STONE = add("cobbled_lubelius_stone", Block::new,
            rock(MapColor.TERRACOTTA_WHITE, 2.0F, TempestSoundTypes.ROCK));
    public static final Block COBBLED_LUBELIUS_STONE_SLAB = slab("cobbled_lubelius_stone_slab", COBBLED_LUBELIUS_STONE);
    public static final Block COBBLED_LUBELIUS_STONE_STAIRS = stairs("cobbled_lubelius_stone_stairs", COBBLED_LUBELIUS_STONE);
    public static final Block COBBLED_LUBELIUS_STONE_WALL = wall("cobbled_lubelius_stone_wall", COBBLED_LUBELIUS_STONE);
    public static final Block LUBELIUS_STONE_BRICKS = add("lubelius_stone_bricks", Block::new,
            rock(MapColor.TERRACOTTA_WHITE, 1.5F, TempestSoundTypes.ROCK));
    public static final Block LUBELIUS_STONE_BRICK_SLAB = slab("lubelius_stone_brick_slab", LUBELIUS_STONE_BRICKS);
    public static final Block LUBELIUS_STONE_BRICK_STAIRS = stairs("lubelius_stone_brick_stairs", LUBELIUS_STONE_BRICKS);
    public static final Block LUBELIUS_STONE_BRICK_WALL = wall("lubelius_stone_brick_wall", LUBELIUS_STONE_BRICKS);
    public static final Block CRACKED_LUBELIUS_STONE_BRICKS = add("cracked_lubelius_stone_bricks", Block::new,
            rock(MapColor.TERRACOTTA_WHITE, 1.5F, TempestSoundTypes.ROCK));
    public static final Block POLISHED_LUBELIUS_STONE = add("polished_lubelius_stone", Block::new,
            rock(MapColor.TERRACOTTA_WHITE, 1.5F, TempestSoundTypes.ROCK));
    public static final Block POLISHED_LUBELIUS_STONE_SLAB = slab("polished_lubelius_stone_slab", POLISHED_LUBELIUS_STONE);
    public static final Block POLISHED_LUBELIUS_STONE_STAIRS = stairs("polished_lubelius_stone_stairs", POLISHED_LUBELIUS_STONE);

    // ---- Lubelius Marble ----
    public static final Block LUBELIUS_MARBLE = add("lubelius_marble", Block::new,
            rock(MapColor.QUARTZ, 1.5F, TempestSoundTypes.LIMESTONE));
    /**
     * Polished marble keeps the raw marble's strength of 1.5 but uses the ROCK sound set instead
     * of LIMESTONE.
     */
    public static final Block POLISHED_LUBELIUS_MARBLE = add("polished_lubelius_marble", Block::new,
            rock(MapColor.QUARTZ, 1.5F, TempestSoundTypes.ROCK));
    public static final Block POLISHED_LUBELIUS_MARBLE_SLAB = slab("polished_lubelius_marble_slab", POLISHED_LUBELIUS_MARBLE);
    public static final Block POLISHED_LUBELIUS_MARBLE_STAIRS = stairs("polished_lubelius_marble_stairs", POLISHED_LUBELIUS_MARBLE);

    // ---- Soils ----
    public static final Block JURA_LOAM = add("jura_loam", Block::new,
            soil(MapColor.PODZOL, 0.6F, TempestSoundTypes.EARTH));
    /**
     * Orbic clay is slightly harder than jura loam, 0.8 against 0.6, and uses the same sound.
     */
    public static final Block ORBIC_CLAY = add("orbic_clay", Block::new,
            soil(MapColor.TERRACOTTA_YELLOW, 0.8F, TempestSoundTypes.EARTH));

    /**
     * Copies every property of base, including strength, sound, tool requirement and map color.
     * add then sets the slab's own key on the copy. base must already be built when this runs.
     */
    private static Block slab(String name, Block base) {
        return add(name, SlabBlock::new, BlockBehaviour.Properties.ofFullCopy(base));
    }

    private static Block stairs(String name, Block base) {
        // The base block's default state is handed to StairBlock as the state the stair is
        // modelled on, so base must be non-null here.
        return add(name, props -> new net.minecraft.world.level.block.StairBlock(base.defaultBlockState(), props),
                BlockBehaviour.Properties.ofFullCopy(base));
    }

    private static Block wall(String name, Block base) {
        // forceSolidOn makes the wall's states count as solid even though the wall shape does not
        // fill the whole block, matching the phantom stone wall.
        return add(name, WallBlock::new, BlockBehaviour.Properties.ofFullCopy(base).forceSolidOn());
    }

    /**
     * Builds the block with factory, registers it and a same-named block item, records it in ALL
     * and returns it for the caller's field. A name used twice would collide with a registry key
     * that is already taken.
     */
    private static Block add(String name, Function<BlockBehaviour.Properties, Block> factory,
                             BlockBehaviour.Properties props) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        // The key is set before factory.apply, so the block is built with its id already on its
        // properties. For slab, stairs and wall, this replaces whatever the copied properties
        // carried with the variant's own key.
        Block block = Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(props.setId(key)));
        // The item shares the block's name. useBlockDescriptionPrefix makes the item use the
        // block's translation key for its display name.
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        // The block is appended only after both registrations return, so ALL lists only registered
        // blocks, in the order the fields run.
        ALL.add(block);
        return block;
    }

    /**
     * Calling this static method forces class initialization, which performs every registration
     * above. It then adds a listener that appends ALL to the tab each time the tab's contents are
     * built.
     */
    public static void register() {
        // OtherworldBuildBlocks uses the same tab key, so both classes fill one tab. Within this
        // class, entries follow field order.
        ResourceKey<CreativeModeTab> blocksTab = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_blocks"));
        CreativeModeTabEvents.modifyOutputEvent(blocksTab)
                .register(entries -> ALL.forEach(entries::accept));
    }
}
