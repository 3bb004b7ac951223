/** Stand-in for Minecraft's BaseFireBlock: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Fire. */
public class BaseFireBlock extends Block {
    public BaseFireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Whether fire lit in this level may open a nether portal (overworld and nether only). */
    public static boolean inPortalDimension(Level level) {
        return level.dimension() == Level.OVERWORLD || level.dimension() == Level.NETHER;
    }
}
