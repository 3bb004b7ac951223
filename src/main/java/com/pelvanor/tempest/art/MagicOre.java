/*
 * Registers two experience-dropping ore blocks, a Magisteel storage block and three plain items as
 * the class loads, in field order, and declares two block tag keys. Blocks go through add, which
 * also registers a block item and records the block in BLOCKS; items go through item and land in
 * ITEMS. register hooks the two lists into the shared creative tabs, and oreFor picks which ore
 * state should take the place of a given block.
 */
package com.pelvanor.tempest.art;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.world.gen.ore.MagicOreGen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;

/**
 * Magic Ore: the ore blocks, the Magisteel block and the raw ore,
 * nugget and ingot items.
 */
public final class MagicOre {
    private MagicOre() {
    }

    /**
     * Block items reach the blocks tab through this list; ITEMS holds only the standalone items.
     */
    public static final List<Block> BLOCKS = new ArrayList<>();
    public static final List<Item> ITEMS = new ArrayList<>();

    /**
     * Only the key is created here; which blocks belong to the tag comes from tag data.
     */
    public static final TagKey<Block> TURNS_TO_MAGIC_ORE =
            TagKey.create(Registries.BLOCK, PelvanorTempest.id("turns_to_magic_ore"));
    public static final TagKey<Block> MAGIC_ORES =
            TagKey.create(Registries.BLOCK, PelvanorTempest.id("magic_ores"));

    /**
     * UniformInt.of(2, 5) drops between 2 and 5 experience, both ends included; the ore also gives
     * a constant light level of 2.
     */
    public static final Block MAGIC_ORE = add("magic_ore",
            props -> new DropExperienceBlock(UniformInt.of(2, 5), props),
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .instrument(NoteBlockInstrument.BASEDRUM)
                    .requiresCorrectToolForDrops()
                    .strength(3.0F, 3.0F)
                    .sound(TempestSoundTypes.ROCK)
                    .lightLevel(state -> 2));

    /**
     * Harder than the plain ore (4.5 against 3.0) but with the same blast resistance of 3.
     */
    public static final Block DEEPSLATE_MAGIC_ORE = add("deepslate_magic_ore",
            props -> new DropExperienceBlock(UniformInt.of(2, 5), props),
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.DEEPSLATE)
                    .instrument(NoteBlockInstrument.BASEDRUM)
                    .requiresCorrectToolForDrops()
                    .strength(4.5F, 3.0F)
                    .sound(TempestSoundTypes.DENSE_ROCK)
                    .lightLevel(state -> 2));

    /**
     * Plain Block with no behaviour of its own; it reaches the tab through BLOCKS like the ores.
     */
    public static final Block MAGISTEEL_BLOCK = add("magisteel_block",
            Block::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .instrument(NoteBlockInstrument.IRON_XYLOPHONE)
                    .requiresCorrectToolForDrops()
                    .strength(5.0F, 6.0F)
                    .sound(TempestSoundTypes.steps(SoundType.IRON)));

    /**
     * Registered after the blocks because of field order; these three have no block and sit in
     * ITEMS only.
     */
    public static final Item RAW_MAGIC_ORE = item("raw_magic_ore");
    public static final Item MAGISTEEL_NUGGET = item("magisteel_nugget");
    public static final Item MAGISTEEL_INGOT = item("magisteel_ingot");

    /**
     * Same steps as the lair helper: id-stamped properties, block, block item under the same name,
     * then the block is recorded in BLOCKS.
     */
    private static Block add(String name, Function<BlockBehaviour.Properties, Block> factory,
                             BlockBehaviour.Properties properties) {
        ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        Block block = Registry.register(BuiltInRegistries.BLOCK, blockKey,
                factory.apply(properties.setId(blockKey)));

        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));

        BLOCKS.add(block);
        return block;
    }

    /**
     * Registers an Item with default properties plus its id and appends it to ITEMS so the items
     * tab lists it.
     */
    private static Item item(String name) {
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        Item item = Registry.register(BuiltInRegistries.ITEM, itemKey,
                new Item(new Item.Properties().setId(itemKey)));
        ITEMS.add(item);
        return item;
    }

    /**
     * Ore generation is registered first. The two listeners then add blocks and items to the
     * shared pelvanor_blocks and pelvanor_items tabs. Each extra call would add the listeners again.
     */
    public static void register() {
        MagicOreGen.register();

        ResourceKey<CreativeModeTab> blocks = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_blocks"));
        // A Block is accepted directly because it is item-like, so the tab shows each block's
        // registered item.
        CreativeModeTabEvents.modifyOutputEvent(blocks)
                .register(output -> BLOCKS.forEach(output::accept));

        ResourceKey<CreativeModeTab> items = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_items"));
        // Lists the raw ore, nugget and ingot in the order the fields were declared.
        CreativeModeTabEvents.modifyOutputEvent(items)
                .register(output -> ITEMS.forEach(output::accept));
    }

    /**
     * The magic ore variant for a replaced block: deepslate-like blocks
     * get the deepslate ore, everything else the plain one.
     */
    public static BlockState oreFor(BlockState replaced) {
        // Either test selects deepslate: deepslate itself is in the replaceables tag, a block with
        // id path deepslate_bricks matches by name even if untagged, and stone fails both and gets
        // the plain ore; the path test ignores the namespace.
        if (replaced.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES)
                || BuiltInRegistries.BLOCK.getKey(
                replaced.getBlock()).getPath().startsWith("deepslate")) {
            return DEEPSLATE_MAGIC_ORE.defaultBlockState();
        }
        // Anything that matches neither test, including blocks from other namespaces, gets the
        // plain ore.
        return MAGIC_ORE.defaultBlockState();
    }
}
