/** Stand-in for Minecraft's LightCoordsUtil: only what this mod uses; not the real library. Rendering light; the stand-in draws nothing. */
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static final int FULL_BRIGHT = Brightness.FULL_BRIGHT.pack();

    /** Packed block and sky light at a position: full light, since nothing is lit or drawn here. */
    public static int getLightCoords(Level level, BlockPos pos) {
        return FULL_BRIGHT;
    }
}
