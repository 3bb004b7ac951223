/*
 * Registers the sealed cave's fluid, blocks and items as static fields, so every registration runs
 * once, in declaration order, when the class is first loaded. It also defines the block classes
 * behind those fields. The add helper registers each block with a matching block item and records
 * it in ALL, which register() later hands to a creative tab together with the bucket. Block-state
 * properties are declared above the blocks that use them, because the block constructors read them
 * during class initialization. Spires take their direction and thickness from the blocks above and
 * below, and seal circle tiles take their pattern piece from their x and z position.
 */
package com.pelvanor.tempest.art;

import com.mojang.serialization.MapCodec;
import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.material.WaterFluid;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Blocks for the sealed cave (封じの洞窟): its water (魔力水), rock and turf, plants, spires,
 * seal circle tiles and the seal barrier.
 */
public final class SealedCaveBlocks {

    /**
     * Filled by add() during static initialization, in declaration order, which is also the order
     * the blocks appear in the creative tab. Blocks registered through block() alone, such as the
     * fluid's block, are not in it.
     */
    public static final List<Block> ALL = new ArrayList<>();

    private SealedCaveBlocks() {
    }

    // -- 魔力水 (Magiwater) --------------------------------------------------------------------

    /** The mana lake's water: flow/handling of water, different fluid (so it is not plain water). */
    public static final Magiwater.Source MAGIWATER = Registry.register(
            BuiltInRegistries.FLUID, PelvanorTempest.id("magiwater"), new Magiwater.Source());
    /**
     * Both fluid instances must be registered before MAGIWATER_BLOCK and MAGIWATER_BUCKET below,
     * because those constructors receive MAGIWATER and would otherwise get null.
     */
    public static final Magiwater.Flowing FLOWING_MAGIWATER = Registry.register(
            BuiltInRegistries.FLUID, PelvanorTempest.id("flowing_magiwater"), new Magiwater.Flowing());

    /**
     * Copies all of water's block properties, then overrides the map colour and gives every state
     * light level 4. It is registered through block(), so it has no block item and is not in ALL.
     */
    public static final Block MAGIWATER_BLOCK = block("magiwater",
            p -> new LiquidBlock(MAGIWATER, p),
            BlockBehaviour.Properties.ofFullCopy(Blocks.WATER)
                    .mapColor(MapColor.DIAMOND).lightLevel(s -> 4));
    /**
     * The empty bucket is left behind when this item is used up as a crafting ingredient, and the
     * filled bucket stacks to 1.
     */
    public static final Item MAGIWATER_BUCKET = item("magiwater_bucket",
            p -> new BucketItem(MAGIWATER, p.craftRemainder(Items.BUCKET).stacksTo(1)));

    // -- blocks ---------------------------------------------------------------------------------

    /** 深海岩 — the lake's dark deep rock. */
    public static final Block SEALED_CAVE_ROCK = add("sealed_cave_rock",
            Block::new, rock());
    /**
     * A second rock() call, so the slab gets its own Properties instance carrying its own id.
     */
    public static final Block SEALED_CAVE_ROCK_SLAB = add("sealed_cave_rock_slab",
            SlabBlock::new, rock());

    /** 海潜草の芝 — the seafloor turf the plants grow in. */
    public static final Block HIPOKUTE_TURF = add("hipokute_turf",
            Block::new, turf());
    public static final Block HIPOKUTE_TURF_SLAB = add("hipokute_turf_slab",
            SlabBlock::new, turf());

    /** 海潜草 — the lake's grass, here as single plants (see {@link HipokutePlant}). */
    public static final Block HIPOKUTE_PLANT = add("hipokute_plant",
            HipokutePlant::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.PLANT).noCollision().instabreak()
                    .sound(TempestSoundTypes.PLANT)
                    .offsetType(BlockBehaviour.OffsetType.XZ)
                    .pushReaction(PushReaction.DESTROY));

    /** The cave's spires, standing or hanging (see {@link Spire}). */
    public static final EnumProperty<SpirePart> THICKNESS = EnumProperty.create("thickness", SpirePart.class);
    /**
     * THICKNESS has to be initialized before this line, because Spire's constructor and state
     * definition use it while the block is built here.
     */
    public static final Block SEALED_CAVE_SPIRE = add("sealed_cave_spire",
            Spire::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.DEEPSLATE).noOcclusion()
                    .sound(TempestSoundTypes.DRIPSTONE)
                    .strength(1.5F, 3.0F).requiresCorrectToolForDrops()
                    .dynamicShape().pushReaction(PushReaction.DESTROY));

    /** 輝力結晶 — a tile of the seal circle carpet. */
    /** The side length in blocks of the square the seal circle tiles repeat over. */
    public static final int CIRCLE = 21;
    /**
     * Allows 0 to 440, the 21 × 21 = 441 pieces tileAt can return. The upper bound has to stay
     * CIRCLE * CIRCLE - 1 if CIRCLE changes, or setValue in getStateForPlacement would reject the
     * larger values.
     */
    public static final IntegerProperty TILE = IntegerProperty.create("tile", 0, 440);
    public static final Block SEAL_CIRCLE = add("seal_circle",
            SealCircle::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.GOLD).strength(0.2F)
                    .sound(TempestSoundTypes.CRYSTAL).lightLevel(s -> 5)
                    .noOcclusion().pushReaction(PushReaction.DESTROY));

    /** 封印の壁 — the seal barrier (see {@link SealBarrier}). */
    public static final BooleanProperty SEALED = BooleanProperty.create("sealed");
    /**
     * Hardness 0.6 lets an unsealed barrier be mined quickly, while the resistance of 3,600,000
     * keeps explosions from breaking it in either state.
     */
    public static final Block SEAL_BARRIER = add("seal_barrier",
            SealBarrier::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.DIAMOND).strength(0.6F, 3_600_000F)
                    .sound(TempestSoundTypes.CRYSTAL).lightLevel(s -> 9)
                    .noOcclusion().isValidSpawn((s, l, p, t) -> false)
                    .isRedstoneConductor((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false)
                    .pushReaction(PushReaction.BLOCK));

    // -- property presets -----------------------------------------------------------------------

    private static BlockBehaviour.Properties rock() {
        // Builds a new Properties object on each call instead of sharing one, because block()
        // writes each block's id into the properties it is given.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.DEEPSLATE).instrument(NoteBlockInstrument.BASEDRUM)
                .requiresCorrectToolForDrops().strength(2.5F, 6.0F)
                .sound(TempestSoundTypes.DENSE_ROCK);
    }

    /**
     * Follows the same fresh-object rule as rock(), so the turf and the turf slab each get their
     * own instance.
     */
    private static BlockBehaviour.Properties turf() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.WARPED_NYLIUM).strength(0.6F)
                .sound(TempestSoundTypes.TURF);
    }

    // -- registration helpers ---------------------------------------------------------------------

    /** Registers the block without an item. */
    private static Block block(String name, Function<BlockBehaviour.Properties, Block> make,
                               BlockBehaviour.Properties props) {
        // The id is set on the properties before make.apply builds the block, because the block
        // reads its key from the properties when it is constructed.
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.BLOCK, key,
                make.apply(props.setId(key)));
    }

    /**
     * Registers the block through block(), then a BlockItem under the same id whose name comes
     * from the block's translation key, and appends the block to ALL.
     */
    private static Block add(String name, Function<BlockBehaviour.Properties, Block> make,
                             BlockBehaviour.Properties props) {
        Block b = block(name, make, props);
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(b, new Item.Properties().setId(itemKey)
                        .useBlockDescriptionPrefix()));
        ALL.add(b);
        return b;
    }

    /**
     * Registers a standalone item. make receives Properties that already carry the item's key, so
     * callers only add their own settings.
     */
    private static Item item(String name, Function<Item.Properties, Item> make) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key,
                make.apply(new Item.Properties().setId(key)));
    }

    /** Puts the blocks (registered in static init) and the bucket in the mod creative tab. */
    public static void register() {
        // Calling this static method first initializes the class, so every registration above has
        // run and ALL is complete before the listener is attached.
        ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_blocks"));
        // The lambda runs whenever the tab's contents are built, not now, and appends to whatever
        // the tab already lists.
        CreativeModeTabEvents.modifyOutputEvent(tab).register(out -> {
            // Blocks come first in ALL's order, and the bucket comes last.
            ALL.forEach(out::accept);
            out.accept(MAGIWATER_BUCKET);
        });
    }

    // -- the fluid --------------------------------------------------------------------------------

    /**
     * 魔力水 (Magiwater): plain water's rules, but a different fluid with its own bucket and block.
     */
    public abstract static class Magiwater extends WaterFluid {

        /**
         * The inherited water rules use these to pick which of the two forms to place when the
         * fluid spreads or forms a new source.
         */
        @Override
        public Fluid getFlowing() {
            return FLOWING_MAGIWATER;
        }

        @Override
        public Fluid getSource() {
            return MAGIWATER;
        }

        @Override
        public Item getBucket() {
            // Filling an empty bucket from this fluid yields this bucket.
            return MAGIWATER_BUCKET;
        }

        @Override
        public BlockState createLegacyBlock(FluidState state) {
            // Maps a fluid state to a MAGIWATER_BLOCK state. getLegacyLevel gives 0 for a source
            // and 8 minus the amount for a flow, so a flowing amount of 6 becomes level 2.
            return MAGIWATER_BLOCK.defaultBlockState().setValue(
                    LiquidBlock.LEVEL, getLegacyLevel(state));
        }

        @Override
        public boolean isSame(Fluid fluid) {
            // Treats its own two forms as one fluid when spreading and merging, while plain water
            // counts as a different fluid.
            return fluid == MAGIWATER || fluid == FLOWING_MAGIWATER;
        }

        public static class Source extends Magiwater {

            @Override
            public int getAmount(FluidState state) {
                // A source always counts as the full 8. It has no LEVEL property to read.
                return 8;
            }

            @Override
            public boolean isSource(FluidState state) {
                return true;
            }
        }

        public static class Flowing extends Magiwater {

            @Override
            protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
                // super adds the inherited fluid properties, and LEVEL is added on top so the
                // flowing form can store its amount.
                super.createFluidStateDefinition(builder);
                builder.add(LEVEL);
            }

            @Override
            public int getAmount(FluidState state) {
                // Reads the stored flow amount, which ranges from 1 to 8.
                return state.getValue(LEVEL);
            }

            @Override
            public boolean isSource(FluidState state) {
                return false;
            }
        }
    }

    // -- the cave's spires ------------------------------------------------------------------------

    /**
     * The cave's spire, standing (pointing up) or hanging (pointing down). A spire with no
     * spire ahead of it is the {@link SpirePart#TIP TIP}; one with a spire ahead is the
     * {@link SpirePart#BASE BASE}, or the {@link SpirePart#MIDDLE MIDDLE} when it also rests
     * on a spire of the same direction.
     */
    public static class Spire extends Block {

        /**
         * All sizes are in 1/16 units. A standing tip rises 14 from the floor of its cell and a
         * hanging tip drops 14 from the ceiling, while middle and base are full height and 6 and
         * 10 wide.
         */
        private static final VoxelShape TIP = Block.box(6, 0, 6, 10, 14, 10);
        private static final VoxelShape TIP_DOWN = Block.box(6, 2, 6, 10, 16, 10);
        private static final VoxelShape MIDDLE = Block.box(5, 0, 5, 11, 16, 11);
        private static final VoxelShape BASE = Block.box(3, 0, 3, 13, 16, 13);

        /**
         * The default state is a standing tip; placement sets both values.
         */
        public Spire(BlockBehaviour.Properties props) {
            super(props);
            registerDefaultState(stateDefinition.any()
                    .setValue(BlockStateProperties.VERTICAL_DIRECTION, Direction.UP)
                    .setValue(THICKNESS, SpirePart.TIP));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // Both properties must be defined here, or the setValue calls in the constructor would
            // fail.
            builder.add(BlockStateProperties.VERTICAL_DIRECTION, THICKNESS);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                      CollisionContext ctx) {
            // Only the tip depends on direction. The middle and base boxes are symmetric in y and
            // serve both ways.
            return switch (state.getValue(THICKNESS)) {
                case TIP -> state.getValue(BlockStateProperties.VERTICAL_DIRECTION) == Direction.UP
                        ? TIP : TIP_DOWN;
                case MIDDLE -> MIDDLE;
                case BASE -> BASE;
            };
        }

        /** Whether the block behind {@code pos} can hold a spire pointing the {@code pointing} way. */
        private static boolean holds(LevelReader level, BlockPos pos, Direction pointing) {
            // For a standing spire, back is the block below; for a hanging one, it is the block
            // above.
            BlockPos back = pos.relative(pointing.getOpposite());
            BlockState s = level.getBlockState(back);
            // A spire behind counts only if it points the same way, so standing and hanging spires
            // never hold each other up.
            if (s.getBlock() instanceof Spire) {
                return s.getValue(BlockStateProperties.VERTICAL_DIRECTION) == pointing;
            }
            // Any other block must have a sturdy face toward the spire, for example the top face
            // of the stone under a standing spire.
            return s.isFaceSturdy(level, back, pointing);
        }

        /** The part of the block: TIP with no spire ahead, MIDDLE between spires, BASE at the root. */
        private static SpirePart part(LevelReader level, BlockPos pos, Direction pointing) {
            // Example, a standing column of three on stone: the lowest has a spire ahead and stone
            // behind, so it is BASE. The middle has spires on both sides, so it is MIDDLE. The top
            // has nothing ahead, so it is TIP. A column of two gives BASE then TIP.
            BlockState ahead = level.getBlockState(pos.relative(pointing));
            BlockState back = level.getBlockState(pos.relative(pointing.getOpposite()));
            boolean more = ahead.getBlock() instanceof Spire
                    && ahead.getValue(BlockStateProperties.VERTICAL_DIRECTION) == pointing;
            boolean onSpire = back.getBlock() instanceof Spire
                    && back.getValue(BlockStateProperties.VERTICAL_DIRECTION) == pointing;
            // Because ahead is checked first, a spire with nothing ahead is a TIP even when it
            // rests on another spire.
            if (!more) return SpirePart.TIP;
            return onSpire ? SpirePart.MIDDLE : SpirePart.BASE;
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            // Clicking the underside of a block makes the spire hang. Any other face, including
            // the sides, starts with standing.
            Direction pointing = ctx.getClickedFace() == Direction.DOWN
                    ? Direction.DOWN : Direction.UP;
            if (!holds(ctx.getLevel(), ctx.getClickedPos(), pointing)) {
                // fall back to the other way if that one is held instead
                pointing = pointing.getOpposite();
                // Returning null cancels the placement when neither the block below nor the block
                // above can hold the spire.
                if (!holds(ctx.getLevel(), ctx.getClickedPos(), pointing)) return null;
            }
            // Neighbouring spires adjust their own thickness through updateShape once this block
            // is placed.
            return defaultBlockState()
                    .setValue(BlockStateProperties.VERTICAL_DIRECTION, pointing)
                    .setValue(THICKNESS, part(ctx.getLevel(), ctx.getClickedPos(), pointing));
        }

        @Override
        protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
            // Uses the same hold test as placement, so a spire never stays where it could not have
            // been placed.
            return holds(level, pos, state.getValue(BlockStateProperties.VERTICAL_DIRECTION));
        }

        @Override
        protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                         BlockPos pos, Direction dir, BlockPos nPos,
                                         BlockState nState, RandomSource random) {
            // Horizontal neighbours affect neither the hold test nor the thickness, so those
            // updates return the state unchanged.
            if (dir.getAxis() != Direction.Axis.Y) return state;
            Direction pointing = state.getValue(BlockStateProperties.VERTICAL_DIRECTION);
            if (!holds(level, pos, pointing)) {
                // Becoming air sends a vertical update to the spire ahead, whose own hold check
                // then fails in turn. Losing the support therefore removes the whole column,
                // starting at the root.
                return Blocks.AIR.defaultBlockState();
            }
            // Thickness is worked out again on every vertical change, so adding or removing a
            // spire ahead or behind reshapes this one.
            return state.setValue(THICKNESS, part(level, pos, pointing));
        }
    }

    // -- 輝力結晶 (the seal circle carpet) -----------------------------------------------

    /**
     * One tile of the seal circle. The pattern repeats every {@link #CIRCLE} blocks along x
     * and z, and each tile takes the piece for its position when placed.
     *
     * <p>Tile {@code n} reads row {@code n / 21}, column {@code n % 21}.
     */
    public static class SealCircle extends CarpetBlock {

        /**
         * The default piece is 0; placement overwrites it from the position.
         */
        public SealCircle(BlockBehaviour.Properties props) {
            super(props);
            registerDefaultState(stateDefinition.any().setValue(TILE, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // TILE must be declared before SEAL_CIRCLE so that it exists when this runs during
            // construction.
            builder.add(TILE);
        }

        /** The pattern piece the tile at {@code pos} holds: x across, z along. */
        public static int tileAt(BlockPos pos) {
            // Example: x = -1, z = 22 gives positiveModulo(22, 21) = 1 and positiveModulo(-1, 21)
            // = 20, so 1 * 21 + 20 = 41, which is row 1, column 20. positiveModulo keeps negative
            // coordinates in 0 to 20, so the pattern runs on without a break across zero.
            return Mth.positiveModulo(pos.getZ(), CIRCLE) * CIRCLE
                    + Mth.positiveModulo(pos.getX(), CIRCLE);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            // The piece is fixed at placement. No method here recomputes it afterwards.
            return defaultBlockState().setValue(TILE, tileAt(ctx.getClickedPos()));
        }
    }

    /**
     * 封印の壁 (the seal barrier): a see-through block that is never a spawn spot, never
     * conducts redstone, does not suffocate and cannot be pushed.
     *
     * <p>While {@code sealed=true} it cannot be broken.
     */
    public static class SealBarrier extends HalfTransparentBlock {

        public SealBarrier(BlockBehaviour.Properties props) {
            super(props);
            // New barriers start unsealed, so they can be broken until their state is set to
            // sealed=true.
            registerDefaultState(stateDefinition.any().setValue(SEALED, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(SEALED);
        }

        @Override
        protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
            // A progress of 0 per tick means mining never finishes, whatever the tool or effects.
            // When unsealed, the normal progress based on hardness applies.
            return state.getValue(SEALED) ? 0F : super.getDestroyProgress(state, player, level, pos);
        }

        // no visual shape, like glass
        @Override
        protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos,
                                            CollisionContext ctx) {
            return Shapes.empty();
        }

        @Override
        protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
            // A shade brightness of 1.0 keeps the barrier from darkening nearby faces through
            // ambient occlusion.
            return 1.0F;
        }

        @Override
        protected boolean propagatesSkylightDown(BlockState state) {
            // Skylight passes down through the barrier, so the space under it keeps its sky light.
            return true;
        }
    }

    // -- 海潜草 (the cave's plant) ------------------------------------------------------------

    /**
     * 海潜草: grows on hipokute turf, moss, dirt and top or double turf slabs; bone meal
     * may spread it to a free spot nearby.
     */
    public static class HipokutePlant extends VegetationBlock implements BonemealableBlock {

        /**
         * The codec is built from the constructor alone, since the block has no fields of its own
         * to encode; codec() returns it.
         */
        public static final MapCodec<HipokutePlant> CODEC = simpleCodec(HipokutePlant::new);

        /**
         * 12 wide and 13 high in 1/16 units, before the random offset is applied.
         */
        private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 13, 14);

        public HipokutePlant(BlockBehaviour.Properties props) {
            super(props);
        }

        @Override
        protected MapCodec<? extends HipokutePlant> codec() {
            return CODEC;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                      CollisionContext ctx) {
            // The XZ offset type shifts each plant's model by an amount derived from its position.
            // Moving the box by the same offset keeps the outline on the model.
            return SHAPE.move(state.getOffset(pos));
        }

        @Override
        protected boolean mayPlaceOn(BlockState s, BlockGetter level, BlockPos pos) {
            // A turf slab counts only when its top half is filled (TOP or DOUBLE), so a plant
            // never sits above a bottom slab's empty upper half.
            return s.is(HIPOKUTE_TURF) || s.is(Blocks.MOSS_BLOCK)
                    || s.is(BlockTags.DIRT)
                    || (s.is(HIPOKUTE_TURF_SLAB) && s.getValue(SlabBlock.TYPE)
                    != SlabType.BOTTOM);
        }

        @Override
        public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state,
                                             BonemealSource source) {
            // Bone meal is always accepted and used up, whether or not a spread follows.
            return true;
        }

        @Override
        public boolean isBonemealSuccess(Level level, RandomSource random,
                                         BlockPos pos, BlockState state, BonemealSource source) {
            // Each use has one chance in three of running performBonemeal.
            return random.nextInt(3) == 0;
        }

        @Override
        public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos,
                                    BlockState state, BonemealSource source) {
            // Makes up to ten random tries. x and z each range over -2 to 2 and y over -1 to 1, so
            // candidates lie in a 5 × 3 × 5 box; for example, draws of 4, 0 and 1 give the offset
            // (2, -1, -1).
            for (int i = 0; i < 10; i++) {
                BlockPos to = pos.offset(random.nextInt(5) - 2, random.nextInt(3) - 1,
                        random.nextInt(5) - 2);
                // canSurvive checks the block beneath through mayPlaceOn, so a try succeeds only
                // on air above valid ground. The first success places one plant and stops; ten
                // misses leave the world unchanged.
                if (level.isEmptyBlock(to) && state.canSurvive(level, to)) {
                    level.setBlock(to, defaultBlockState(), Block.UPDATE_ALL);
                    return;
                }
            }
        }
    }

    /** The position of a spire block within its column. */
    public enum SpirePart implements StringRepresentable {
        TIP, MIDDLE, BASE;

        @Override
        public String getSerializedName() {
            // The lowercase names tip, middle and base are the values stored for the thickness
            // property in saved block states and block state files.
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
