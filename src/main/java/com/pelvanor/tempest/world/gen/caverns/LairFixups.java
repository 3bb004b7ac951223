package com.pelvanor.tempest.world.gen.caverns;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Removes lava that ends up inside or around lairs. Every freshly generated overworld chunk is queued
 * on load; at the end of the server tick each queued chunk that is still loaded is checked against the
 * lairs near it. Lava over a lair's footprint between its floor and the lava line, or within the lair's
 * shell band, is replaced: with air inside the lair, with stone or deepslate elsewhere.
 */
public final class LairFixups {
    private LairFixups() {}

    private static final ConcurrentLinkedQueue<ChunkPos> QUEUE = new ConcurrentLinkedQueue<>();

    private static final AtomicLong FIXED = new AtomicLong();
    private static final AtomicLong CHUNKS = new AtomicLong();

    /** {chunks checked with a lair nearby, lava blocks replaced} since startup. */
    public static long[] stats() {
        return new long[] {CHUNKS.get(), FIXED.get()};
    }

    static void register() {
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, generated) -> {
            if (generated && level.dimension() == Level.OVERWORLD) QUEUE.add(chunk.getPos());
        });
        ServerTickEvents.END_SERVER_TICK.register(LairFixups::flush);
    }

    /**
     * Drains the whole queue on every call. A chunk that is no longer loaded is dropped for good
     * and never checked later.
     */
    public static void flush(MinecraftServer server) {
        ServerLevel level = server.overworld();
        for (ChunkPos c; (c = QUEUE.poll()) != null;) {
            if (!level.hasChunk(c.x(), c.z())) continue;
            fix(level, c);
        }
    }

    private static void fix(ServerLevel level, ChunkPos c) {
        int x0 = c.getMinBlockX();
        int z0 = c.getMinBlockZ();
        // Looks up lairs within 202 blocks of the chunk centre. Line 62 then narrows this to lairs
        // whose reach plus 20 overlaps the chunk. For DRAGON_HOARD that reach is 100 + 62 + 20 =
        // 182.
        List<Lair> lairs = Caverns.lairsNear(level, new BlockPos(x0 + 8, 0, z0 + 8), 202);
        if (lairs.isEmpty()) return;
        CHUNKS.incrementAndGet();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (Lair l : lairs) {
            // only lairs whose reach, plus a margin, touches this chunk
            int r = l.kind().reach() + 20;
            if (l.x() + r < x0 || l.x() - r >= x0 + 16 || l.z() + r < z0 || l.z() - r >= z0 + 16) continue;
            // The scan starts 20 blocks below the floor line and never below one above the world's
            // minimum height.
            int yLo = Math.max(level.getMinY() + 1, l.floorY() - 1 - 20);
            int yHi = level.getMaxY();
            // bound the way's segments once per lair, so columns far from it skip the raised scan
            int g = 20;
            // If the way has no segments, these bounds stay inverted, so byWay is false for every
            // column.
            double wx0 = Double.MAX_VALUE, wx1 = -Double.MAX_VALUE, wz0 = Double.MAX_VALUE, wz1 = -Double.MAX_VALUE;
            for (double[] t : l.way()) {
                wx0 = Math.min(wx0, Math.min(t[0], t[3]));
                wx1 = Math.max(wx1, Math.max(t[0], t[3]));
                wz0 = Math.min(wz0, Math.min(t[2], t[5]));
                wz1 = Math.max(wz1, Math.max(t[2], t[5]));
            }
            for (int x = x0; x < x0 + 16; x++) {
                for (int z = z0; z < z0 + 16; z++) {
                    boolean over = CavernDarkenFeature.overFootprint(l, x, z);
                    boolean byWay = l.mouth() != null && x >= wx0 - g - 3 && x <= wx1 + g + 3 && z >= wz0 - g - 3 && z <= wz1 + g + 3;
                    // near the way the scan also reaches up past the mouth
                    int top = Math.min(yHi, byWay ? Math.max(CavernDarkenFeature.lavaTop(l), l.mouth().getY() + 8) : CavernDarkenFeature.lavaTop(l));
                    for (int y = yLo; y <= top; y++) {
                        if (!level.getFluidState(p.set(x, y, z)).is(FluidTags.LAVA)) continue;
                        // lava over the footprint between the floor and the lava line, or within the
                        // shell band around the lair, is replaced
                        boolean go = over && y >= l.floorY() - 1 && y <= CavernDarkenFeature.lavaTop(l) || l.sd(x, y, z) < 20.0;
                        if (go) {
                            // A negative sd is inside the lair and becomes air. Outside it, lava
                            // below y 0 becomes deepslate and lava at or above it becomes stone.
                            // Flag 3 updates neighbours and sends the change to clients.
                            level.setBlock(p, l.sd(x, y, z) < 0 ? Blocks.AIR.defaultBlockState() : (y < 0 ? Blocks.DEEPSLATE : Blocks.STONE).defaultBlockState(), Block.UPDATE_ALL);
                            FIXED.incrementAndGet();
                        }
                    }
                }
            }
        }
    }
}
