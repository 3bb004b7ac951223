/** Stand-in for Fabric API's BlockColorRegistry: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.world.level.block.Block;

/** The tint sources of blocks, by block. */
public final class BlockColorRegistry {
    private static final Map<Block, List<BlockTintSource>> TINTS = new ConcurrentHashMap<>();

    private BlockColorRegistry() {
    }

    public static void register(List<BlockTintSource> tintSources, Block... blocks) {
        List<BlockTintSource> copy = List.copyOf(tintSources);
        for (Block b : blocks) TINTS.put(b, copy);
    }

    public static List<BlockTintSource> get(Block block) {
        return TINTS.getOrDefault(block, List.of());
    }
}
