package com.pelvanor.tempest.client.vfx;

import java.util.HashMap;
import java.util.Map;

/**
 * Which mobs are burning, and the one {@link Effect} every frame agrees on. {@link #current} is
 * how an overlapping burn knows it has been superseded, and {@link #tick} reaps finished ones.
 */
public final class Burns {
    /** entity id -> the latest burn on it. */
    private static final Map<Integer, Effect> BURNING = new HashMap<>();

    private Burns() {}

    /** The mob is now burning -- record it. */
    public static void start(int entityId, Effect burn) {
        // Negative ids are not recorded.
        if (entityId >= 0) BURNING.put(entityId, burn);
    }

    /**
     * Is this still the burn a mob is on? A mob can burn again before the last one has finished,
     * and the older one must then step aside.
     */
    public static boolean current(int entityId, Effect burn) {
        // Identity, not equality: a new burn on the same mob replaces the entry.
        return BURNING.get(entityId) == burn;
    }

    /** Should this mob's own model be left out right now? True while an unfinished burn is on it. */
    public static boolean hides(int entityId) {
        if (BURNING.isEmpty()) return false;
        Effect e = BURNING.get(entityId);
        return e != null && !e.finished;
    }

    /** Reap the finished, and nothing else. */
    static void tick() {
        // Unfinished burns stay, so hides and current keep answering for them.
        if (!BURNING.isEmpty()) BURNING.values().removeIf(e -> e.finished);
    }

    static void clear() {
        BURNING.clear();
    }
}
