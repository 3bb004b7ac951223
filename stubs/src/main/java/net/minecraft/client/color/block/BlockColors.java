/** Stand-in for Minecraft's BlockColors: only what this mod uses; not the real library. */
package net.minecraft.client.color.block;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.block.Block;

/** The tint sources registered per block. */
public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new ConcurrentHashMap<>();

    public void register(List<BlockTintSource> tints, Block... blocks) {
        for (Block b : blocks) sources.put(b, List.copyOf(tints));
    }

    public List<BlockTintSource> getTintSources(Block block) {
        return sources.getOrDefault(block, List.of());
    }
}
