package com.pelvanor.disintegration.client.vfx;

import com.pelvanor.disintegration.DisintegrationMod;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.resources.Identifier;

/**
 * The progress of an erasure, read while the entity is drawn rather than while it is ticked.
 *
 * A mark holds only the tick it began; how far it has gone is computed from the client clock plus
 * the frame's partial tick, so the value moves smoothly between ticks.
 */
public final class Erase {
    public static final Identifier MASK = DisintegrationMod.id("textures/vfx/erase_mask.png");
    /**
     * Carries a Look from the extracted render state to the model renderer.
     */
    public static final RenderStateDataKey<Look> KEY = RenderStateDataKey.create(() -> "disintegration:erase");

    /** What the model renderer needs to draw the erasure. */
    public record Look(float white, float left) { }

    /** One thing being erased: the tick it began, the flash length and the erase length in ticks. */
    public record Mark(long start, int flash, int ticks) {
        /** Ticks since the mark began, including the partial tick. */
        public float time(float partialTick) { return Erase.now - start + partialTick; }

        /** Rises from 0 to 1 over the first 1.5 ticks. */
        public float white(float partialTick) { return Draw.clamp01(time(partialTick) / 1.5f); }

        /** 1 until the flash has passed, then runs down to 0 over `ticks`; never below 0. */
        public float left(float partialTick) {
            // Example: flash 4, ticks 20, time 14 gives 1 − 10/20 = 0.5.
            return 1f - Draw.clamp01((time(partialTick) - flash) / (float) ticks);
        }

        public Look look(float partialTick) { return new Look(white(partialTick), left(partialTick)); }
    }

    /**
     * Keyed by entity id and shared by everything on the client. clear() drops all marks.
     */
    private static final Map<Integer, Mark> MARKS = new HashMap<>();
    private static long now;

    private Erase() { }

    /** Idempotent: an existing mark for the entity is kept. */
    public static void mark(int entityId, int flash, int ticks) {
        // flash is at least 0 and ticks at least 1, so left() never divides by zero.
        MARKS.putIfAbsent(entityId, new Mark(now, Math.max(0, flash), Math.max(1, ticks)));
    }

    /**
     * Null for an unmarked entity.
     */
    public static Mark get(int entityId) { return MARKS.isEmpty() ? null : MARKS.get(entityId); }

    /** The erasure front: 1 where nothing of the body has gone, 0 where it is gone, -1 if not marked. */
    public static float front(int entityId, float partialTick) {
        Mark m = get(entityId);
        return m == null ? -1f : m.left(partialTick);
    }

    static void tick() {
        // The only clock marks are measured against; it advances once per tick().
        now++;
        // A mark stays 200 ticks past full erasure. After that front() reports -1 again.
        if (!MARKS.isEmpty()) MARKS.values().removeIf(m -> now - m.start > m.flash + m.ticks + 200);
    }

    static void clear() { MARKS.clear(); }
}
