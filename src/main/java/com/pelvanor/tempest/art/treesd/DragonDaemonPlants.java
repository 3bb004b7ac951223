package com.pelvanor.tempest.art.treesd;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Plant blocks that can only stand on ground accepted by a given predicate.
 */
public final class DragonDaemonPlants {

    /**
     * Holder of nested classes only; never instantiated.
     */
    private DragonDaemonPlants() {}

    /**
     * A flower gated to the given ground.
     */
    public static class Flower extends FlowerBlock {

        private final Predicate<BlockState> ground;

        public Flower(Holder<MobEffect> stew, float seconds, Predicate<BlockState> ground,
                      BlockBehaviour.Properties props) {
            super(stew, seconds, props);
            this.ground = ground;
        }

        /**
         * Only the predicate decides the ground, replacing the parent's own soil check.
         */
        @Override
        protected boolean mayPlaceOn(BlockState below, BlockGetter level, BlockPos pos) {
            return ground.test(below);
        }
    }

    /** A bush gated to the given ground. */
    public static class Bush extends BushBlock {

        private final Predicate<BlockState> ground;

        public Bush(Predicate<BlockState> ground, BlockBehaviour.Properties props) {
            super(props);
            this.ground = ground;
        }

        @Override
        protected boolean mayPlaceOn(BlockState below, BlockGetter level, BlockPos pos) {
            return ground.test(below);
        }
    }

    /**
     * A bush that wounds.
     *
     * <p>Living entities inside it are slowed; while they move horizontally, the server hurts them like a
     * cactus for one point, with a one-in-four chance each time.</p>
     */
    public static class ThornBush extends Bush {

        public ThornBush(Predicate<BlockState> ground, BlockBehaviour.Properties props) {
            super(ground, props);
        }

        @Override
        protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                                    InsideBlockEffectApplier effects, boolean isFirstIteration) {
            // Items and other non-living entities pass through untouched.
            if (!(entity instanceof LivingEntity)) return;

            // Movement inside is cut to 0.8 horizontally and 0.75 vertically.
            entity.makeStuckInBlock(state, new Vec3(0.8D, 0.75D, 0.8D));

            if (level instanceof ServerLevel server) {
                // Movement since the previous tick. Being pushed counts as well as walking.
                double dx = entity.getX() - entity.xOld;
                double dz = entity.getZ() - entity.zOld;
                // Checked on every call, so it is a one-in-four chance per call while moving.
                if ((dx != 0.0D || dz != 0.0D) && server.getRandom().nextInt(4) == 0) {
                    entity.hurtServer(server, server.damageSources().cactus(), 1.0F);
                }
            }
        }
    }
}
