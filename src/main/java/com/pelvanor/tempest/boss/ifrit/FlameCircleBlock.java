/*
 * Controls the summoning circle block that calls the Ifrit boss. Right-clicking with a magisteel
 * ingot runs a fixed series of checks in useItemOn before summon spawns the boss. summon sets the
 * RESTING state and schedules a block tick REST ticks later, and tick clears the state.
 * Right-clicking with any other item or an empty hand reaches useWithoutItem, which reports the
 * same resting, cold or ready state. volcanic scores the heat around the block, and both the
 * summon check and the status message compare that score with VOLCANIC_NEEDED.
 */
package com.pelvanor.tempest.boss.ifrit;

import com.pelvanor.tempest.art.CaveBlocksCold;
import com.pelvanor.tempest.art.MagicOre;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The gate to the fight: a circle of hot stone. Right-click with magisteel to kindle it and call
 * Ifrit; afterwards it rests for a while and cannot be lit until the rest is over. The flame only
 * takes hold where enough heat lies nearby (lava or hot stone), so the circle must sit on volcanic
 * ground.
 */
public class FlameCircleBlock extends Block {
    /** While true the circle cannot be lit again. */
    public static final BooleanProperty RESTING = BooleanProperty.create("resting");
    /** ~1 hour until the circle can be lit again. */
    public static final int REST = 72_000;
    /** How much volcanic heat must stand within reach for the flame to take hold. */
    public static final int VOLCANIC_NEEDED = 8;

    /**
     * A full 16 by 16 footprint only one pixel (1/16 block) tall, so the circle lies flat like a
     * slab of floor.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 1, 16);

    public FlameCircleBlock(BlockBehaviour.Properties props) {
        super(props);
        // A placed circle starts unlit and can be used at once.
        registerDefaultState(stateDefinition.any().setValue(RESTING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(RESTING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Any item other than a magisteel ingot falls through to useWithoutItem, so the player
        // still gets the status message.
        if (!stack.is(MagicOre.MAGISTEEL_INGOT)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // On the client the hand swings right away, while the server alone decides whether the
        // summon happens.
        if (!(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;
        }
        // The checks run from cheapest to costliest: a state lookup, then the 405-block heat scan,
        // then an entity search. Each failure sends its own overlay message and leaves the ingot
        // untouched.
        if (state.getValue(RESTING)) {
            player.sendOverlayMessage(Component.translatable("block.pelvanor_tempest.flame_summoning_circle.resting"));
            return InteractionResult.FAIL;
        }
        if (volcanic(server, pos) < VOLCANIC_NEEDED) {
            player.sendOverlayMessage(Component.translatable("block.pelvanor_tempest.flame_summoning_circle.cold"));
            return InteractionResult.FAIL;
        }
        // Blocks a second summon while any living Ifrit stands within 96 blocks of the circle on
        // any axis.
        if (!server.getEntitiesOfClass(Ifrit.class, new AABB(pos).inflate(96),
                LivingEntity::isAlive).isEmpty()) {
            player.sendOverlayMessage(Component.translatable("block.pelvanor_tempest.flame_summoning_circle.busy"));
            return InteractionResult.FAIL;
        }
        // Adding 180 degrees to the player's yaw turns the boss to face the player who lit the
        // circle.
        if (!summon(server, pos, player.getYRot() + 180.0F)) {
            return InteractionResult.FAIL;
        }
        // The ingot is spent only after summon succeeds, and creative players keep it.
        if (!player.isCreative()) {
            stack.shrink(1);
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        String key;
        if (state.getValue(RESTING)) {
            key = "resting";
        } else if (level instanceof ServerLevel server && volcanic(server, pos) < VOLCANIC_NEEDED) {
            key = "cold";
        } else {
            key = "ready";
        }
        player.sendOverlayMessage(Component.translatable("block.pelvanor_tempest.flame_summoning_circle." + key));
        return InteractionResult.SUCCESS;
    }

    /**
     * Kindle the circle and call Ifrit: spawns it on the block, puts the circle to rest, and plays
     * the rising flame.
     */
    public static boolean summon(ServerLevel level, BlockPos pos, float yaw) {
        // Returns false without changing anything when the entity type cannot create an instance,
        // and useItemOn then keeps the ingot.
        Ifrit ifrit = IfritBoss.IFRIT.create(level, EntitySpawnReason.TRIGGERED);
        if (ifrit == null) {
            return false;
        }
        // The extra 0.07 clears the circle's 0.0625-high top surface, so the boss stands on the
        // circle rather than inside it.
        Vec3 center = Vec3.atBottomCenterOf(pos).add(0, 0.07, 0);
        ifrit.snapTo(center.x, center.y, center.z, yaw, 0.0F);
        ifrit.hideForEntrance();
        level.addFreshEntity(ifrit);

        BlockState state = level.getBlockState(pos);
        // summon is public and static, so the block at pos may not be a circle. In that case the
        // boss still spawns, but no rest is set and no tick is scheduled.
        if (state.getBlock() instanceof FlameCircleBlock) {
            level.setBlock(pos, state.setValue(RESTING, true), Block.UPDATE_ALL);
            // This scheduled tick is what later clears RESTING in tick.
            level.scheduleTick(pos, state.getBlock(), REST);
        }
        Vfx.at(level, Vfx.Kind.IFRIT_CIRCLE_CALL, center).size(2.2).life(40).send();
        level.playSound(null, pos, IfritBoss.SOUND_CALL, SoundSource.BLOCKS, 3.0F, 0.9F);

        ifrit.begin(level, center, yaw, "circle");
        return true;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Writes only when resting, so a stray tick on a lit circle causes no block update.
        if (state.getValue(RESTING)) {
            level.setBlock(pos, state.setValue(RESTING, false), Block.UPDATE_ALL);
        }
    }

    /** Counts how much heat stands within reach, stopping once the score reaches 64. */
    public static int volcanic(Level level, BlockPos pos) {
        int score = 0;
        // Scans a 9 by 5 by 9 box, 405 blocks, from three below the circle to one above it. Lava
        // counts 3 and each listed hot stone counts 1. For example, two lava blocks and two basalt
        // give 3+3+1+1 = 8, which just meets VOLCANIC_NEEDED.
        for (BlockPos scan : BlockPos.betweenClosed(pos.offset(-4, -3, -4), pos.offset(4, 1, 4))) {
            BlockState state = level.getBlockState(scan);
            if (state.getFluidState().is(FluidTags.LAVA)) {
                score += 3;
            } else if (state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.BASALT) || state.is(Blocks.SMOOTH_BASALT)
                    || state.is(Blocks.POLISHED_BASALT) || state.is(Blocks.BLACKSTONE) || state.is(Blocks.OBSIDIAN)
                    || state.is(Blocks.CRYING_OBSIDIAN) || state.is(CaveBlocksCold.VOLCANIC_ROCK)
                    || state.is(CaveBlocksCold.GLOWING_MAGMA_ROCK)) {
                score++;
            }
            // Stops scanning once the score reaches 64, which is well past the 8 needed, so a lava
            // lake ends the loop early. The result can still exceed 64 by up to 2 when lava adds
            // 3.
            if (score >= 64) {
                break;
            }
        }
        return score;
    }
}
