/*
 * Registers the otherworld block set as the class loads: magicule stones, a phantom stone family
 * with trim shapes, a gate frame and the gate. Most blocks go through add, which registers a block
 * item and records the block in ALL, while the gate uses block alone and so gets no item and never
 * reaches the creative tab. register calls Otherworld.register first and then hooks ALL into the
 * shared blocks tab.
 */
package com.pelvanor.tempest.art;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.world.realm.other.Otherworld;
import com.pelvanor.tempest.world.realm.other.UnderworldGateBlock;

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
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** Otherworld blocks: magicule stone, phantom stone and the underworld gate. */
public final class OtherworldBlocks {
    private OtherworldBlocks() {
    }

    /**
     * Its order follows field order and is the tab order; the gate is absent because it bypasses
     * add.
     */
    public static final List<Block> ALL = new ArrayList<>();

    // magicule stone
    public static final Block MAGICULE_MASS = add("magicule_mass", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(6.0F, 1200.0F).sound(TempestSoundTypes.steps(SoundType.DEEPSLATE))
                    .lightLevel(state -> 5));

    /**
     * Softer crust of the mass: hardness 4.5 against 6, light 3 against 5, with the same blast
     * resistance of 1200.
     */
    public static final Block MAGICULE_MASS_CRUST = add("magicule_mass_crust", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_PURPLE)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(4.5F, 1200.0F).sound(TempestSoundTypes.steps(SoundType.TUFF))
                    .lightLevel(state -> 3));

    /**
     * The brightest magicule stone, at light 12.
     */
    public static final Block CONDENSED_MAGICULE = add("condensed_magicule", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_MAGENTA)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(6.0F, 1200.0F).sound(TempestSoundTypes.steps(SoundType.AMETHYST))
                    .lightLevel(state -> 12));

    // shared properties of the phantom stone family
    private static BlockBehaviour.Properties phantomStone() {
        // Builds a new Properties on every call, since block() stamps each with its own registry
        // id; sharing one instance would carry one block's id onto the next.
        return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY)
                .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                .strength(2.5F, 9.0F).sound(TempestSoundTypes.steps(SoundType.DEEPSLATE_BRICKS));
    }

    public static final Block PHANTOM_STONE_BRICKS = add("phantom_stone_bricks", Block::new,
            phantomStone());
    /**
     * Identical properties to the plain bricks; only the id differs.
     */
    public static final Block CRACKED_PHANTOM_STONE_BRICKS = add("cracked_phantom_stone_bricks",
            Block::new, phantomStone());

    // the trim set: stairs, slab and pillar
    public static final Block PHANTOM_STONE_BRICK_STAIRS =
            add("phantom_stone_brick_stairs", props -> new StairBlock(
                            PHANTOM_STONE_BRICKS.defaultBlockState(), props),
                    phantomStone());
    /**
     * A SlabBlock can sit as a bottom half, a top half or a full double slab in one block space.
     */
    public static final Block PHANTOM_STONE_BRICK_SLAB =
            add("phantom_stone_brick_slab",
                    SlabBlock::new,
                    phantomStone());
    /**
     * RotatedPillarBlock orients its axis to the face it is placed against.
     */
    public static final Block PHANTOM_STONE_PILLAR =
            add("phantom_stone_pillar", RotatedPillarBlock::new,
                    phantomStone());

    /**
     * The setters after phantomStone override its sound and add full light 15 while keeping the
     * shared hardness and tool rule.
     */
    public static final Block PHANTOM_LAMP = add("phantom_lamp", Block::new,
            phantomStone().sound(TempestSoundTypes.steps(SoundType.AMETHYST))
                    .lightLevel(state -> 15));

    /**
     * Hardness 8 and light 7, with the same blast resistance of 1200 as the magicule stones.
     */
    public static final Block UNDERWORLD_GATE_FRAME = add("underworld_gate_frame", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(8.0F, 1200.0F).sound(TempestSoundTypes.steps(
                            SoundType.DEEPSLATE_BRICKS)).lightLevel(state -> 7));

    // the gate itself: no block item, unbreakable and immovable
    public static final Block UNDERWORLD_GATE = block("underworld_gate", UnderworldGateBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).noCollision()
                    .strength(-1.0F, 3_600_000.0F).noLootTable()
                    .sound(TempestSoundTypes.steps(SoundType.GLASS)).lightLevel(state -> 11)
                    .pushReaction(PushReaction.BLOCK));

    /**
     * Registers the block only, with no item and no entry in ALL; add builds on it, and the gate
     * uses it alone.
     */
    private static Block block(String name,
                               Function<BlockBehaviour.Properties, Block> factory,
                               BlockBehaviour.Properties properties) {
        ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.BLOCK, blockKey,
                factory.apply(properties.setId(blockKey)));
    }

    /**
     * Adds a BlockItem under the same name and records the block in ALL for the creative tab.
     */
    private static Block add(String name,
                             Function<BlockBehaviour.Properties, Block> factory,
                             BlockBehaviour.Properties properties) {
        // Reuses block so the block key is created and applied in one place.
        Block block = block(name, factory, properties);

        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));

        ALL.add(block);
        return block;
    }

    /**
     * Meant to run once: each call adds another tab listener, which would list every block again.
     */
    public static void register() {
        // Runs before the tab listener is added.
        Otherworld.register();

        ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_blocks"));
        // Runs whenever the tab's contents are built and appends ALL in registration order after
        // the entries of any listeners added earlier.
        CreativeModeTabEvents.modifyOutputEvent(tab)
                .register(output -> ALL.forEach(output::accept));
    }
}
