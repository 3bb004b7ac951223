package com.pelvanor.tempest.story;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A data cutscene, parsed and validated.
 *
 * {
 *   "length": 300,                              // ticks; defaults to the last event's time
 *   "skippable": true,                          // default true
 *   "timeline": [
 *     { "at": 0, "type": "...", ... },
 *     ...
 *   ]
 * }
 *
 * Event times and the length are in ticks (at most 12000). Event types are
 * registered with eventType.
 */
public record CutsceneDef(
        Identifier id,
        JsonObject json,
        int length,
        boolean skippable,
        List<Event> timeline
) {
    public record Event(int at, String type, JsonObject json) {}

    /** Validates one event (path is where its errors are reported). Features register one of these per
     *  cutscene event they add. */
    @FunctionalInterface
    public interface EventChecker {
        void check(JsonObject json, String path, Problems p);
    }

    /**
     * A TreeMap keeps the type names sorted, so the "known:" list in error messages is
     * alphabetical.
     */
    private static final Map<String, EventChecker> TYPES = new TreeMap<>();
    private static final java.util.Set<String> FIELDS = java.util.Set.of(
            "length", "skippable", "timeline", "comment");

    /** Registers an event type and its checker. */
    public static void eventType(String type, EventChecker checker) {
        TYPES.put(type, checker);
    }

    /** Returns null if the definition has any error. */
    public static @Nullable CutsceneDef parse(Identifier id, JsonObject json, Problems p) {
        p.onlyFields(json, "", FIELDS);
        JsonArray array = p.array(json, "", "timeline", true);
        List<Event> timeline = new ArrayList<>();
        int last = 0;
        for (int i = 0; i < array.size(); i++) {
            String t = "timeline[" + i + "]";
            JsonObject e = p.asObject(array.get(i), t);
            if (e == null) continue;
            // A missing "at" reads as -1 so it can be reported on its own below; the stored time
            // is clamped to 0.
            int at = p.integer(e, t, "at", -1, 0, 12000);
            if (!e.has("at")) p.error(t + ".at",
                    "missing (the event's time in ticks from the start; 20 ticks = 1 second)");
            String type = p.string(e, t, "type", true);
            // An event without a type is not added to the timeline.
            if (type == null) continue;
            EventChecker checker = TYPES.get(type);
            // An unknown type is an error only once some type is registered; with none registered,
            // any type passes.
            if (checker != null) checker.check(e, t, p);
            else if (!TYPES.isEmpty()) p.error(t + ".type",
                    "no cutscene event called '" + type + "' (known: "
                            + String.join(", ", TYPES.keySet()) + ")");
            timeline.add(new Event(Math.max(0, at), type, e));
            last = Math.max(last, at);
        }
        // List.sort is stable, so events on the same tick keep their file order.
        timeline.sort((first, second) -> Integer.compare(first.at, second.at));
        // Length defaults to the latest event time: events at 0, 40 and 100 with no "length" give
        // 100 ticks.
        int length = p.integer(json, "", "length", last, 1, 12000);
        if (length < last) {
            p.error("length", "is " + length + " ticks but an event fires at " + last);
        }
        boolean skippable = p.bool(json, "", "skippable", true);
        // Problems collects errors from every step, checkers included; one error anywhere rejects
        // the whole definition.
        if (!p.ok()) return null;
        return new CutsceneDef(id, json, Math.max(1, length), skippable, List.copyOf(timeline));
    }
}
