/** Stand-in for Minecraft's LevelAccessor: only what this mod uses; not the real library. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

/** A level that can be read and written: blocks, entities, ticks, sounds. */
public interface LevelAccessor extends LevelReader, EntityGetter, ScheduledTickAccess {
    /** Sets a block; the flags say who hears of it (the stand-in updates the map whatever they are). */
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    default boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        return setBlock(pos, state, flags);
    }

    boolean removeBlock(BlockPos pos, boolean movedByPiston);

    boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker);

    default boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    boolean addFreshEntity(Entity entity);

    RandomSource getRandom();

    long getGameTime();

    @Nullable MinecraftServer getServer();

    Difficulty getDifficulty();

    default DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(getDifficulty());
    }

    void playSound(@Nullable Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch);

    default void playSound(@Nullable Entity source, BlockPos pos, Holder<SoundEvent> sound, SoundSource category,
            float volume, float pitch) {
        playSound(source, pos, sound.value(), category, volume, pitch);
    }

    default void levelEvent(@Nullable Entity source, int type, BlockPos pos, int data) {
    }

    default void levelEvent(int type, BlockPos pos, int data) {
        levelEvent(null, type, pos, data);
    }
}
