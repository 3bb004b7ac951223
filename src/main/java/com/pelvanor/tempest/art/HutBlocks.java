/*
 * Registers goblin hut building blocks and their items as the class's static fields initialize, in
 * declaration order. Each field goes through add, which registers the block and a matching
 * BlockItem and records the block in a shared list. Stair fields go through stairs, which copies
 * an already registered base block. Calling register afterwards sets fire behaviour for the
 * flammable blocks and appends every recorded block to the mod's creative tab.
 */
package com.pelvanor.tempest.art;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.registry.FlammableBlockRegistry;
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
import net.minecraft.world.level.material.PushReaction;

/**
 * Goblin hut blocks: thatch (leaf, mossy leaf, straw) with stairs and slabs, wattle, daub,
 * pole and stake, plus the fibre ROPE. Each block is registered together with its item.
 */
public final class HutBlocks {
	private HutBlocks() {}

	/**
	 * Must be declared above the block fields: static fields initialize top to bottom, so add
	 * would otherwise append to a list that is still null.
	 */
	private static final List<Block> ALL = new ArrayList<>();

	/**
	 * Gives each thatch variant's full block and slab the same settings; the single strength value
	 * sets both hardness and blast resistance to 0.6.
	 */
	private static BlockBehaviour.Properties thatch(final MapColor c) {
		return BlockBehaviour.Properties.of().mapColor(c).strength(0.6F)
				.sound(TempestSoundTypes.steps(SoundType.GRASS)).ignitedByLava();
	}

	public static final Block LEAF_THATCH = add("goblin_leaf_thatch", Block::new,
			thatch(MapColor.TERRACOTTA_BROWN));
	/**
	 * Stairs copy the base block, so LEAF_THATCH has to be initialized on the line above first.
	 */
	public static final Block LEAF_THATCH_STAIRS = stairs("goblin_leaf_thatch_stairs", LEAF_THATCH);
	public static final Block LEAF_THATCH_SLAB = add("goblin_leaf_thatch_slab", SlabBlock::new,
			thatch(MapColor.TERRACOTTA_BROWN));

	public static final Block MOSSY_LEAF_THATCH = add("goblin_mossy_leaf_thatch", Block::new,
			thatch(MapColor.TERRACOTTA_GREEN));
	public static final Block MOSSY_LEAF_THATCH_STAIRS = stairs("goblin_mossy_leaf_thatch_stairs", MOSSY_LEAF_THATCH);
	public static final Block MOSSY_LEAF_THATCH_SLAB = add("goblin_mossy_leaf_thatch_slab", SlabBlock::new,
			thatch(MapColor.TERRACOTTA_GREEN));

	public static final Block STRAW_THATCH = add("goblin_straw_thatch", Block::new,
			thatch(MapColor.SAND));
	public static final Block STRAW_THATCH_STAIRS = stairs("goblin_straw_thatch_stairs", STRAW_THATCH);
	public static final Block STRAW_THATCH_SLAB = add("goblin_straw_thatch_slab", SlabBlock::new,
			thatch(MapColor.SAND));

	public static final Block WATTLE = add("goblin_wattle", Block::new,
			BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(1.2F)
					.sound(TempestSoundTypes.steps(SoundType.WOOD)).ignitedByLava());

	/**
	 * Shared by the three daub variants, which differ only in name; unlike the other hut blocks
	 * these are not set to ignite from lava.
	 */
	private static BlockBehaviour.Properties daub() {
		return BlockBehaviour.Properties.of().mapColor(MapColor.DIRT).strength(0.9F)
				.sound(TempestSoundTypes.steps(SoundType.PACKED_MUD));
	}
	public static final Block DAUB = add("goblin_daub", Block::new, daub());
	public static final Block CRACKED_DAUB = add("goblin_cracked_daub", Block::new, daub());
	public static final Block PATCHED_DAUB = add("goblin_patched_daub", Block::new, daub());

	/** Upright support pole. */
	public static final Block POLE = add("goblin_pole", PoleBlock::new,
			BlockBehaviour.Properties.of().mapColor(MapColor.PODZOL).strength(1.0F)
					.sound(TempestSoundTypes.steps(SoundType.WOOD)).noOcclusion().ignitedByLava());
	/** Barricade/garden stake. */
	public static final Block STAKE = add("goblin_stake", StakeBlock::new,
			BlockBehaviour.Properties.of().mapColor(MapColor.PODZOL).strength(2.0F, 3.0F)
					.sound(TempestSoundTypes.steps(SoundType.WOOD)).noOcclusion().ignitedByLava());
	/** Fibre ROPE: no collision, popped off when pushed by a piston. */
	public static final Block ROPE = add("goblin_rope", RopeBlock::new,
			BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(0.3F)
					.sound(TempestSoundTypes.steps(SoundType.WOOL)).noCollision().noOcclusion().ignitedByLava()
					.pushReaction(PushReaction.DESTROY));

	private static Block stairs(final String name, final Block base) {
		// The stair uses the base block's default state as its model state and copies its
		// properties in full; add then sets the stair's own registry id on the copy.
		return add(name, p -> new StairBlock(base.defaultBlockState(), p), BlockBehaviour.Properties.ofFullCopy(base));
	}

	private static Block add(final String name, final Function<BlockBehaviour.Properties, Block> make,
	                         final BlockBehaviour.Properties props) {
		// The block and its item are built from the same name, so both share one id and the item's
		// translation comes from the block through useBlockDescriptionPrefix.
		final ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
		// The id must be on the properties before make builds the block, because the constructor
		// receives those properties.
		final Block block = Registry.register(BuiltInRegistries.BLOCK, key, make.apply(props.setId(key)));
		final ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
		Registry.register(BuiltInRegistries.ITEM, itemKey,
				new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
		// The list keeps registration order, which later becomes the creative tab order.
		ALL.add(block);
		return block;
	}

	/** Registers flammability and adds all hut blocks to the creative tab. */
	public static void register() {
		final FlammableBlockRegistry fire = FlammableBlockRegistry.getDefaultInstance();
		// Thatch, its stairs and slabs, and rope get burn chance 60 and spread chance 20, so they
		// catch fire far sooner than the wooden pieces below, which use burn chance 5.
		for (final Block b : List.of(LEAF_THATCH, LEAF_THATCH_STAIRS, LEAF_THATCH_SLAB,
				MOSSY_LEAF_THATCH, MOSSY_LEAF_THATCH_STAIRS, MOSSY_LEAF_THATCH_SLAB,
				STRAW_THATCH, STRAW_THATCH_STAIRS, STRAW_THATCH_SLAB, ROPE))
			fire.add(b, 60, 20);
		// Daub blocks are left out of both loops, so fire does not treat them as flammable.
		for (final Block b : List.of(WATTLE, POLE, STAKE)) fire.add(b, 5, 20);
		final ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
				PelvanorTempest.id("pelvanor_blocks"));
		// The listener runs each time this tab's contents are built and appends all registered hut
		// blocks after the tab's existing entries.
		CreativeModeTabEvents.modifyOutputEvent(tab).register(out -> ALL.forEach(out::accept));
	}
}
