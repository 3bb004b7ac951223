/** Stand-in for Fabric API's FlammableBlockRegistry: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.block.Block;
import org.jspecify.annotations.Nullable;

/** How readily blocks catch fire (burn chance) and spread it (spread chance). */
public final class FlammableBlockRegistry {
    private static final FlammableBlockRegistry DEFAULT = new FlammableBlockRegistry();

    private final Map<Block, Entry> entries = new ConcurrentHashMap<>();

    private FlammableBlockRegistry() {
    }

    /** The registry for the vanilla fire block. */
    public static FlammableBlockRegistry getDefaultInstance() {
        return DEFAULT;
    }

    public void add(Block block, int burn, int spread) {
        entries.put(block, new Entry(burn, spread));
    }

    public void remove(Block block) {
        entries.remove(block);
    }

    public @Nullable Entry get(Block block) {
        return entries.get(block);
    }

    /** A block's burn and spread chances. */
    public record Entry(int burnChance, int spreadChance) {
    }
}
