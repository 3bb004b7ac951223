/*
 * Defines the ground rules and plant blocks for this tree set. Flowers and bushes may sit only on
 * forest ground, while a sapling accepts either the vanilla sapling ground or, when marked rocky,
 * the wider rocky set. A sapling ignores vanilla tree growth: its second advance hands a size,
 * rolled between its minimum and maximum, to a Grow callback. The Baffledil flower adds a chance
 * of nausea to entities inside it, on the server only.
 */
package com.pelvanor.tempest.art.treesb;

import com.pelvanor.tempest.art.RegionBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockState;

/** Ground plants: flowers, bushes and saplings. */
public final class PlantsB {
    /**
     * Holds only static members and nested types, so it is never instantiated.
     */
    private PlantsB() {}

    /** Forest floor plus the rock blocks. */
    public static boolean rockyGround(BlockState s) {
        // A superset of forestGround. TreeBuilderB also uses it to let low trunk pieces sink into
        // stone or gravel without counting as blocked.
        return forestGround(s) || s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(Blocks.GRAVEL)
                || s.is(Blocks.CALCITE) || s.is(Blocks.SNOW_BLOCK)
                || s.is(RegionBlocks.LUBELIUS_STONE) || s.is(RegionBlocks.LUBELIUS_MARBLE)
                || s.is(RegionBlocks.CANAAT_ROCK);
    }

    static boolean forestGround(BlockState s) {
        // Package-private; both Flower and Bush use it as their entire placement rule.
        return s.is(BlockTags.SUPPORTS_VEGETATION) || s.is(BlockTags.DIRT)
                || s.is(Blocks.MOSS_BLOCK) || s.is(Blocks.FARMLAND);
    }

    /** Small decor flower. */
    public static class Flower extends FlowerBlock {
        public Flower(Holder<MobEffect> stew, float seconds, Properties props) {
            super(stew, seconds, props);
        }

        @Override
        protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
            // Replaces FlowerBlock's own ground check rather than adding to it.
            return forestGround(state);
        }
    }

    /** Generic low plant. */
    public static class Bush extends BushBlock {
        public Bush(Properties props) {
            super(props);
        }

        @Override
        protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
            return forestGround(state);
        }
    }

    /**
     * Baffle flower: now and then nauseates a living thing moving through it, unless it is
     * already nauseous.
     */
    public static class Baffledil extends Flower {
        public Baffledil(Properties props) {
            super(MobEffects.NAUSEA, 7F, props);
        }

        @Override
        protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                                    InsideBlockEffectApplier effects, boolean inside) {
            if (level instanceof ServerLevel && entity instanceof LivingEntity living && inside) {
                // Each qualifying call has a 1 in 8 chance. Skipping entities that are already
                // nauseous keeps a running effect from being restarted. 120 ticks is six seconds
                // at the usual 20 ticks per second, separate from the seven seconds given to the
                // stew effect.
                if (!living.hasEffect(MobEffects.NAUSEA) && level.getRandom().nextInt(8) == 0) {
                    living.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 120, 0));
                }
            }
        }
    }

    /** A tree sapling. Two advances: seedling, then the tree itself, at a rolled size. */
    public static class Sapling extends SaplingBlock {
        private final Grow grow;
        private final float minSize;
        private final float maxSize;
        private final boolean rocky;

        public Sapling(TreeShapesB.Kind kind, float minSize, float maxSize, Properties props) {
            // Adapts a tree kind to Grow, so the rolled size reaches TreeBuilderB.grow as its
            // scale.
            this((l, p, r, s) -> TreeBuilderB.grow(l, p, r, kind, s), minSize, maxSize, props);
        }

        public Sapling(Grow grow, float minSize, float maxSize, Properties props) {
            this(grow, minSize, maxSize, false, props);
        }

        public Sapling(Grow grow, float minSize, float maxSize, boolean rocky, Properties props) {
            super(TreeGrower.OAK, props); // grower unused; we override advanceTree
            this.grow = grow;
            this.minSize = minSize;
            this.maxSize = maxSize;
            this.rocky = rocky;
        }

        @Override
        protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
            // When rocky is false, the sapling keeps the inherited SaplingBlock ground rule.
            return rocky ? rockyGround(state) : super.mayPlaceOn(state, level, pos);
        }

        @Override
        public void advanceTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource source) {
            // The first advance only moves STAGE from 0 to 1, invisibly to clients. Every later
            // advance calls the grower.
            if (state.getValue(STAGE) == 0) {
                level.setBlock(pos, state.cycle(STAGE), Block.UPDATE_INVISIBLE);
                return;
            }
            // The size lies in [minSize, maxSize); for example, min 0.8, max 1.2 and a roll of 0.5
            // give 1.0. The grower's result is ignored, so when it places nothing the sapling
            // simply remains at stage 1.
            grow.grow(level, pos, source, minSize + source.nextFloat() * (maxSize - minSize));
        }

        /** A grower. Returns whether anything was placed. */
        public interface Grow {
            /**
             * For the tree-builder adapter, a false result means the site failed the room check
             * and nothing was placed.
             */
            boolean grow(ServerLevel level, BlockPos pos, RandomSource source, float size);
        }
    }
}
