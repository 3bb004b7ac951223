/** Stand-in for Fabric API's BlockTransformerHelper: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.item.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.block.Block;
import org.jspecify.annotations.Nullable;

/** Block transformations done with tools; here the axe stripping of logs and wood. */
public final class BlockTransformerHelper {
    private static final Map<Block, Block> STRIPPED = new ConcurrentHashMap<>();

    private BlockTransformerHelper() {
    }

    /** An axe used on {@code input} turns it into {@code stripped}. */
    public static void registerStripping(Block input, Block stripped) {
        STRIPPED.put(input, stripped);
    }

    public static @Nullable Block getStripped(Block input) {
        return STRIPPED.get(input);
    }
}
