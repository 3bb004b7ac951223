/** Stand-in for Fabric API's UseEntityCallback: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import org.jspecify.annotations.Nullable;

/** A player using (right-clicking) an entity; the first result other than PASS wins. */
@FunctionalInterface
public interface UseEntityCallback {
    Event<UseEntityCallback> EVENT = Event.create(UseEntityCallback.class, ls -> (player, level, hand, entity, hit) -> {
        for (UseEntityCallback l : ls) {
            InteractionResult r = l.interact(player, level, hand, entity, hit);
            if (!(r instanceof InteractionResult.Pass)) return r;
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level level, InteractionHand hand, Entity entity, @Nullable EntityHitResult hitResult);
}
