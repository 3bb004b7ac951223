/*
 * A portal block that carries entities between the Otherworld and other dimensions. `entityInside`
 * marks an eligible entity as standing in the portal. After `getPortalTransitionTime` ticks,
 * `getPortalDestination` picks the target. Entering the Otherworld stores the exit point from
 * `UnderworldGate.exit` in the entity's `Otherworld.CAME_FROM` attachment, rebuilds the arrival
 * platform and lands the entity at `UnderworldGate.ARRIVAL`. Leaving reads that attachment back.
 * `updateShape` turns a portal block to air once a neighbour on its vertical or span axis stops
 * being a gate block.
 */
package com.pelvanor.tempest.world.realm.other;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Portal block of the Underworld gate. Crossing into the Otherworld remembers where the traveller
 * came from and lands them at {@link UnderworldGate#ARRIVAL}; crossing back returns them to the
 * remembered position, or to the overworld spawn when there is none.
 */
public class UnderworldGateBlock extends net.minecraft.world.level.block.Block implements Portal {

    /**
     * Ticks an entity must stay inside before crossing, which is three seconds at the standard 20
     * ticks per second.
     */
    public static final int CROSS_TICKS = 60;

    public UnderworldGateBlock(BlockBehaviour.Properties p) {
        super(p);
    }

    @Override
    protected VoxelShape getShape(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, CollisionContext ctx) {
        // full cube
        return net.minecraft.world.phys.shapes.Shapes.block();
    }

    @Override
    protected void entityInside(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.InsideBlockEffectApplier applier, boolean isFirstMove) {
        // Entities that `canUsePortal(false)` rejects are never marked, so they never start the
        // crossing countdown.
        if (entity.canUsePortal(false)) {
            entity.setAsInsidePortal(this, pos);
        }
    }

    @Override
    public int getPortalTransitionTime(ServerLevel level, net.minecraft.world.entity.Entity entity) {
        // Invulnerable players, such as those in creative mode, cross after a single tick;
        // everyone else waits `CROSS_TICKS` (60).
        return entity instanceof net.minecraft.world.entity.player.Player p && p.getAbilities().invulnerable
                ? 1 : CROSS_TICKS;
    }

    @Override
    public Transition getLocalTransition() {
        // No local transition effect is requested while an entity waits inside.
        return Transition.NONE;
    }

    @Override
    public @Nullable TeleportTransition getPortalDestination(ServerLevel level, net.minecraft.world.entity.Entity entity, net.minecraft.core.BlockPos pos) {
        net.minecraft.server.MinecraftServer server = level.getServer();
        if (Otherworld.is(level)) {
            // return to the position remembered on entry
            GlobalPos back = entity.getAttached(Otherworld.CAME_FROM);
            // Falls through to the spawn fallback when nothing was stored or the stored dimension
            // is not loaded on this server.
            ServerLevel to = back == null ? null : server.getLevel(back.dimension());
            if (to != null) {
                net.minecraft.core.BlockPos b = back.pos();
                // Lands at the block-bottom centre of the stored position (x+0.5, y, z+0.5) with
                // no velocity, keeping the entity's current yaw and pitch.
                return new TeleportTransition(to, net.minecraft.world.phys.Vec3.atBottomCenterOf(b),
                        net.minecraft.world.phys.Vec3.ZERO, entity.getYRot(), entity.getXRot(),
                        TeleportTransition.PLACE_PORTAL_TICKET);
            }
            // nothing remembered: fall back to the overworld spawn
            ServerLevel home = server.overworld();
            // The respawn point's height is replaced by the top non-leaf motion-blocking surface,
            // so the entity lands on the ground.
            var spawn = home.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    home.getRespawnData().pos());
            return new TeleportTransition(home, net.minecraft.world.phys.Vec3.atBottomCenterOf(spawn),
                    net.minecraft.world.phys.Vec3.ZERO, entity.getYRot(), entity.getXRot(),
                    TeleportTransition.PLACE_PORTAL_TICKET);
        } else {
            ServerLevel other = Otherworld.level(server);
            // Returning null means no teleport happens.
            if (other == null) return null;             // Otherworld not available
            // The array holds x, y, z and yaw; only the position is kept here, and
            // `BlockPos.containing` floors the centred coordinates back to the block two steps out
            // of the gate.
            double[] out = UnderworldGate.exit(level, pos, entity.position());
            // Overwritten on every entry, so the way back always leads to the gate most recently
            // used.
            entity.setAttached(Otherworld.CAME_FROM,
                    GlobalPos.of(level.dimension(),
                            net.minecraft.core.BlockPos.containing(out[0], out[1], out[2])));
            // Runs before the destination is returned so the landing floor and gate exist when the
            // entity arrives; it returns early if they are already present.
            UnderworldGate.ensureArrival(other);
            // always the fixed arrival point, facing south
            net.minecraft.core.BlockPos a = UnderworldGate.ARRIVAL;
            // Yaw faces south and pitch is reset to level, whatever the entity was facing.
            return new TeleportTransition(other, net.minecraft.world.phys.Vec3.atBottomCenterOf(a),
                    net.minecraft.world.phys.Vec3.ZERO, net.minecraft.core.Direction.SOUTH.toYRot(), 0,
                    TeleportTransition.PLACE_PORTAL_TICKET);
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, net.minecraft.world.level.LevelReader level, net.minecraft.world.level.ScheduledTickAccess ticks, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction, net.minecraft.core.BlockPos neighborPos, BlockState neighborState, net.minecraft.util.RandomSource random) {
        // Axis X if either east or west neighbour is a gate block, otherwise Z, matching
        // `UnderworldGate.axisAt`.
        net.minecraft.core.Direction.Axis axis = !isGate(level, pos.east()) && !isGate(level, pos.west())
                ? net.minecraft.core.Direction.Axis.Z : net.minecraft.core.Direction.Axis.X;
        // Only changes above, below or along the span count. A non-gate neighbour on the other
        // horizontal axis is the open face and is ignored. On an X-span portal, breaking the frame
        // block to the east removes this block, and that removal in turn can empty the next portal
        // block westward.
        if ((direction.getAxis() == net.minecraft.core.Direction.Axis.Y || direction.getAxis() == axis)
                && !UnderworldGate.isGate(neighborState)) {
            return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    /**
     * Reads the neighbour and applies the shared gate test (portal, frame or arch).
     */
    private static boolean isGate(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos p) {
        return UnderworldGate.isGate(level.getBlockState(p));
    }

    @Override
    protected ItemStack getCloneItemStack(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos, BlockState state, boolean includeData) {
        // no pick-block item
        return ItemStack.EMPTY;
    }

    /**
     * Lets skylight pass through the portal column unchanged.
     */
    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return true;
    }
}
