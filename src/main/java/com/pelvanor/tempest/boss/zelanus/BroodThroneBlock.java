package com.pelvanor.tempest.boss.zelanus;

import com.pelvanor.tempest.vfx.Vfx;
import com.pelvanor.tempest.world.realm.other.Otherworld;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The brood throne. Clicked bare, it reports its state. Offered the shell item in the Otherworld, it summons a
 * {@link Peliod} on top of itself (see {@link #summon}).
 */
public class BroodThroneBlock extends Block {
    /** True once the throne has summoned a queen, or when it was placed by hand. */
    public static final BooleanProperty SPENT = BooleanProperty.create("spent");

    public BroodThroneBlock(BlockBehaviour.Properties props) {
        super(props);
        // States built from the default start ready; only placement through getStateForPlacement
        // starts spent.
        registerDefaultState(stateDefinition.any().setValue(SPENT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SPENT);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // A placed throne starts spent.
        return defaultBlockState().setValue(SPENT, true);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        // Other items fall through to useWithoutItem.
        if (!stack.is(ZelanusBoss.HIHIIROKANE_SHELL)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        if (!Otherworld.is(level)) {
            player.sendOverlayMessage(Component.translatable("block.pelvanor_tempest.brood_throne.far"));
            return InteractionResult.FAIL;
        }
        // SPENT is not checked here. A spent throne can still summon when no Peliod or Zelanus is
        // near.
        if (busy(server, pos)) {
            player.sendOverlayMessage(Component.translatable("block.pelvanor_tempest.brood_throne.busy"));
            return InteractionResult.FAIL;
        }

        // The shell is consumed only after a successful summon; creative players keep it.
        if (!summon(server, pos, player, "offering")) return InteractionResult.FAIL;
        if (!player.isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // Only reports the throne's state; summoning needs the shell.
        player.sendOverlayMessage(Component.translatable(
                state.getValue(SPENT) ? "block.pelvanor_tempest.brood_throne.spent" : "block.pelvanor_tempest.brood_throne.ready"));
        return InteractionResult.SUCCESS;
    }

    /** Whether a living Peliod or Zelanus is within 160 blocks of the throne. */
    public static boolean busy(ServerLevel level, BlockPos pos) {
        // A box, not a sphere. AABB(pos) is the block cube, and inflating it gives 321 blocks per
        // side, so its corners reach about 277 blocks.
        return !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).inflate(160),
                e -> e.isAlive() && (e instanceof Peliod || e instanceof Zelanus)).isEmpty();
    }

    /**
     * Spawns a hidden Peliod on top of the throne, marks the throne spent, plays the rise sound and effect, and
     * starts her entrance. Returns whether she was spawned.
     */
    public static boolean summon(ServerLevel level, BlockPos pos, @Nullable Player waker, String origin) {
        Peliod q = ZelanusBoss.PELIOD.create(level, EntitySpawnReason.TRIGGERED);
        // A null result returns false with the throne and world unchanged.
        if (q == null) return false;

        Vec3 at = ZelanusBoss.throneTop(pos);
        // Face the waker if there is one.
        float yaw = 180.0F;
        if (waker != null) {
            Vec3 to = waker.position().subtract(at);
            // Uses Minecraft's yaw convention: 0 faces +Z. A waker due east (+X) gives atan2(-1,
            // 0) = -90.
            if (to.x * to.x + to.z * to.z > 1.0E-3) yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
        }
        q.snapTo(at.x, at.y, at.z, yaw, 0.0F);
        // Body and head are given the same yaw as the entity, so all three agree.
        q.setYBodyRot(yaw);
        q.setYHeadRot(yaw);
        // Hidden before addFreshEntity, so she is added already in that state.
        q.hideForEntrance();
        level.addFreshEntity(q);

        BlockState state = level.getBlockState(pos);
        // The block is re-read and checked because summon is public and may target a non-throne
        // position. Flag 3 notifies neighbours and clients.
        if (state.getBlock() instanceof BroodThroneBlock) level.setBlock(pos, state.setValue(SPENT, true), Block.UPDATE_ALL);
        level.playSound(null, pos, ZelanusBoss.SOUND_PELIOD_RISE, SoundSource.HOSTILE, 5.0F, 0.85F);
        Vfx.at(level, Vfx.Kind.ZELANUS_JAM, Vec3.atCenterOf(pos).add(0, 1.0, 0))
                .param(1.0).size(3.0).life(14).send();

        // The entrance begins last, once she is in the world and the throne is marked.
        q.begin(level, at, yaw, origin);
        return true;
    }
}
