/** Stand-in for Minecraft's BlockState: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One state of a block; asks its block for behaviour. */
public class BlockState extends StateHolder<Block, BlockState> {
    /** A state written as its block's id and property names/values. */
    public static final Codec<BlockState> CODEC = BlockStateCodec.CODEC;

    public BlockState(Block owner, Map<Property<?>, Object> values) {
        super(owner, values);
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag);
    }

    public boolean isAir() {
        return owner.properties().isAir;
    }

    public boolean canBeReplaced() {
        return owner.properties().replaceable;
    }

    public boolean isSolid() {
        BlockBehaviour.Properties p = owner.properties();
        if (p.forceSolidOn) return true;
        if (p.forceSolidOff) return false;
        // Minecraft decides this from the collision shape's size when no force flag is set; this
        // stub uses flags only, so any colliding non-air, non-liquid block, however thin, counts
        // as solid.
        return p.hasCollision && !p.isAir && !p.liquid;
    }

    public boolean isSolidRender() {
        BlockBehaviour.Properties p = owner.properties();
        // Minecraft reads this from the occlusion shape; here the flags alone decide.
        return p.canOcclude && p.hasCollision && !p.isAir;
    }

    public boolean canOcclude() {
        return owner.properties().canOcclude;
    }

    public boolean ignitedByLava() {
        return owner.properties().ignitedByLava;
    }

    public boolean liquid() {
        return owner.properties().liquid;
    }

    public PushReaction getPushReaction() {
        return owner.properties().pushReaction;
    }

    public int getLightEmission() {
        return owner.properties().lightEmission.applyAsInt(this);
    }

    public SoundType getSoundType() {
        return owner.getSoundType(this);
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return owner.properties().mapColor.apply(this);
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    public boolean isRandomlyTicking() {
        return owner.isRandomlyTicking(this);
    }

    /** Runs the block's booked tick; the server calls it when the tick falls due. */
    public void tick(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
        owner.tick(this, level, pos, random);
    }

    /** The fluid in this block, as its block says. */
    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getVisualShape(this, level, pos, context);
    }

    /** True when the collision shape is exactly the whole cell. */
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        var boxes = getCollisionShape(level, pos).toAabbs();
        // A full cell built from more than one box gives false here, while Minecraft compares the
        // whole shape with a full block.
        if (boxes.size() != 1) return false;
        AABB b = boxes.get(0);
        return b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1;
    }

    /** True when the collision shape covers the whole face on that side. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // Each box is tested alone, so a face covered only by two boxes together is not sturdy
        // here, unlike Minecraft's whole-face comparison.
        for (AABB b : getCollisionShape(level, pos).toAabbs()) {
            boolean covers = switch (face.getAxis()) {
                case X -> b.minY <= 0 && b.maxY >= 1 && b.minZ <= 0 && b.maxZ >= 1
                        && (face == Direction.EAST ? b.maxX >= 1 : b.minX <= 0);
                case Y -> b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1
                        && (face == Direction.UP ? b.maxY >= 1 : b.minY <= 0);
                case Z -> b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1
                        && (face == Direction.SOUTH ? b.maxZ >= 1 : b.minZ <= 0);
            };
            if (covers) return true;
        }
        return false;
    }

    /** The model shift for blocks with an offset type, a fixed function of the column. */
    public Vec3 getOffset(BlockPos pos) {
        BlockBehaviour.OffsetType type = owner.properties().offsetType;
        if (type == BlockBehaviour.OffsetType.NONE) return Vec3.ZERO;
        long seed = Mth.getSeed(pos.getX(), 0, pos.getZ());
        double x = ((seed & 15L) / 15.0 - 0.5) * 0.5;
        double z = ((seed >> 8 & 15L) / 15.0 - 0.5) * 0.5;
        double y = type == BlockBehaviour.OffsetType.XYZ ? ((seed >> 4 & 15L) / 15.0 - 1.0) * 0.2 : 0.0;
        return new Vec3(x, y, z);
    }

    /** A number fixed for a position, used to pick model variants. */
    public long getSeed(BlockPos pos) {
        return Mth.getSeed(pos.getX(), pos.getY(), pos.getZ());
    }

    public BlockState rotate(net.minecraft.world.level.block.Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public BlockState mirror(net.minecraft.world.level.block.Mirror mirror) {
        return owner.mirror(this, mirror);
    }

    /** Runs the block's random tick. */
    public void randomTick(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
        owner.randomTick(this, level, pos, random);
    }

    /** Tells the block an entity is inside it. */
    public void entityInside(net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.world.entity.Entity entity,
            net.minecraft.world.entity.InsideBlockEffectApplier effects, boolean isPrecise) {
        owner.entityInside(this, level, pos, entity, effects, isPrecise);
    }

    /** A player uses an empty hand on the block. */
    public net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    /** A player uses an item on the block. */
    public net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    /** The state after a neighbour changed. */
    public BlockState updateShape(LevelReader level, net.minecraft.world.level.ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighbourPos, BlockState neighbourState, net.minecraft.util.RandomSource random) {
        return owner.updateShape(this, level, ticks, pos, direction, neighbourPos, neighbourState, random);
    }

    public net.minecraft.world.item.ItemStack getCloneItemStack(LevelReader level, BlockPos pos, boolean includeData) {
        return owner.getCloneItemStack(level, pos, this, includeData);
    }

    public float getDestroyProgress(net.minecraft.world.entity.player.Player player, BlockGetter level, BlockPos pos) {
        return owner.getDestroyProgress(this, player, level, pos);
    }

    public boolean isValidSpawn(BlockGetter level, BlockPos pos, net.minecraft.world.entity.EntityType<?> type) {
        return owner.properties().isValidSpawn.test(this, level, pos, type);
    }

    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        return owner.properties().isRedstoneConductor.test(this, level, pos);
    }

    public boolean isSuffocating(BlockGetter level, BlockPos pos) {
        return owner.properties().isSuffocating.test(this, level, pos);
    }
}
