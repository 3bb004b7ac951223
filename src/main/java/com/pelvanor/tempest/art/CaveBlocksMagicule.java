package com.pelvanor.tempest.art;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.world.gen.caves.magicule.MagiculeCaves;
import com.pelvanor.tempest.world.magicule.MagiculeDensity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AmethystBlock;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.SeagrassBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The magicule cave blocks: the charged magicule crystals, the veined slate around them, and the
 * Siss flooded-chamber blocks (limestone, mud, glowreed and eelgrass). {@link #register()} also
 * registers the magicule cave features.
 */
public final class CaveBlocksMagicule {

    private CaveBlocksMagicule() {
    }

    /**
     * How strongly a crystal is charged, from the magicule density where it formed: 0 (thin) to 3
     * (dense). The crystal's light rises with it. Declared above the blocks, which read it while
     * they are built.
     */
    public static final IntegerProperty CHARGE = IntegerProperty.create("charge", 0, 3);

    /**
     * Must stay above every block field: static fields initialise in textual order and add()
     * appends here.
     */
    public static final List<Block> ALL = new ArrayList<>();

    public static final Block MAGICULE_CRYSTAL_BLOCK = add("magicule_crystal_block", Crystal::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).requiresCorrectToolForDrops()
                    .strength(1.5f).sound(TempestSoundTypes.CRYSTAL)
                    .lightLevel(s -> 6 + 2 * s.getValue(CHARGE)));

    /** 7 pixels tall and inset 3 pixels from the sides of its face; a piston pops it off. */
    public static final Block MAGICULE_CRYSTAL_CLUSTER = add("magicule_crystal_cluster", Cluster::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).forceSolidOn().noOcclusion()
                    .strength(1.5f).sound(TempestSoundTypes.CRYSTAL)
                    .lightLevel(s -> 4 + 2 * s.getValue(CHARGE))
                    .pushReaction(PushReaction.DESTROY));

    /** Slate shot through with crystal; it glows faintly and drops experience when mined. */
    public static final Block CRYSTAL_VEINED_SLATE = add("crystal_veined_slate",
            p -> new net.minecraft.world.level.block.DropExperienceBlock(
                    net.minecraft.util.valueproviders.UniformInt.of(1, 3), p),
            BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(3.0f, 6f).sound(TempestSoundTypes.DENSE_ROCK).lightLevel(s -> 3));

    public static final Block SISS_LIMESTONE = add("siss_limestone", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_WHITE)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(1.2f, 6f).sound(TempestSoundTypes.LIMESTONE));

    /** The soft bed of the flooded chambers. */
    public static final Block SISS_MUD = add("siss_mud", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_CYAN).strength(0.5f)
                    .sound(TempestSoundTypes.MUD));

    /** A glowing reed of the chamber shallows; it stands in water or in air. */
    public static final Block GLOWREED = add("glowreed", Glowreed::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN).noCollision().instabreak()
                    .sound(TempestSoundTypes.WET_PLANT).lightLevel(s -> 7)
                    .pushReaction(PushReaction.DESTROY));

    /** Underwater grass of the deeper chamber floor. */
    public static final Block CAVE_EELGRASS = add("cave_eelgrass", SeagrassBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.WATER).replaceable().noCollision().instabreak()
                    .sound(TempestSoundTypes.WET_PLANT).pushReaction(PushReaction.DESTROY));

    /**
     * The charge for a magicule density (0..1): 0 below 0.55, where crystals start forming, then one
     * step for each further 0.15, e.g. 0.6 gives 0, 0.75 gives 1 and 1.0 gives 3.
     */
    public static int chargeFor(double density) {
        return Math.max(0, Math.min(3, (int) ((density - 0.55) / 0.15)));
    }

    /**
     * {@code state} with its charge set from the magicule density at {@code pos}. The density is
     * only known on the server, so on any other level, or for a block without a charge, the state
     * comes back unchanged.
     */
    public static BlockState charged(BlockState state, LevelAccessor level, BlockPos pos) {
        ServerLevel server = level instanceof ServerLevel s ? s
                : level instanceof WorldGenLevel w ? w.getLevel() : null;
        if (server == null || !state.hasProperty(CHARGE)) return state;
        return state.setValue(CHARGE, chargeFor(MagiculeDensity.density(server, pos)));
    }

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

    /** Must run once: each call adds another tab listener and registers the features again. */
    public static void register() {
        MagiculeCaves.register();
        ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_blocks"));
        CreativeModeTabEvents.modifyOutputEvent(tab).register(output -> ALL.forEach(output::accept));
    }

    /** A crystal block carrying {@link #CHARGE}; placed by hand it is uncharged. */
    public static class Crystal extends AmethystBlock {

        public Crystal(BlockBehaviour.Properties props) {
            super(props);
            registerDefaultState(defaultBlockState().setValue(CHARGE, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(CHARGE);
        }
    }

    /** A crystal cluster carrying {@link #CHARGE} besides its facing and water. */
    public static class Cluster extends AmethystClusterBlock {

        public Cluster(BlockBehaviour.Properties props) {
            super(7f, 3f, props);
            registerDefaultState(defaultBlockState().setValue(CHARGE, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            builder.add(CHARGE);
        }
    }

    /**
     * A reed on the chamber bed, standing in shallow water ({@link #WATERLOGGED}) or on a dry bank.
     */
    public static class Glowreed extends BushBlock {

        public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

        public Glowreed(BlockBehaviour.Properties props) {
            super(props);
            registerDefaultState(defaultBlockState().setValue(WATERLOGGED, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(WATERLOGGED);
        }

        @Override
        protected boolean mayPlaceOn(BlockState below, BlockGetter level, BlockPos pos) {
            return below.is(SISS_MUD) || below.is(SISS_LIMESTONE) || below.is(BlockTags.DIRT)
                    || below.is(BlockTags.SAND) || below.is(Blocks.CLAY) || below.is(Blocks.GRAVEL);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            // Placed into a water source it keeps the water.
            return defaultBlockState().setValue(WATERLOGGED,
                    ctx.getLevel().getFluidState(ctx.getClickedPos()).getType() == Fluids.WATER);
        }

        @Override
        protected FluidState getFluidState(BlockState state) {
            return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
        }

        @Override
        protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                         BlockPos pos, Direction dir, BlockPos neighbourPos,
                                         BlockState neighbour, RandomSource random) {
            // The water it stands in keeps flowing into its neighbours.
            if (state.getValue(WATERLOGGED)) {
                ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
            }
            return super.updateShape(state, level, ticks, pos, dir, neighbourPos, neighbour, random);
        }
    }
}
