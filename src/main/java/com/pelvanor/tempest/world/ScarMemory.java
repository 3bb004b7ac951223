/*
 * Per-level saved record of the blocks the tempest changed, keyed by a long position. Each mark
 * holds the state from the first hit, the state the latest hit left, a heal time and a war id; a
 * mark held by a war gets the heal time NEVER. Each finite heal time is also pushed as a Due onto
 * a queue ordered by time. Older Due entries are not removed when a mark is re-armed or forgotten,
 * so a Due may not match the current mark. Saving flattens the marks into palettes and parallel
 * arrays, and loading rebuilds both the map and the queue.
 */
package com.pelvanor.tempest.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.PelvanorTempest;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * What the tempest changed, remembered until it is set back.
 */
public final class ScarMemory extends SavedData {

    /**
     * Heal time of a mark held by a war; marks with this value are never queued.
     */
    static final long NEVER = Long.MAX_VALUE;

    static final class Mark {
        /** what stood before the first hit. */
        final BlockState original;
        /** what the latest hit left in its place. */
        BlockState left;
        /**
         * NEVER while a war holds the mark; otherwise the time its Due entry carries.
         */
        long healAt;
        /**
         * Empty when no war holds the mark.
         */
        String war;

        Mark(BlockState original, BlockState left, long healAt, String war) {
            this.original = original;
            this.left = left;
            this.healAt = healAt;
            this.war = war;
        }
    }

    /**
     * pos is the same long key used in marks.
     */
    record Due(long at, long pos) {
    }

    final Long2ObjectOpenHashMap<Mark> marks = new Long2ObjectOpenHashMap<>();
    /** Earliest due first. */
    final PriorityQueue<Due> queue = new PriorityQueue<>((a, b) -> Long.compare(a.at, b.at));

    /**
     * Remember a hit. The original is kept from the first hit only; later hits update what was left.
     * A nonempty war takes the mark over, and a mark held by a war never heals; otherwise the heal
     * time is the later of the old and the new one.
     */
    void remember(long pos, BlockState original, BlockState left, long healAt, String war) {
        Mark m = marks.get(pos);
        if (m == null) {
            // A war given on the first hit makes the heal time NEVER, whatever healAt was passed.
            marks.put(pos, new Mark(original, left, war.isEmpty() ? healAt : NEVER, war));
        } else {
            m.left = left;
            // An empty war never clears one already set, so once held a mark stays held.
            if (!war.isEmpty()) m.war = war;
            // NEVER counts as 0 here, so an unheld mark left at NEVER takes the new time: old
            // NEVER and new 50 give 50, while old 100 and new 80 keep 100.
            m.healAt = m.war.isEmpty() ? Math.max(m.healAt == NEVER ? 0 : m.healAt, healAt) : NEVER;
        }
        // Re-read so both branches share one queue step; the earlier Due for this position stays
        // queued.
        Mark cur = marks.get(pos);
        if (cur.healAt != NEVER) queue.add(new Due(cur.healAt, pos));
        setDirty();
    }

    boolean has(long pos) {
        return marks.containsKey(pos);
    }

    /** Re-arm one mark's heal clock. */
    void schedule(long pos, Mark m, long at) {
        // There is no NEVER check here, so passing NEVER queues a Due at Long.MAX_VALUE.
        m.healAt = at;
        queue.add(new Due(at, pos));
        setDirty();
    }

    void forget(long pos) {
        // Any queued Due for this position remains.
        if (marks.remove(pos) != null) setDirty();
    }

    public int size() {
        return marks.size();
    }

    /* ---- persistence: palettes and parallel arrays ---- */

    /** Saved marks: block states and war ids as palettes, one array entry per mark. */
    private record Packed(List<BlockState> palette, List<String> wars, long[] pos, int[] original, int[] left, long[] heal, int[] war) {

        /**
         * Stored as number streams and converted to and from plain arrays.
         */
        static final Codec<long[]> LONGS = Codec.LONG_STREAM.xmap(LongStream::toArray, LongStream::of);
        static final Codec<int[]> INTS = Codec.INT_STREAM.xmap(IntStream::toArray, IntStream::of);

        static final Codec<Packed> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockState.CODEC.listOf().fieldOf("palette").forGetter(Packed::palette),
                Codec.STRING.listOf().fieldOf("wars").forGetter(Packed::wars),
                LONGS.fieldOf("pos").forGetter(Packed::pos),
                INTS.fieldOf("original").forGetter(Packed::original),
                INTS.fieldOf("left").forGetter(Packed::left),
                LONGS.fieldOf("heal").forGetter(Packed::heal),
                INTS.fieldOf("war").forGetter(Packed::war)).apply(i, Packed::new));
    }

    private Packed pack() {
        List<BlockState> palette = new ArrayList<>();
        Map<BlockState, Integer> index = new HashMap<>();
        // Index 0 is the empty war id (a mark held by no war).
        List<String> wars = new ArrayList<>(List.of(""));
        // Looked up together with wars so each war id is stored once.
        Map<String, Integer> warIndex = new HashMap<>(Map.of("", 0));
        int n = marks.size();
        long[] pos = new long[n];
        long[] heal = new long[n];
        int[] original = new int[n];
        int[] left = new int[n];
        int[] war = new int[n];
        int k = 0;
        for (var e : marks.long2ObjectEntrySet()) {
            Mark m = e.getValue();
            pos[k] = e.getLongKey();
            // Equal states share one palette index: two marks that both left the same state add it
            // only once.
            original[k] = index.computeIfAbsent(m.original, s -> {
                palette.add(s);
                return palette.size() - 1;
            });
            left[k] = index.computeIfAbsent(m.left, s -> {
                palette.add(s);
                return palette.size() - 1;
            });
            heal[k] = m.healAt;
            war[k] = warIndex.computeIfAbsent(m.war, w -> {
                wars.add(w);
                return wars.size() - 1;
            });
            k++;
        }
        return new Packed(palette, wars, pos, original, left, heal, war);
    }

    private static ScarMemory unpack(Packed p) {
        ScarMemory mem = new ScarMemory();
        // Mismatched array lengths are cut to the shortest one.
        int n = Math.min(p.pos.length, Math.min(p.original.length,
                Math.min(p.left.length, Math.min(p.heal.length, p.war.length))));
        for (int k = 0; k < n; k++) {
            // Marks whose state index falls past the palette are dropped.
            if (p.original[k] >= p.palette.size() || p.left[k] >= p.palette.size()) continue;
            // A war index past the list loads as no war.
            String war = p.war[k] < p.wars.size() ? p.wars.get(p.war[k]) : "";
            Mark m = new Mark(p.palette.get(p.original[k]), p.palette.get(p.left[k]), p.heal[k], war);
            mem.marks.put(p.pos[k], m);
            // The queue is rebuilt from the saved heal times.
            if (m.healAt != NEVER) mem.queue.add(new Due(m.healAt, p.pos[k]));
        }
        return mem;
    }

    public static final Codec<ScarMemory> CODEC = Packed.CODEC.xmap(ScarMemory::unpack, ScarMemory::pack);

    /**
     * When nothing is saved, the no-argument constructor supplies an empty memory.
     */
    static final SavedDataType<ScarMemory> TYPE = new SavedDataType<>(PelvanorTempest.id("world_scars"),
            ScarMemory::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    public static ScarMemory of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }
}
