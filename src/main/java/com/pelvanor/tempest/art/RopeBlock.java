/*
 * A block whose state records an axis, a charm level and, for each horizontal side, what the rope
 * is tied to. On placement and on every horizontal neighbour update, connect rebuilds all four
 * sides by classifying each neighbour with sideFor, adds the opposite side when exactly one side
 * is tied, and realigns the axis. The shape for every possible state is computed once in the
 * constructor, and getShape then looks it up. Using a bone or skeleton skull sets the charm and
 * hands any replaced charm back to survival players, while an empty main hand removes it. Rotation
 * and mirroring move side values between directions.
 */
package com.pelvanor.tempest.art;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Rope stretched between posts, stakes, fences, walls and sturdy block faces.
 *
 * Builds its own four-sided N/E/S/W connection model. With a single neighbour the opposite
 * side is drawn as rope too; with nothing adjacent it renders a loose strand along its axis.
 *
 * The charm slot holds a bone or a skeleton skull: right-click with one to hang it on,
 * use with an empty hand to take it back.
 */
public class RopeBlock extends Block {
    /**
     * Kinds of connection per side, stored as state values under their serialized names; on() is
     * true for every kind except NONE and drives both shape building and connection counting.
     */
    public enum Side implements StringRepresentable {
        NONE("none"), ROPE("rope"), POST("post"), STAKE("stake"), FACE("face");

        private final String name;

        Side(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        public boolean on() {
            return this != NONE;
        }
    }

    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    /**
     * 0 means no charm, 1 a bone and 2 a skeleton skull, matching charmItem and charmOf.
     */
    public static final IntegerProperty CHARM = IntegerProperty.create("charm", 0, 2);
    public static final EnumProperty<Side> NORTH = EnumProperty.create("north", Side.class);
    public static final EnumProperty<Side> EAST = EnumProperty.create("east", Side.class);
    public static final EnumProperty<Side> SOUTH = EnumProperty.create("south", Side.class);
    public static final EnumProperty<Side> WEST = EnumProperty.create("west", Side.class);

    /**
     * Iteration follows Direction's declaration order (north, south, west, east), which sets the
     * order connect scans and assigns sides.
     */
    private static final Map<Direction, EnumProperty<Side>> SIDES = new EnumMap<>(Map.of(
            Direction.NORTH, NORTH, Direction.EAST, EAST, Direction.SOUTH, SOUTH, Direction.WEST, WEST));

    // centre: the hanging point at the midline.
    private static final VoxelShape CENTER = Block.box(6.5, 10, 6.5, 9.5, 15, 9.5);
    /**
     * Each arm spans from its block edge to the midline at 8, with CENTER's cross-section and
     * height, so arms and centre join into one continuous bar.
     */
    private static final Map<Direction, VoxelShape> ARM = new EnumMap<>(Map.of(
            Direction.NORTH, Block.box(6.5, 10, 0, 9.5, 15, 8),
            Direction.SOUTH, Block.box(6.5, 10, 8, 9.5, 15, 16),
            Direction.WEST, Block.box(0, 10, 6.5, 8, 15, 9.5),
            Direction.EAST, Block.box(8, 10, 6.5, 16, 15, 9.5)));
    // the charm loop hung below the rope.
    private static final VoxelShape CHARMS = Block.box(3, 2, 3, 13, 12, 13);

    /**
     * Per-instance cache of one shape per block state, filled completely in the constructor: 2
     * axes × 3 charm values × 5⁴ side combinations = 3750 entries.
     */
    private final Map<BlockState, VoxelShape> shapes = new HashMap<>();

    public RopeBlock(Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any()
                .setValue(AXIS, Direction.Axis.X)
                .setValue(CHARM, 0)
                .setValue(NORTH, Side.NONE)
                .setValue(EAST, Side.NONE)
                .setValue(SOUTH, Side.NONE)
                .setValue(WEST, Side.NONE));

        // Each shape is the centre plus one arm per tied side. With no sides tied it gets the two
        // arms along AXIS instead, so an AXIS=Z strand gets the north and south arms.
        for (BlockState s : stateDefinition.getPossibleStates()) {
            VoxelShape v = CENTER;
            boolean any = false;
            for (var e : SIDES.entrySet()) {
                if (s.getValue(e.getValue()).on()) {
                    v = Shapes.or(v, ARM.get(e.getKey()));
                    any = true;
                }
            }
            if (!any) {
                // loose strand — the segment along its own axis.
                boolean x = s.getValue(AXIS) == Direction.Axis.X;
                v = Shapes.or(v, ARM.get(x ? Direction.EAST : Direction.NORTH),
                        ARM.get(x ? Direction.WEST : Direction.SOUTH));
            }
            // Charm values 1 and 2 share the same loop box.
            if (s.getValue(CHARM) > 0) {
                v = Shapes.or(v, CHARMS);
            }
            shapes.put(s, v);
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS, CHARM, NORTH, EAST, SOUTH, WEST);
    }

    /**
     * Checks run in order and the first match wins. A horizontal pole returns NONE at once and
     * never reaches the sturdy-face test. Fences and walls match either by class or by block tag.
     */
    private static Side sideFor(BlockGetter level, BlockPos pos, Direction dir, BlockState n) {
        if (n.getBlock() instanceof RopeBlock) return Side.ROPE;
        if (n.getBlock() instanceof StakeBlock) return Side.STAKE;
        if (n.getBlock() instanceof PoleBlock) {
            // only a vertical pole counts as a post.
            return n.getValue(PoleBlock.AXIS) == Direction.Axis.Y ? Side.POST : Side.NONE;
        }
        if (n.getBlock() instanceof FenceBlock || n.getBlock() instanceof WallBlock
                || n.is(BlockTags.FENCES) || n.is(BlockTags.WALLS)) return Side.POST;
        // dir.getOpposite() names the neighbour's face that touches this rope, so only that face
        // must be sturdy, and blocks flagged by isExceptionForConnection never count as faces.
        BlockPos np = pos.relative(dir);
        if (!isExceptionForConnection(n) && n.isFaceSturdy(level, np, dir.getOpposite())) return Side.FACE;
        return Side.NONE;
    }

    /**
     * Recomputes every side from the world and ignores the sides already in the state, so the
     * result depends only on the neighbours plus the incoming AXIS, which is kept on a tie.
     */
    private BlockState connect(BlockState state, BlockGetter level, BlockPos pos) {
        Map<Direction, Side> got = new EnumMap<>(Direction.class);
        int count = 0;
        for (Direction d : SIDES.keySet()) {
            Side s = sideFor(level, pos, d, level.getBlockState(pos.relative(d)));
            got.put(d, s);
            if (s.on()) count++;
        }
        // Example: only the east neighbour is a fence, so EAST=POST and WEST is forced to ROPE.
        // With zero tied sides everything stays NONE and the shape falls back to the loose strand.
        if (count == 1) {
            // a single neighbour: the opposite side is drawn as rope too.
            Direction tied = null;
            for (Direction d : SIDES.keySet()) if (got.get(d).on()) tied = d;
            got.put(tied.getOpposite(), Side.ROPE);
        }
        for (var e : got.entrySet()) state = state.setValue(SIDES.get(e.getKey()), e.getValue());

        // AXIS follows whichever horizontal pair is connected (tie -> leave as-is).
        boolean x = got.get(Direction.EAST).on() || got.get(Direction.WEST).on();
        boolean z = got.get(Direction.NORTH).on() || got.get(Direction.SOUTH).on();
        // Example: north and east both tied make x and z both true, so AXIS keeps its incoming
        // value. Likewise four sides or none leave it unchanged.
        if (x != z) state = state.setValue(AXIS, x ? Direction.Axis.X : Direction.Axis.Z);
        return state;
    }

    /**
     * The axis from the player's facing survives only when connect finds a tie, such as no
     * neighbours at all.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // the axis starts along the player's facing; neighbours may override it.
        BlockState s = defaultBlockState().setValue(AXIS, ctx.getHorizontalDirection().getAxis());
        return connect(s, ctx.getLevel(), ctx.getClickedPos());
    }

    /**
     * Vertical neighbour changes leave the state untouched. A horizontal one rescans all four
     * sides, not just dir, because the single-neighbour rule can change the opposite side.
     */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction dir, BlockPos neighbourPos,
                                     BlockState neighbour, RandomSource random) {
        return dir.getAxis().isHorizontal() ? connect(state, level, pos) : state;
    }

    // ---------------------------------------------------------------- charms

    public static net.minecraft.world.item.Item charmItem(int charm) {
        // Every value other than 1 and 2, including 0, maps to AIR, which giveBack treats as
        // nothing to return.
        return charm == 1 ? net.minecraft.world.item.Items.BONE
                : charm == 2 ? net.minecraft.world.item.Items.SKELETON_SKULL : net.minecraft.world.item.Items.AIR;
    }

    /**
     * Returns -1 for any other item so useItemOn can pass it on.
     */
    public static int charmOf(net.minecraft.world.item.ItemStack stack) {
        return stack.is(net.minecraft.world.item.Items.BONE) ? 1
                : stack.is(net.minecraft.world.item.Items.SKELETON_SKULL) ? 2 : -1;
    }

    @Override
    protected net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack,
                                                              BlockState state,
                                                              net.minecraft.world.level.Level level,
                                                              BlockPos pos,
                                                              net.minecraft.world.entity.player.Player player,
                                                              net.minecraft.world.InteractionHand hand,
                                                              net.minecraft.world.phys.BlockHitResult hit) {
        // An empty stack hands the click to useWithoutItem, which handles removal.
        if (stack.isEmpty()) return net.minecraft.world.InteractionResult.TRY_WITH_EMPTY_HAND;
        int charm = charmOf(stack);
        // Holding the charm already hung does nothing, so no item is spent on a no-op.
        if (charm < 0 || state.getValue(CHARM) == charm) return net.minecraft.world.InteractionResult.PASS;
        // The client only reports success; the server changes the block and the items.
        if (level.isClientSide()) return net.minecraft.world.InteractionResult.SUCCESS;
        int old = state.getValue(CHARM);
        // Swapping is allowed: with a bone hung and a skull held, CHARM goes 1 to 2, one skull is
        // taken and a bone is given back. In creative or with infinite materials nothing is taken
        // or returned.
        level.setBlock(pos, state.setValue(CHARM, charm), Block.UPDATE_ALL);
        if (!player.hasInfiniteMaterials() && !player.isCreative()) {
            stack.shrink(1);
            giveBack(player, old);
        }
        // The skull plays the idle bone sound and the bone the step bone sound, both at base pitch
        // 1.
        sound(level, pos, charm == 2 ? com.pelvanor.tempest.ModSounds.IDLE_BONE : com.pelvanor.tempest.ModSounds.STEP_BONE, 1f);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state,
                                                                   net.minecraft.world.level.Level level,
                                                                   BlockPos pos,
                                                                   net.minecraft.world.entity.player.Player player,
                                                                   net.minecraft.world.phys.BlockHitResult hit) {
        int old = state.getValue(CHARM);
        // Removal needs an empty main hand and a charm present; otherwise the click passes.
        if (old == 0 || !player.getMainHandItem().isEmpty()) return net.minecraft.world.InteractionResult.PASS;
        if (level.isClientSide()) return net.minecraft.world.InteractionResult.SUCCESS;
        level.setBlock(pos, state.setValue(CHARM, 0), Block.UPDATE_ALL);
        if (!player.hasInfiniteMaterials() && !player.isCreative()) giveBack(player, old);
        // A lower base pitch than placement, so taking a charm back sounds different.
        sound(level, pos, com.pelvanor.tempest.ModSounds.STEP_BONE, 0.7f);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /**
     * Does nothing for AIR. When the inventory cannot take the stack, it drops at the player's
     * block position.
     */
    private static void giveBack(net.minecraft.world.entity.player.Player player, int charm) {
        net.minecraft.world.item.Item item = charmItem(charm);
        if (item == net.minecraft.world.item.Items.AIR) return;
        var back = new net.minecraft.world.item.ItemStack(item);
        if (!player.getInventory().add(back)) {
            popResource(player.level(), player.blockPosition(), back);
        }
    }

    private static void sound(net.minecraft.world.level.Level level, BlockPos pos,
                              net.minecraft.sounds.SoundEvent sound, float pitch) {
        // Volume is fixed at 0.8, and pitch is scaled by a random factor from 0.92 to 1.08, so
        // base 0.7 plays between 0.644 and 0.756. A null player means the acting player hears it
        // too.
        level.playSound(null, pos, sound, net.minecraft.sounds.SoundSource.BLOCKS, 0.8f,
                pitch * (0.92f + level.getRandom().nextFloat() * 0.16f));
    }

    // ---------------------------------------------------------------- rotation / mirror

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        // Values are always read from the unchanged state and written into s, so a side moved
        // early in the loop cannot be overwritten mid-loop; CLOCKWISE_90 moves NORTH's value to
        // EAST.
        BlockState s = state;
        // carry each side's state to its rotated direction, then flip the axis for quarter-turns.
        for (var e : SIDES.entrySet()) s = s.setValue(SIDES.get(rot.rotate(e.getKey())), state.getValue(e.getValue()));
        // A half turn leaves a horizontal line on the same axis, so only quarter turns swap X and
        // Z.
        if (rot == Rotation.CLOCKWISE_90 || rot == Rotation.COUNTERCLOCKWISE_90) {
            s = s.setValue(AXIS, state.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
        }
        return s;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState s = state;
        // Mirroring swaps the values of one opposite pair at most, which keeps a line on its axis,
        // so AXIS is left alone.
        for (var e : SIDES.entrySet()) s = s.setValue(SIDES.get(mirror.mirror(e.getKey())), state.getValue(e.getValue()));
        return s;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Never null for this block's states, since the constructor filled every possible state.
        return shapes.get(state);
    }

}
