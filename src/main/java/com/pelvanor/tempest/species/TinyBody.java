package com.pelvanor.tempest.species;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Body adjustments for a shrunken player: a floored width, a raised standing eye height when
 * the player stands in plants taller than its eyes, and a minimum camera distance.
 */
public final class TinyBody {

    /** Body heights below this count as tiny. */
    public static final float TINY = 0.5F;

    /** Smallest body width. */
    public static final float MIN_WIDTH = 0.25F;

    /** Smallest third-person camera distance for players. */
    public static final float MIN_CAMERA = 2.5F;

    /** Extra clearance above the plant top, in blocks. */
    private static final float OVER = 0.1F;

    /** Highest eye height the peek may give, in blocks above the feet. */
    private static final float MAX_PEEK = 1.0F;

    private static final float CEILING_GAP = 0.1F;

    private TinyBody() {
    }

    /** Implemented by players that carry a computed peek eye height. */
    public interface Peeker {
        float tempest$peek();
    }

    /**
     * The body the player takes at this pose: the width floored at {@link #MIN_WIDTH} with the
     * attachments scaled along, and the standing eye height raised to the peek if that is higher.
     */
    public static EntityDimensions apply(Player player, Pose pose, EntityDimensions dims) {
        // Sleeping bodies are left exactly as given.
        if (pose == Pose.SLEEPING) {
            return dims;
        }
        float width = Math.max(dims.width(), TinyBody.MIN_WIDTH);
        float eye = dims.eyeHeight();
        if (pose == Pose.STANDING && player instanceof Peeker peeker) {
            float peek = peeker.tempest$peek();
            if (peek > eye) {
                eye = peek;
            }
        }
        // Returns the same instance when neither width nor eye height changed.
        if (width == dims.width() && eye == dims.eyeHeight()) {
            return dims;
        }
        // Attachments scale only horizontally. A width of 0.15 floored to 0.25 gives k ≈ 1.67 and
        // leaves heights at 1.
        float k = width / dims.width();
        return new EntityDimensions(width, dims.height(), eye,
                dims.attachments().scale(k, 1f, k), dims.fixed());
    }

    /**
     * Eye height that lifts a tiny standing player's view above the plants it stands in,
     * rounded to 1/32 block, or -1 when none applies.
     */
    public static float peek(Player player) {
        // Only a standing player on foot, outside water and not spectating, can peek.
        if (player.isSpectator() || player.isPassenger() || player.isSleeping()
                || player.isInWater() || player.getPose() != Pose.STANDING) {
            return -1f;
        }
        // Uses the default standing body, not the current one, so a peek already applied does not
        // feed back into this check.
        EntityDimensions body = player.getDefaultDimensions(Pose.STANDING).scale(player.getScale());
        if (body.height() >= TinyBody.TINY) {
            return -1f;
        }
        Level level = player.level();
        // Top of up to two stacked plants at the feet.
        BlockPos at = BlockPos.containing(player.getX(), player.getY() + 0.01D, player.getZ());
        // Returns without reading blocks in unloaded chunks.
        if (!level.isLoaded(at)) {
            return -1f;
        }
        float top = -1f;
        // Two blocks covers double-height plants. The top of the highest plant found wins.
        for (int i = 0; i < 2; i++) {
            BlockState state = level.getBlockState(at);
            if (!plant(level, at, state)) {
                break;
            }
            VoxelShape shape = state.getShape(level, at);
            if (shape.isEmpty()) {
                break;
            }
            // Height of the plant top measured from the player's feet.
            top = (float) (at.getY() + shape.max(Direction.Axis.Y) - player.getY());
            at = at.above();
        }
        if (top <= 0f) {
            return -1f;
        }
        // Lower the eyes until the raised head no longer collides.
        float eye = Math.min(top + OVER, MAX_PEEK);
        double half = Math.max(body.width(), TinyBody.MIN_WIDTH) / 2.0D;
        // The box spans from the body's top to just above the new eyes. Eyes drop 1/16 block per
        // step until it is clear or reaches the normal eye height.
        while (eye > body.eyeHeight() && !level.noCollision(player, new AABB(
                player.getX() - half, player.getY() + body.height(), player.getZ() - half,
                player.getX() + half, player.getY() + eye + OVER, player.getZ() + half))) {
            eye -= 0.0625F;
        }
        // Gains of 0.02 block or less are not worth a resize.
        if (eye <= body.eyeHeight() + 0.02F) {
            return -1f;
        }
        // 0.975 becomes round(31.2) / 32 = 0.96875.
        return Math.round(eye * 32F) / 32F;
    }

    private static boolean plant(Level level, BlockPos pos, BlockState state) {
        // A plant is a non-air block with no fluid and no collision shape that is either a
        // vegetation block or tagged as replaceable by trees.
        return !state.isAir()
                && state.getFluidState().isEmpty()
                && state.getCollisionShape(level, pos).isEmpty()
                && state.getBlock() instanceof VegetationBlock
                || !state.isAir()
                && state.getFluidState().isEmpty()
                && state.getCollisionShape(level, pos).isEmpty()
                && state.is(BlockTags.REPLACEABLE_BY_TREES);
    }

    /** Keeps the camera of a player at least {@link #MIN_CAMERA} away. */
    public static float cameraDistance(Entity entity, float distance) {
        // Only players get the floor. Other camera targets keep the given distance.
        return entity instanceof Player ? Math.max(distance, MIN_CAMERA) : distance;
    }
}
