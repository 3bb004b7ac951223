package com.pelvanor.tempest.client.vfx;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.resources.Identifier;

/**
 * The erasure effect: a marked entity bleaches to white, then a wipe removes it over a
 * number of ticks. A tinted mark shifts from white towards its tint once the wipe starts.
 */
public final class Erase {
    /** Mask texture used by the wipe. */
    public static final Identifier MASK = PelvanorTempest.id("textures/vfx/erase_mask.png");

    /** Render-state key carrying the look of a marked entity. */
    public static final RenderStateDataKey<Look> KEY = RenderStateDataKey.create(() -> "pelvanor_tempest:erase");

    public static final int WHITE = 0xFFFFFF;

    /**
     * @param white whiteness 0..1
     * @param left  fraction not yet wiped, 1 = nothing erased, 0 = fully erased
     * @param tint  RGB colour of the effect
     */
    public record Look(float white, float left, int tint) {
    }

    /**
     * @param start client tick of the first mark
     * @param flash ticks between the mark and the start of the wipe
     * @param ticks wipe duration in ticks
     * @param tint  RGB colour of the effect
     */
    public record Mark(long start, int flash, int ticks, int tint) {
        /** Ticks since the mark, including the partial tick. */
        public float time(float partialTick) { return now - start + partialTick; }
        /**
         * Whiteness ramps from 0 to full over the first 1.5 ticks after the mark; at 0.75 ticks it
         * is 0.5.
         */
        public float white(float partialTick) { return Draw.clamp01(time(partialTick) / 1.5f); }
        /**
         * The wipe starts after flash ticks and ends ticks later; mark() keeps ticks at least 1,
         * so this never divides by zero. With flash 4, ticks 10 and time 9, left is 1 - 0.5 = 0.5.
         */
        public float left(float partialTick) { return 1 - Draw.clamp01((time(partialTick) - flash) / ticks); }
        public Look look(float partialTick) {
            float white = white(partialTick);
            float left = left(partialTick);
            // A pure white tint needs no blend, so whiteness is kept as is.
            if ((tint & 0xFFFFFF) == 0xFFFFFF) return new Look(white, left, 0xFFFFFF);
            // A tinted mark blends from white to its tint over two ticks once the wipe begins,
            // and its whiteness drops to the tint's luminance.
            float k = Draw.clamp01((time(partialTick) - flash) / 2f);
            int r = tint >> 16 & 0xFF, g = tint >> 8 & 0xFF, b = tint & 0xFF;
            // Luminance of the tint from Rec. 709 weights, 0..1. At k = 1 the whiteness is scaled
            // down to this value.
            float lum = (0.2126f * r + 0.7152f * g + 0.0722f * b) / 255f;
            // Each channel moves from 255 towards the tint; with k = 0.5 and a channel of 0 it
            // becomes 128.
            int mr = Math.round(255 + (r - 255) * k), mg = Math.round(255 + (g - 255) * k), mb = Math.round(255 + (b - 255) * k);
            return new Look(white * (1 + (lum - 1) * k), left, mr << 16 | mg << 8 | mb);
        }
    }

    private static final Map<Integer, Mark> MARKS = new HashMap<>();
    private static long now;

    private Erase() {
    }

    /** Marks an entity; for an entity already marked, this is a no-op. */
    public static void mark(int entityId, int flash, int ticks) { mark(entityId, flash, ticks, 0xFFFFFF); }

    public static void mark(int entityId, int flash, int ticks, int tint) {
        // putIfAbsent keeps the first mark's start, so marking again never restarts the effect.
        // flash is kept at 0 or above and ticks at 1 or above, and the tint is cut to RGB.
        MARKS.putIfAbsent(entityId, new Mark(now, Math.max(0, flash), Math.max(1, ticks), tint & 0xFFFFFF));
    }

    /**
     * Skips the boxed map lookup when nothing is marked.
     */
    public static Mark get(int entityId) { return MARKS.isEmpty() ? null : MARKS.get(entityId); }

    /**
     * The wipe front of a mark, 1 = nothing erased yet, 0 = fully erased; -1 for no mark at all.
     */
    public static float front(int entityId, float partialTick) {
        Mark m = get(entityId);
        return m == null ? -1 : m.left(partialTick);
    }

    static void tick() {
        now++;
        // A mark stays 200 ticks past the end of its wipe and is then dropped; with flash 4 and
        // ticks 10 it goes once more than 214 ticks have passed.
        if (!MARKS.isEmpty()) MARKS.values().removeIf(m -> now - m.start > m.flash + m.ticks + 200);
    }

    static void clear() {
        MARKS.clear();
    }
}
