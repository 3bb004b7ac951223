/*
 * Block whose `RESTING` flag gates summoning Charybdis. Using the listed item or a random tick
 * with a qualifying player calls `summon`, which spawns the boss below the surface. It then sets
 * the flag and schedules a block tick `REST` ticks later, and that tick clears the flag. Random
 * ticks happen only while not resting. `busy` refuses a summon while a living Charybdis is nearby.
 */
package com.pelvanor.tempest.boss.charybdis;

import com.pelvanor.tempest.entity.beast.dragon.Dragons;
import com.pelvanor.tempest.species.EpScale;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Seal block that summons {@link Charybdis}: either when a lesser dragon magic
 * stone is used on it, or on its own during a random tick when a strong enough
 * player is nearby under open sky. After a summon the seal rests for
 * {@link #REST} ticks.
 */
public class StormSealBlock extends Block {

    /**
     * Besides blocking summons, resting also switches off random ticking.
     */
    public static final BooleanProperty RESTING = BooleanProperty.create("resting");

    /**
     * At 20 ticks per second this is 140 minutes before the scheduled tick clears resting.
     */
    public static final int REST = 168_000;

    /** One in this many random ticks may wake Charybdis on its own. */
    public static final int WEAKEN_CHANCE = 300;


    /** Minimum rank a nearby player needs for the seal to wake on its own. */
    public static final EpScale.Rank WAKER = EpScale.Rank.A;

    public StormSealBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(RESTING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(RESTING);
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        return !state.getValue(RESTING);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Any other item falls through to the empty-hand handling, which reports the seal's state.
        if (!stack.is(Dragons.LESSER_DRAGON_MAGIC_STONE)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // The client always reports success; all checks and the summon happen on the server.
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;

        if (state.getValue(RESTING)) {
            player.sendOverlayMessage(Component.translatable("block.pelvanor_tempest.storm_seal.resting"));
            return InteractionResult.FAIL;
        }
        if (busy(server, pos)) {
            player.sendOverlayMessage(Component.translatable("block.pelvanor_tempest.storm_seal.busy"));
            return InteractionResult.FAIL;
        }
        // The boss faces back toward the player; the item is used up only after a successful
        // summon and never in creative.
        if (!summon(server, pos, player.getYRot() + 180, "seal")) return InteractionResult.FAIL;
        if (!player.isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS_SERVER;
    }

    /** Tells the player whether the seal is resting or ready. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Only the server sends the status message.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        player.sendOverlayMessage(Component.translatable("block.pelvanor_tempest.storm_seal."
                + (state.getValue(RESTING) ? "resting" : "ready")));
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (state.getValue(RESTING)) return;
        // Passes one random tick in 300 on average.
        if (random.nextInt(WEAKEN_CHANCE) != 0) return;
        ServerPlayer waker = waker(level, pos);
        if (waker == null || busy(level, pos)) return;
        summon(level, pos, waker.getYRot() + 180, "event");
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The scheduled tick clears resting; if the flag is already clear it does nothing.
        if (state.getValue(RESTING)) level.setBlock(pos, state.setValue(RESTING, false), Block.UPDATE_ALL);
    }

    /**
     * Returns the first player in the level list who is not a spectator or in creative, is within
     * 64 blocks of the block's centre, sees the sky above their head and has at least rank A.
     */
    public static @Nullable ServerPlayer waker(ServerLevel level, BlockPos pos) {
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || p.isCreative()) continue;
            if (p.distanceToSqr(Vec3.atCenterOf(pos)) > 64 * 64) continue;
            if (!level.canSeeSky(p.blockPosition().above())) continue;
            if (EpScale.atLeast(p, WAKER)) return p;
        }
        return null;
    }

    /**
     * True while any living Charybdis is inside the block's box grown by 320 blocks in each
     * direction.
     */
    public static boolean busy(ServerLevel level, BlockPos pos) {
        return !level.getEntitiesOfClass(Charybdis.class,
                new AABB(pos).inflate(320), LivingEntity::isAlive).isEmpty();
    }

    /** @return whether Charybdis was spawned. */
    public static boolean summon(ServerLevel level, BlockPos pos, float yaw, String origin) {
        Charybdis c = CharybdisBoss.CHARYBDIS.create(level, EntitySpawnReason.TRIGGERED);
        // Entity creation may fail; the seal then stays ready.
        if (c == null) return false;

        /* Target point is at or above the surface over the seal; the entity starts
         * 40 blocks below it, hidden for its entrance. */
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
        // The target height is the surface over the seal, but at least one above it: a seal at y
        // 40 under a surface of 64 targets 64 and spawns at 24.
        Vec3 at = new Vec3(pos.getX() + 0.5, Math.max(pos.getY() + 1, top), pos.getZ() + 0.5);
        c.snapTo(at.x, at.y - 40, at.z, yaw, 0);
        c.hideForEntrance();
        level.addFreshEntity(c);

        BlockState state = level.getBlockState(pos);
        // Resting is set only if the position still holds a seal, since this static method takes
        // any position.
        if (state.getBlock() instanceof StormSealBlock) {
            level.setBlock(pos, state.setValue(RESTING, true), Block.UPDATE_ALL);
            level.scheduleTick(pos, state.getBlock(), REST);
        }

        level.playSound(null, pos, CharybdisBoss.SOUND_RISE, SoundSource.HOSTILE, 6.0f, 0.8f);
        Vfx.at(level, Vfx.Kind.CHARYBDIS_JAM, Vec3.atCenterOf(pos)).size(3).life(16).send();

        // Called after the entity is added to the level, with the surface target point and the
        // summon origin.
        c.begin(level, at, yaw, origin);
        return true;
    }
}
