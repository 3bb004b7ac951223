/** Stand-in for Minecraft's EndPortalBlock: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.portal.TeleportTransition;
import org.jspecify.annotations.Nullable;

/** An end portal: it leads to the end level when the server has one. */
public class EndPortalBlock extends Block implements Portal {
    public EndPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public @Nullable TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        ServerLevel end = level.getServer().getLevel(level.dimension() == Level.END ? Level.OVERWORLD : Level.END);
        if (end == null) return null;
        return new TeleportTransition(end, new net.minecraft.world.phys.Vec3(0.5, Level.GROUND_Y + 1, 0.5),
                entity.getDeltaMovement(), entity.getYRot(), entity.getXRot(), TeleportTransition.DO_NOTHING);
    }
}
