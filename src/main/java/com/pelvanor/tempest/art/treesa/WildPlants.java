package com.pelvanor.tempest.art.treesa;

import com.pelvanor.tempest.art.RegionBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Flowers, bushes and the {@link Thorns} bush, all placeable on the same wide
 * range of natural ground.
 */
public final class WildPlants {
    private WildPlants() {
    }

    /** Soil, stone, sand, gravel, snow, cobblestone, terracotta and Canaat rock. */
    static boolean wildGround(BlockState s) {
        // Any single match is enough. Stone, sand, gravel and snow count too, so these plants can
        // stand on bare ground where vanilla flowers cannot.
        return s.is(BlockTags.SUPPORTS_VEGETATION) || s.is(BlockTags.DIRT)
                || s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.SAND)
                || s.is(RegionBlocks.CANAAT_ROCK) || s.is(Blocks.GRAVEL) || s.is(Blocks.SNOW_BLOCK)
                || s.is(Blocks.COBBLESTONE) || s.is(BlockTags.TERRACOTTA);
    }

    /** A flower with a stew effect that grows on wild ground. */
    public static class Flower extends FlowerBlock {
        public Flower(Holder<MobEffect> stew, float seconds, BlockBehaviour.Properties props) {
            super(stew, seconds, props);
        }

        @Override
        protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
            // Replaces the parent's ground check outright, so only wildGround decides.
            return wildGround(state);
        }
    }

    /** A bush that grows on wild ground. */
    public static class Bush extends BushBlock {
        public Bush(BlockBehaviour.Properties props) {
            super(props);
        }

        @Override
        protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
            // Replaces the parent's ground check outright; Thorns inherits this rule.
            return wildGround(state);
        }
    }

    /** A bush that slows living entities and hurts them while they move through it. */
    public static class Thorns extends Bush {
        public Thorns(BlockBehaviour.Properties props) {
            super(props);
        }

        @Override
        protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean moved) {
            // Items, arrows and other non-living entities pass through without being slowed or
            // hurt.
            if (!(entity instanceof LivingEntity)) return;
            // Horizontal speed is cut to 80% and vertical speed to 75%. This runs on client and
            // server alike, so both see the same movement.
            entity.makeStuckInBlock(state, new Vec3(0.8, 0.75, 0.8));
            if (level instanceof ServerLevel server) {
                Vec3 m = entity.getKnownMovement();
                // The threshold is a squared horizontal speed, about 0.01 blocks per tick.
                // Standing still or falling straight down does no damage.
                if (m.horizontalDistanceSqr() > 1e-4) {
                    // Deals one point (half a heart) with the vanilla sweet berry bush damage
                    // source.
                    entity.hurtServer(server, level.damageSources().sweetBerryBush(), 1.0F);
                }
            }
        }
    }
}
