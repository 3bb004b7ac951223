package com.pelvanor.tempest.skill;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Skill costs and cooldowns, regeneration terms, flight terms and boss fields,
 * all read once from the bundled balance file.
 */
public final class Balance {

    /** Everything in here comes from one file. */
    private static final String PATH =
            "/data/pelvanor_tempest/balance/magicules.json";

    /** A skill's cost and cooldown. */
    public record Costs(int cost, int cooldown) {}

    /** How fast flight eats reserves, per flight mode. */
    public record Drain(float glide, float cruise, float fast) {

        /**
         * The switch covers every FlightMode with no default, so adding a mode will not compile
         * until it gets a case here.
         */
        public float rate(FlightMode mode) {
            return switch (mode) {
                case GLIDE        -> glide;
                case CRUISE       -> cruise;
                case FAST         -> fast;
            };
        }
    }

    /** The three ways to be airborne, as the drain table sees them. */
    public enum FlightMode { GLIDE, CRUISE, FAST }

    /** One flight skill's terms — drain, time limit, recovery time, and whether it always flies fast. */
    public record FlightSkill(Drain drain, int limitTicks, int recoveryTicks, boolean alwaysFast) {}

    /** The regeneration terms: share per second by activity, timing windows, a
     *  density curve, and whether it applies while flying. */
    public record Regen(int intervalTicks, float fighting, float calm, float resting,
                        int combatWindow, int restAfter, double stillSpeed,
                        double neutral, double slope, double min, double max, boolean whileFlying) {

        /** clamp(1 + (density - neutral) * slope, min, max). */
        public double densityMultiplier(double density) {
            // With neutral 1.0, slope 0.5 and density 3.0 this gives 1 + 2 × 0.5 = 2.0 before
            // clamping. Math.clamp throws if min is greater than max.
            return Math.clamp(1.0 + (density - neutral) * slope, min, max);
        }
    }

    /** A boss's field: radius, regen, whether that regen works while flying,
     *  and the flight drain inside it. */
    public record BossField(double radius, float regen, boolean regenWhileFlying, float flightDrain) {}

    /**
     * These are filled only by the static block below and are never handed out directly.
     */
    private static final Map<String, Costs> SKILLS = new HashMap<>();
    private static final Map<String, BossField> FIELDS = new HashMap<>();

    public static final Regen REGEN;

    /** Flight terms: drain for natural and magic flight, per-skill terms keyed
     *  by skill id, glide sink, fast speed and takeoff share. */
    public record Flight(Drain natural, Drain magic, Map<String, FlightSkill> skills,
                         double glideSink, double fastSpeed, float takeoffShare) {}

    public static final Flight FLIGHT;

    static {
        JsonObject root;
        // The leading slash resolves from the classpath root. Any failure in this block fails
        // class initialisation, so the first use of Balance throws.
        try (InputStream in = Balance.class.getResourceAsStream(PATH)) {
            if (in == null) throw new IllegalStateException("missing " + PATH);
            root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("can't read " + PATH, e);
        }

        // Every skill needs both "cost" and "cooldown". A missing key makes get return null, and
        // the getAsInt call then throws.
        for (var e : root.getAsJsonObject("skills").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            SKILLS.put(e.getKey(), new Costs(
                    o.get("cost").getAsInt(),
                    o.get("cooldown").getAsInt()));
        }

        JsonObject r = root.getAsJsonObject("regen");
        var s = r.getAsJsonObject("share_per_second");
        var d = r.getAsJsonObject("density");
        REGEN = new Regen(
                r.get("interval_ticks").getAsInt(),
                s.get("fighting").getAsFloat(), s.get("calm").getAsFloat(), s.get("resting").getAsFloat(),
                r.get("combat_window_ticks").getAsInt(), r.get("rest_after_ticks").getAsInt(),
                r.get("still_speed").getAsDouble(),
                d.get("neutral").getAsDouble(), d.get("slope").getAsDouble(),
                d.get("min").getAsDouble(), d.get("max").getAsDouble(),
                r.get("while_flying").getAsBoolean());
        JsonObject f = root.getAsJsonObject("flight");
        Map<String, FlightSkill> flights = new HashMap<>();
        for (var e : f.getAsJsonObject("skills").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            // Seconds are converted at 20 ticks each and rounded, so 1.5 s becomes 30 ticks.
            flights.put(e.getKey(), new FlightSkill(
                    drain(o), Math.round(o.get("limit_seconds").getAsFloat() * 20),
                    Math.round(o.get("recovery_seconds").getAsFloat() * 20),
                    o.get("always_fast").getAsBoolean()));
        }
        // Map.copyOf makes the per-skill flight table unmodifiable.
        FLIGHT = new Flight(drain(f.getAsJsonObject("natural")), drain(f.getAsJsonObject("magic")),
                Map.copyOf(flights), f.get("glide_sink").getAsDouble(),
                f.get("fast_speed").getAsDouble(),
                f.get("takeoff_share").getAsFloat());

        // Boss fields are optional. Every other section is required.
        if (root.has("boss_fields")) for (var e : root.getAsJsonObject("boss_fields").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            FIELDS.put(e.getKey(), new BossField(o.get("radius").getAsDouble(),
                    o.get("regen").getAsFloat(), o.get("regen_while_flying").getAsBoolean(),
                    o.get("flight_drain").getAsFloat()));
        }
    }

    private static Drain drain(JsonObject d) {
        return new Drain(d.get("glide").getAsFloat(), d.get("cruise").getAsFloat(), d.get("fast").getAsFloat());
    }

    private Balance() {}

    /** Null for a skill with no authored cost. */
    public static @Nullable Costs skill(String id) {
        return SKILLS.get(id);
    }

    /**
     * This is a read-only view of the live key set.
     */
    public static Set<String> skillIds() {
        return Collections.unmodifiableSet(SKILLS.keySet());
    }

    public static @Nullable BossField field(String id) {
        return FIELDS.get(id);
    }

    /** Null for anything that isn't a flight skill. */
    public static @Nullable FlightSkill flight(Skill skill) {
        // Skills are matched by their id string, the same key the flight table uses.
        return FLIGHT.skills().get(skill.id);
    }
}
