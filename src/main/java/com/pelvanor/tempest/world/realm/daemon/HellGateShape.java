package com.pelvanor.tempest.world.realm.daemon;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.DaemonRealmBlocks;
import com.pelvanor.tempest.art.HellGateBlocks;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The Hell Gate's shape, read out of one structure file at runtime.
 *
 * <p><b>Everything is measured from the portal cells.</b> The origin is the midpoint of the lowest
 * portal row, {@link #OPEN_DY} below it. World cells are the model turned to the site's axis, then
 * offset by the base.</p>
 */
public final class HellGateShape {

    private HellGateShape() {
    }

    public static final Identifier TEMPLATE = PelvanorTempest.id("structure/hell_gate/gate.nbt");

    /** height of the lowest portal row above the base */
    public static final int OPEN_DY = 3;
    /** how far in front of the portal a rider is dropped */
    public static final int EXIT = 4;
    /** width of the graded ring around a gate */
    public static final int GRADE = 9;
    /**
     * Each probe is a cell laid out as {u, dy, w}, the order world(base, axis, int[]) reads.
     */
    public static final int[] PROBE_FRAME = {-6, 7, 0};
    public static final int[] PROBE_PORTAL = {0, 6, 0};
    public static final int[] PROBE_IN = {0, 3, 0};
    public static final int[] PROBE_DROP = {3, 3, 4};
    public static final int[] PROBE_ALTAR = {7, 3, 5};
    public static final int[] PROBE_ALTAR_BACK = {-7, 3, -5};

    /** one block of the template at its base-relative cell */
    public record Part(int u, int dy, int w, BlockState state, boolean ground) {
    }

    /**
     * @param parts          every block of the template
     * @param opening        the portal cells (u, dy)
     * @param columns        the cells (u, w) that have a block one below the base -> the highest part
     *                       in that column
     * @param minU, maxU     horizontal extent along the arch
     * @param minW, maxW     depth extent
     * @param top            highest part above the base
     */
    public record Model(List<Part> parts, List<int[]> opening, Map<Long, Integer> columns,
                        int minU, int maxU, int minW, int maxW, int top) {
        /** whether the template has a ground block in this column */
        public boolean ground(int u, int w) {
            return columns.containsKey(key(u, w));
        }
    }

    static long key(int u, int w) {
        // w is masked so a negative w does not sign-extend into u's half. Example: key(1, -1) =
        // 0x00000001_FFFFFFFF, one distinct key per pair.
        return ((long) u << 32) ^ (w & 0xffffffffL);
    }

    private static volatile @Nullable Model model;

    /// The model, read from [#TEMPLATE] once and kept. Null (and logged) if the structure is missing
    /// or unreadable, so callers treat null as "no gate here".
    public static @Nullable Model model(@Nullable MinecraftServer server) {
        Model m = model;
        // The fast path reads the volatile field once. With no server, it returns whatever is
        // cached, possibly null, and never loads.
        if (m != null || server == null) return m;
        synchronized (HellGateShape.class) {
            // A failed load leaves the field null, so the next call with a server reads the
            // structure again.
            if (model == null) model = load(server);
            return model;
        }
    }

    /// Forgets the cached model so the next call reads the structure again.
    static void reset() {
        model = null;
    }

    private static @Nullable Model load(MinecraftServer server) {
        Optional<Resource> res = server.getResourceManager().getResource(TEMPLATE);
        if (res.isEmpty()) {
            HellGates.LOG.error("No Hell Gate template {}", TEMPLATE);
            return null;
        }
        try (InputStream in = res.get().open()) {
            // Palette indices in "blocks" refer to this list in order.
            CompoundTag root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
            ListTag pal = root.getListOrEmpty("palette");
            List<BlockState> states = new ArrayList<>();
            for (int i = 0; i < pal.size(); i++) {
                states.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK, pal.getCompoundOrEmpty(i)));
            }

            ListTag blocks = root.getListOrEmpty("blocks");
            // [x, y, z, stateIndex] - absolute until the origin is known
            List<int[]> raw = new ArrayList<>();
            int px0 = Integer.MAX_VALUE, px1 = Integer.MIN_VALUE, py = Integer.MAX_VALUE, pz = 0;
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag b = blocks.getCompoundOrEmpty(i);
                ListTag pos = b.getListOrEmpty("pos");
                int[] e = {pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0), b.getIntOr("state", 0)};
                raw.add(e);
                // track the lowest portal row and its horizontal extent
                if (states.get(e[3]).is(DaemonRealmBlocks.HELL_GATE_PORTAL)) {
                    // A lower portal row restarts the extent. The origin's z comes from the first
                    // portal block met on the lowest row.
                    if (e[1] < py) { py = e[1]; px0 = px1 = e[0]; pz = e[2]; }
                    else if (e[1] == py) { px0 = Math.min(px0, e[0]); px1 = Math.max(px1, e[0]); }
                }
            }
            // This exception is caught below, logged, and turned into a null model.
            if (py == Integer.MAX_VALUE) throw new IllegalStateException("the template has no portal");

            // The 3 here sets the origin OPEN_DY below the portal, and the two must stay equal.
            // Division truncates: a row at x 10..14 gives ox 12.
            int ox = (px0 + px1) / 2, oy = py - 3, oz = pz;

            List<Part> parts = new ArrayList<>();
            List<int[]> opening = new ArrayList<>();
            Map<Long, Integer> columns = new HashMap<>();
            Map<Long, Integer> tops = new HashMap<>();
            // Starting at 0 keeps the origin inside the extents even when every block lies to one
            // side.
            int minU = 0, maxU = 0, minW = 0, maxW = 0, top = 0;
            for (int[] e : raw) {
                int u = e[0] - ox, dy = e[1] - oy, w = e[2] - oz;
                BlockState s = states.get(e[3]);
                boolean ground = dy == -1;
                parts.add(new Part(u, dy, w, s, ground));
                if (s.is(DaemonRealmBlocks.HELL_GATE_PORTAL)) opening.add(new int[]{u, dy});
                // a column belongs to the footprint if it has a block just below the base
                if (ground) columns.put(key(u, w), dy);
                // the highest part of every column
                tops.merge(key(u, w), dy, Math::max);
                minU = Math.min(minU, u);
                maxU = Math.max(maxU, u);
                minW = Math.min(minW, w);
                maxW = Math.max(maxW, w);
                top = Math.max(top, dy);
            }
            // each footprint column records its highest part
            for (var c : columns.entrySet()) c.setValue(tops.getOrDefault(c.getKey(), 0));

            HellGates.LOG.info("Hell Gate template: {} blocks, {} portal cells, {} x {} x {}",
                    parts.size(), opening.size(), maxU - minU + 1, top + 2, maxW - minW + 1);
            return new Model(List.copyOf(parts), List.copyOf(opening), Map.copyOf(columns),
                    minU, maxU, minW, maxW, top);
        } catch (Exception ex) {
            HellGates.LOG.error("The Hell Gate template {} could not be read", TEMPLATE, ex);
            return null;
        }
    }

    /** A model cell on a site - base + model cell, with a Z arch transposed */
    public static BlockPos world(BlockPos base, Direction.Axis axis, int u, int dy, int w) {
        // For a Z arch, (u, w) maps to (-w, u). Example: u 3, w 1 lands at offset (-1, dy, 3).
        return axis == Direction.Axis.X ? base.offset(u, dy, w) : base.offset(-w, dy, u);
    }

    public static BlockPos world(BlockPos base, Direction.Axis axis, int[] v) {
        return world(base, axis, v[0], v[1], v[2]);
    }

    /** A model block turned onto a site: the model is x-axis; a z arch is rotated clockwise by 90 degrees */
    public static BlockState turn(BlockState s, Direction.Axis axis) {
        // CLOCKWISE_90 maps (x, z) to (-z, x), the same turn world() gives positions. Block states
        // and cells therefore stay aligned.
        return axis == Direction.Axis.X ? s : s.rotate(Rotation.CLOCKWISE_90);
    }

    /** The gate's world portal cells */
    public static List<BlockPos> opening(BlockPos base, Direction.Axis axis) {
        Model m = model(HellGates.server());
        List<BlockPos> out = new ArrayList<>();
        if (m == null) return out;
        // Portal cells are placed at w 0, the plane of the lowest portal row. With no model, the
        // list is empty.
        for (int[] o : m.opening()) out.add(world(base, axis, o[0], o[1], 0));
        return out;
    }

    /** Where a transport drops its riders */
    public static BlockPos exit(BlockPos base, Direction.Axis axis) {
        return world(base, axis, 0, OPEN_DY, EXIT);
    }

    /** The yaw a rider is given at the exit */
    public static float exitYaw(Direction.Axis axis) {
        return axis == Direction.Axis.X ? 0.0F : 90.0F;
    }

    public static boolean isFrame(BlockState s) {
        return s.is(DaemonRealmBlocks.HELL_GATE_FRAME) || s.is(HellGateBlocks.HELL_GATE_FRAME_PIECE)
                || s.is(HellGateBlocks.HELL_GATE_ALTAR);
    }

    /** blocks that do not count as ground: the ground search passes through them and the foundation
     *  may replace them */
    static boolean soft(BlockState s) {
        // Any non-solid block counts as soft, so the foundation may replace fluids, snow, leaves
        // and logs.
        return s.isAir() || s.canBeReplaced() || !s.getFluidState().isEmpty()
                || s.is(DaemonRealmBlocks.NIHILITY) || s.is(Blocks.SNOW)
                || !s.isSolid() || s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS);
    }

    /** a fixed, non-negative value for the same cell on every pass */
    static int hash(int u, int w) {
        // int multiplication wraps, which keeps the value the same on every run.
        int h = u * 73856093 ^ w * 19349663;
        return Math.abs(h ^ (h >>> 13));
    }

    static BlockState air() {
        return Blocks.AIR.defaultBlockState();
    }

    static Block portal() {
        return DaemonRealmBlocks.HELL_GATE_PORTAL;
    }
}
