package com.pelvanor.tempest.world.build;

import com.mojang.serialization.Codec;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.RegionBlocks;
import com.pelvanor.tempest.music.MusicPlaces;
import com.pelvanor.tempest.music.MusicTracks;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The sealed cave structure and its one-time tidying: once a player comes near and the chunks
 * around the mouth are loaded, trees and leaves in the cleared, path and sight columns are removed,
 * and the ground along the graded cells is dressed so it meets its neighbours.
 */
public final class DugIn {

    private DugIn() {
    }

    public static final StructureType<DugInStructure> TYPE = () -> DugInStructure.CODEC;

    public static final StructurePieceType PIECE = DugInStructure.Piece::new;

    public static final ResourceKey<Structure> SEALED_CAVE = ResourceKey.create(Registries.STRUCTURE,
            PelvanorTempest.id("sealed_cave"));

    static final int SEALED_CAVE_REACH = 36 + 104;

    /** Set once the tidy has run; persisted so it runs only once. */
    public static final AttachmentType<Boolean> TIDIED = AttachmentRegistry.create(
            PelvanorTempest.id("sealed_cave_tidied"), b -> b.persistent(Codec.BOOL));

    public static void register() {
        ServerTickEvents.END_LEVEL_TICK.register(DugIn::tick);
        Registry.register(BuiltInRegistries.STRUCTURE_TYPE, PelvanorTempest.id("dug_in"), TYPE);
        Registry.register(BuiltInRegistries.STRUCTURE_PIECE, PelvanorTempest.id("dug_in_piece"), PIECE);
        Registry.register(BuiltInRegistries.STRUCTURE_PLACEMENT, PelvanorTempest.id("fixed"), FixedPlacement.CODEC);
        // Music under cover inside the sealed cave near the overworld centre.
        MusicPlaces.register("sealed_cave",
                (level, pos) -> level.dimension() == Level.OVERWORLD
                        && Math.abs(pos.getX()) < 140 && Math.abs(pos.getZ()) < 140
                        && !level.canSeeSky(pos)
                        && level.structureManager()
                        .getStructureWithPieceAt(pos, h -> h.is(SEALED_CAVE)).isValid(),
                MusicTracks.SEALED_CAVE, null, null);
    }

    /**
     * Every 40 ticks in the overworld, until done: tidy the cave mouth once a player is near and
     * all chunks around it are loaded.
     */
    private static void tick(ServerLevel level) {
        // Runs once every 40 ticks, on those where game time mod 40 is 13.
        if (level.dimension() != Level.OVERWORLD || level.getGameTime() % 40 != 13) return;
        if (level.getAttachedOrElse(TIDIED, false)) return;
        DugInStructure s;
        try {
            // A structure of another class fails the cast with a ClassCastException, caught below
            // along with the lookup failures.
            s = (DugInStructure) level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                    .getValueOrThrow(SEALED_CAVE);
        } catch (RuntimeException e) {
            return; // the structure is missing or of another type: nothing to tidy
        }
        // Index 0 is x and index 1 is z; the mouth is an offset from the origin.
        int mx = s.origin.get(0) + s.mouth.get(0);
        int mz = s.origin.get(1) + s.mouth.get(1);
        // Only when a player is within reach of the mouth.
        boolean near = false;
        for (ServerPlayer p : level.players()) {
            // Horizontal distance only; height is ignored.
            near |= Math.hypot(p.getX() - mx, p.getZ() - mz) < 120;
        }
        if (!near) return;
        // Never load a chunk for this, and never do half of it.
        for (int cx = mx - 32 >> 4; cx <= mx + 32 >> 4; cx++) {
            for (int cz = mz - 32 >> 4; cz <= mz + 32 >> 4; cz++) {
                // getChunkNow does not load; an unloaded chunk just defers the tidy to a later
                // run.
                if (level.getChunkSource().getChunkNow(cx, cz) == null) return;
            }
        }
        int mouthFeet = DugInStructure.fitIn(level, s).mouthFeet();
        // No cave piece at the mouth: mark it done without changing anything.
        if (!level.structureManager()
                .getStructureWithPieceAt(new BlockPos(mx, mouthFeet, mz), h -> h.is(SEALED_CAVE)).isValid()) {
            // Marked done so the lookups are not repeated every 40 ticks.
            level.setAttached(TIDIED, true);
            return;
        }
        tidy(level, s, mouthFeet);
        // Set only after the whole tidy has run within this tick.
        level.setAttached(TIDIED, true);
    }

    static void tidy(ServerLevel level, DugInStructure s, int mouthFeet) {
        int ox = s.origin.get(0), oz = s.origin.get(1);
        for (List<Integer> c : s.clear) {
            // Entries are x and z offsets plus a height above mouthFeet; each column spans 17
            // blocks up from that height.
            clearColumn(level, ox + c.get(0), oz + c.get(1), mouthFeet + c.get(2), mouthFeet + c.get(2) + 16);
        }
        for (List<Integer> c : s.path) {
            // Path and sight columns use fixed spans around mouthFeet, 33 and 37 blocks.
            clearColumn(level, ox + c.get(0), oz + c.get(1), mouthFeet - 12, mouthFeet + 20);
        }
        for (List<Integer> c : s.sight) {
            clearColumn(level, ox + c.get(0), oz + c.get(1), mouthFeet - 12, mouthFeet + 24);
        }
        dressCuts(level, s, mouthFeet);
    }

    /**
     * Dresses the ground along the graded cells. Four passes raise cells of weight 15 or more with
     * loam and a grass cap towards their highest neighbour (at most three blocks); then, where an
     * ungraded neighbour stands more than two blocks higher, the exposed dirt, loam and grass in it
     * becomes mossy cobblestone, stone or cobblestone.
     */
    private static void dressCuts(ServerLevel level, DugInStructure s, int mouthFeet) {
        int ox = s.origin.get(0), oz = s.origin.get(1);
        // y is fixed at 0 so keys compare only x and z; only membership is read.
        Map<Long, Integer> grid = new HashMap<>();
        for (List<Integer> c : s.grade) {
            grid.put(BlockPos.asLong(ox + c.get(0), 0, oz + c.get(1)), c.get(2));
        }
        BlockState loam = RegionBlocks.JURA_LOAM.defaultBlockState();
        BlockState soilGrass = Blocks.GRASS_BLOCK.defaultBlockState();
        int[][] dir = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // Ground is re-read on every pass, so raised cells lift their neighbours in later passes.
        for (int pass = 0; pass < 4; pass++) {
            for (List<Integer> c : s.grade) {
                int head = c.get(2);
                // Lighter cells are never raised but still count as graded for the stone facing.
                if (head < 15) continue;
                int x = ox + c.get(0), z = oz + c.get(1);
                int base = ground(level, x, z, mouthFeet);
                if (base == Integer.MIN_VALUE) continue;
                int higher = base;
                for (int[] dd : dir) {
                    int n = x + dd[0], nz = z + dd[1];
                    int g = ground(level, n, nz, mouthFeet);
                    // A cell rises to one below its highest neighbour, capped at three: base 64
                    // with a neighbour at 69 gives newTop 67.
                    if (g != Integer.MIN_VALUE) higher = Math.max(higher, g - 1);
                }
                int newTop = Math.min(higher, base + 3);
                if (newTop <= base) continue;
                BlockPos topPos = new BlockPos(x, base, z);
                // Grass about to be buried becomes loam.
                if (level.getBlockState(topPos).is(Blocks.GRASS_BLOCK)) level.setBlock(topPos, loam, Block.UPDATE_CLIENTS);
                for (int y = base + 1; y <= newTop; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    // Stop at the first solid block.
                    if (!level.getBlockState(p).isAir() && !level.getBlockState(p).canBeReplaced()) break;
                    // UPDATE_CLIENTS alone sends the change to clients without neighbour updates,
                    // here and in the other edits.
                    level.setBlock(p, y == newTop ? soilGrass : loam, Block.UPDATE_CLIENTS);
                }
            }
        }
        // Face the steep sides of ungraded neighbours in stone.
        for (List<Integer> c : s.grade) {
            int x = ox + c.get(0), z = oz + c.get(1);
            int base = ground(level, x, z, mouthFeet);
            if (base == Integer.MIN_VALUE) continue;
            for (int[] dd : dir) {
                int n = x + dd[0], nz = z + dd[1];
                if (grid.containsKey(BlockPos.asLong(n, 0, nz))) continue; // neighbour is graded too
                int ng = ground(level, n, nz, mouthFeet);
                // Only faces more than two blocks high are dressed.
                if (ng == Integer.MIN_VALUE || ng <= base + 2) continue;
                // Only the neighbour's blocks between this cell's ground and the neighbour's top
                // are changed; the top block itself stays.
                for (int y = base + 1; y < ng; y++) {
                    BlockPos p = new BlockPos(n, y, nz);
                    BlockState st = level.getBlockState(p);
                    if (!st.is(BlockTags.DIRT) && !st.is(RegionBlocks.JURA_LOAM) && !st.is(Blocks.GRASS_BLOCK)) continue;
                    // Deterministic per-block choice of stone.
                    long h = (long) n * 31 + (long) y * 17 + (long) nz * 7 & 7;
                    level.setBlock(p, (h < 4 ? Blocks.MOSSY_COBBLESTONE : h < 6 ? Blocks.STONE : Blocks.COBBLESTONE).defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /** The highest solid, dry block in this column near the mouth, ignoring leaves and logs. */
    private static int ground(ServerLevel level, int x, int z, int mouthFeet) {
        // Scans 30 blocks, from mouthFeet+16 down to mouthFeet-13; MIN_VALUE means none was found.
        for (int y = mouthFeet + 16; y > mouthFeet - 14; y--) {
            BlockState st = level.getBlockState(new BlockPos(x, y, z));
            // Blocks holding fluid, waterlogged ones included, are skipped as well.
            if (!st.isAir() && !st.is(BlockTags.LEAVES) && !st.is(BlockTags.LOGS)
                    && !st.canBeReplaced() && st.getFluidState().isEmpty()) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    private static void clearColumn(ServerLevel level, int x, int z, int y0, int y1) {
        for (int y = y0; y <= y1; y++) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState st = level.getBlockState(p);
            // Only a trunk's lowest log starts a fell; the logs above are taken by the fell
            // itself.
            if (st.is(BlockTags.LOGS) && !level.getBlockState(p.below()).is(BlockTags.LOGS) && reachesLeaves(level, p)) {
                fell(level, p);
            } else if (st.is(BlockTags.LEAVES)) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Whether the trunk starting here looks like a tree: leaves above it, or at least three logs
     * before something else.
     */
    private static boolean reachesLeaves(ServerLevel level, BlockPos p) {
        for (int i = 1; i < 24; i++) {
            BlockState st = level.getBlockState(p.above(i));
            if (st.is(BlockTags.LEAVES)) return true;
            // Fails at i of 1 or 2, so a trunk needs three logs before a block that is neither log
            // nor leaves.
            if (!st.is(BlockTags.LOGS)) return i > 2;
        }
        return true;
    }

    /**
     * Removes the connected logs and leaves from the trunk base, up to 600 blocks and within ten
     * blocks horizontally.
     */
    private static void fell(ServerLevel level, BlockPos start) {
        ArrayDeque<BlockPos> todo = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        todo.add(start);
        int n = 0;
        while (!todo.isEmpty() && n < 600) {
            BlockPos p = todo.poll();
            // Horizontal reach only; height is bounded by the 600 count.
            if (!seen.add(p) || Math.abs(p.getX() - start.getX()) > 10 || Math.abs(p.getZ() - start.getZ()) > 10) continue;
            BlockState st = level.getBlockState(p);
            if (!st.is(BlockTags.LOGS) && !st.is(BlockTags.LEAVES)) continue;
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            n++;
            // All 26 neighbours are queued, so diagonal leaves are followed, and a touching tree
            // within reach can fall too.
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++)
                        if (dx != 0 || dy != 0 || dz != 0) todo.add(p.offset(dx, dy, dz));
        }
    }
}
