package com.pelvanor.tempest.art;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.registry.FlammableBlockRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The shared cave blocks: the jura roots that run through cave rock, the stone they wrap, the
 * glowing root moss and the hanging roots, plus the two plant kinds other cave groups build on,
 * {@link Glowcap} and {@link HangingRoots}.
 */
public final class CaveBlocks {

    private CaveBlocks() {
    }

    /**
     * Must stay above every block field: static fields initialise in textual order and add()
     * appends here.
     */
    public static final List<Block> ALL = new ArrayList<>();

    /** A root strand; the root columns lay it along X or Z through the rock. */
    public static final Block JURA_ROOT = add("jura_root", RotatedPillarBlock::new,
            Blocks.logProperties(MapColor.PODZOL, MapColor.TERRACOTTA_BROWN, TempestSoundTypes.WOOD)
                    .strength(2.0f));

    public static final Block ROOT_WRAPPED_STONE = add("root_wrapped_stone", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(1.5f, 6f).sound(TempestSoundTypes.ROCK));

    /** Moss grown over the roots; it gives a dim light. */
    public static final Block GLOWING_ROOT_MOSS = add("glowing_root_moss", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN).strength(0.1f)
                    .sound(TempestSoundTypes.PLANT).lightLevel(s -> 7));

    /** Roots hanging from a cave ceiling. They lengthen slowly while their tip hangs over air. */
    public static final Block HANGING_JURA_ROOTS = add("hanging_jura_roots", HangingRoots::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.DIRT).noCollision().instabreak()
                    .replaceable().randomTicks().sound(TempestSoundTypes.WET_PLANT)
                    .ignitedByLava().pushReaction(PushReaction.DESTROY));

    private static Block add(String id, Function<BlockBehaviour.Properties, Block> factory,
                             BlockBehaviour.Properties props) {
        ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(id));
        Block block = Registry.register(BuiltInRegistries.BLOCK, blockKey, factory.apply(props.setId(blockKey)));
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(id));
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        ALL.add(block);
        return block;
    }

    /** Must run once: each call adds another tab listener. */
    public static void register() {
        FlammableBlockRegistry flammable = FlammableBlockRegistry.getDefaultInstance();
        // Burn chance, then spread chance.
        flammable.add(JURA_ROOT, 5, 5);
        flammable.add(HANGING_JURA_ROOTS, 30, 60);
        ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_blocks"));
        CreativeModeTabEvents.modifyOutputEvent(tab).register(output -> ALL.forEach(output::accept));
    }

    /**
     * A small cave plant on any sturdy floor, stone included. Its light, if any, comes from its
     * properties. On random ticks it now and then spreads to a free spot beside it, until a patch
     * is dense.
     */
    public static class Glowcap extends BushBlock {

        public Glowcap(BlockBehaviour.Properties props) {
            super(props);
        }

        @Override
        protected boolean mayPlaceOn(BlockState below, BlockGetter level, BlockPos pos) {
            return below.isFaceSturdy(level, pos, Direction.UP);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // One try in 25 random ticks.
            if (random.nextInt(25) != 0) return;
            // Five of the same plant within 3 blocks across and 1 up or down stop the spread.
            int near = 0;
            for (BlockPos p : BlockPos.betweenClosed(pos.offset(-3, -1, -3), pos.offset(3, 1, 3))) {
                if (level.getBlockState(p).is(this) && ++near >= 5) return;
            }
            BlockPos to = pos.offset(random.nextInt(3) - 1, random.nextInt(3) - 1, random.nextInt(3) - 1);
            if (level.isEmptyBlock(to) && state.canSurvive(level, to)) {
                // Flag 2 sends the change to clients without neighbour updates.
                level.setBlock(to, defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Hanging roots: a {@link HangingMossBlock} whose tip grows one piece down on a random tick,
     * one time in ten, while the block below is air and the strand is shorter than
     * {@link #MAX_LENGTH}.
     */
    public static class HangingRoots extends HangingMossBlock {

        public static final int MAX_LENGTH = 6;

        public HangingRoots(BlockBehaviour.Properties props) {
            super(props);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            if (!state.getValue(TIP) || random.nextInt(10) != 0) return;
            BlockPos below = pos.below();
            if (!level.getBlockState(below).isAir()) return;
            int length = 1;
            while (length < MAX_LENGTH && level.getBlockState(pos.above(length)).is(this)) {
                length++;
            }
            if (length >= MAX_LENGTH) return;
            level.setBlock(below, defaultBlockState().setValue(TIP, true), Block.UPDATE_CLIENTS);
            level.setBlock(pos, state.setValue(TIP, false), Block.UPDATE_CLIENTS);
        }
    }
}
