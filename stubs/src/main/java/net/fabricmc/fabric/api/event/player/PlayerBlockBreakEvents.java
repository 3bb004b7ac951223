/** Stand-in for Fabric API's PlayerBlockBreakEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

/** A player about to break a block; the host's block breaking invokes it. */
public final class PlayerBlockBreakEvents {
    private PlayerBlockBreakEvents() {
    }

    /** The first listener returning false cancels the break; later ones are not called. */
    public static final Event<Before> BEFORE = Event.create(Before.class, ls -> (level, player, pos, state, blockEntity) -> {
        for (Before l : ls) if (!l.beforeBlockBreak(level, player, pos, state, blockEntity)) return false;
        return true;
    });

    @FunctionalInterface
    public interface Before {
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity);
    }
}
