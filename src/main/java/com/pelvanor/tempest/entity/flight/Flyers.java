package com.pelvanor.tempest.entity.flight;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;

/**
 * The flyer tuning table: one flight profile per flying creature, keyed by its registry path.
 *
 * <p>Entities without a row of their own fall back to {@link #ARCHDRAGON} when their path starts
 * with {@code archdragon}, and otherwise to a {@link #scaled default} sized to their hitbox.
 */
public final class Flyers {

    private Flyers() {
    }

    /** All registered flight profiles, in registration order. */
    private static final Map<String, FlightSpec> TABLE = new LinkedHashMap<>();

    /**
     * Each constant below registers itself through this call, so TABLE must stay declared above
     * them. Static initializers run in textual order, and a TABLE declared later would still be
     * null here. A spec whose name is already present replaces the earlier row but keeps that
     * row's place in the order.
     */
    private static FlightSpec put(FlightSpec s) {
        TABLE.put(s.name, s);
        return s;
    }

    /** Read-only view of name → profile for every registered flier. */
    public static Map<String, FlightSpec> table() {
        // This is a view, not a copy. Callers cannot change the table, but it reflects the map as
        // it stands.
        return Collections.unmodifiableMap(TABLE);
    }

    /** Wyvern. */
    public static final FlightSpec WYVERN = put(FlightSpec.of("wyvern")
            .speed(0.55, 0.25, 1.25, 0.03).turn(5, 7, 0.5).bank(9, 40)
            .pitch(1, 50, 0.15).climb(0.35, 1.0, 0.04, 0.08)
            .trade(0.045));

    /** Tamed wyvern: a higher top speed than the wild one, plus ridden tuning. */
    public static final FlightSpec TAMED_WYVERN = put(FlightSpec.of("tamed_wyvern")
            .speed(0.55, 0.25, 2.4, 0.03).turn(4.5, 8, 0.8).bank(11, 50)
            .pitch(1, 50, 0.15).climb(0.35, 1.0, 0.04, 0.08)
            .trade(0.045)
            .ridden(0.007, 0.024, 1.1, 0.65,
                    0.035, 0.3));

    // ----- dragon tiers -----------------------------------------------------------------------
    /** Lesser dragons. */
    public static final FlightSpec LESSER_DRAGON = put(FlightSpec.of("lesser_dragon")
            .speed(0.6, 0.3, 1.15, 0.025).turn(3, 14, 0.25).bank(11, 35)
            .pitch(1, 45, 0.12).climb(0.3, 0.9, 0.03, 0.08)
            .trade(0.04));

    /** Medium dragons. */
    public static final FlightSpec MEDIUM_DRAGON = put(FlightSpec.of("medium_dragon")
            .speed(0.65, 0.32, 1.25, 0.02).turn(2.2, 20, 0.18).bank(12, 30)
            .pitch(1, 40, 0.1).climb(0.28, 0.85, 0.025, 0.07)
            .trade(0.04));

    /** Ground-dwelling dragon - a slower cruise. */
    public static final FlightSpec GROUND_DWELLING_DRAGON = put(FlightSpec.of("ground_dwelling_dragon")
            .speed(0.6, 0.32, 1.1, 0.018).turn(2, 20, 0.16).bank(12, 28)
            .pitch(1, 40, 0.1).climb(0.25, 0.8, 0.022, 0.07)
            .trade(0.04));

    /** The Archdragon class; also used for every registry path starting with {@code archdragon}. */
    public static final FlightSpec ARCHDRAGON = put(FlightSpec.of("archdragon")
            .speed(0.7, 0.35, 1.35, 0.018).turn(2, 26, 0.15).bank(13, 30)
            .pitch(1, 40, 0.1).climb(0.26, 0.85, 0.022, 0.07)
            .trade(0.04));

    /** Dragon zombie. */
    public static final FlightSpec DRAGON_ZOMBIE = put(FlightSpec.of("dragon_zombie")
            .speed(0.5, 0.28, 1.0, 0.02).turn(2.5, 15, 0.2).bank(11, 30)
            .pitch(1, 40, 0.1).climb(0.25, 0.8, 0.022, 0.07)
            .trade(0.04));

    /** Death dragon. */
    public static final FlightSpec DEATH_DRAGON = put(FlightSpec.of("death_dragon")
            .speed(0.6, 0.32, 1.15, 0.016).turn(1.6, 30, 0.12).bank(14, 25)
            .pitch(1, 35, 0.08).climb(0.24, 0.8, 0.02, 0.06)
            .trade(0.04));

    /** Charybdis - a very slow flier with a slow turn, a slow climb and no speed trade. */
    public static final FlightSpec CHARYBDIS = put(FlightSpec.of("charybdis")
            .speed(0.22, 0.0, 0.6, 0.005).turn(0.6, 0.0, 0.025).turnGain(0.05, 0.0)
            .bank(10, 8).pitch(0.5, 10, 0.06)
            .climb(0.16, 0.16, 0.012, 0.03).trade(0.0));

    /** Giant bats - fast turns and a hover, for short darting passes. */
    public static final FlightSpec GIANT_BAT = put(FlightSpec.of("giant_bat")
            .speed(0.30, 0.0, 0.55, 0.05).turn(20, 1.5, 4)
            .hover(0.2, 10.0)
            .turnGain(0.2, 0.001)
            .bank(2.5, 45).pitch(0.8, 40, 0.3).climb(0.35, 0.5, 0.07, 0.2)
            .trade(0.02));

    /** Angel - manoeuvrable and hover capable. */
    public static final FlightSpec ANGEL = put(FlightSpec.of("angel")
            .speed(0.30, 0.0, 0.60, 0.04).turn(9, 2.5, 1.2)
            .hover(0.25, 6.0).turnGain(0.15, 0.001)
            .bank(3, 30).pitch(0.6, 25, 0.15).lean(50.0)
            .climb(0.3, 0.45, 0.05, 0.15).trade(0.02));

    /** Archangel. */
    public static final FlightSpec ARCHANGEL = put(FlightSpec.of("archangel")
            .speed(0.32, 0.0, 0.65, 0.04).turn(8, 3.0, 1.1)
            .hover(0.25, 5.5).turnGain(0.15, 0.001)
            .bank(3.0, 30).pitch(0.6, 25, 0.15).lean(50.0)
            .climb(0.3, 0.45, 0.05, 0.15).trade(0.02));

    /** Seraph - the fastest of the three angel tiers. */
    public static final FlightSpec SERAPH = put(FlightSpec.of("seraph")
            .speed(0.34, 0.0, 0.7, 0.04).turn(7, 3.0, 1.0)
            .hover(0.25, 5.0).turnGain(0.15, 0.001)
            .bank(3.0, 28).pitch(0.6, 25, 0.15).lean(50.0)
            .climb(0.3, 0.45, 0.05, 0.15).trade(0.02));

    /** Lesser daemon. */
    public static final FlightSpec LESSER_DAEMON = put(FlightSpec.of("lesser_daemon")
            .speed(0.32, 0.16, 0.7, 0.03).turn(7, 4, 0.8)
            .turnGain(0.12, 0.0015)
            .bank(5, 35).pitch(0.6, 30, 0.15).lean(40.0)
            .climb(0.3, 0.5, 0.04, 0.12).trade(0.03));

    /** Greater daemon. */
    public static final FlightSpec GREATER_DAEMON = put(FlightSpec.of("greater_daemon")
            .speed(0.42, 0.18, 0.85, 0.035).turn(8, 3.5, 1.0)
            .turnGain(0.12, 0.0015)
            .bank(5, 40).pitch(0.6, 30, 0.15).lean(40.0)
            .climb(0.32, 0.55, 0.045, 0.12).trade(0.03));

    /** Archdaemon - the fastest daemon, hover capable. */
    public static final FlightSpec ARCHDAEMON = put(FlightSpec.of("archdaemon")
            .speed(0.48, 0.0, 0.95, 0.045).turn(10, 2.5, 1.5)
            .hover(0.35, 8.0).turnGain(0.15, 0.001)
            .bank(3.5, 35).pitch(0.6, 30, 0.15).lean(40.0)
            .climb(0.35, 0.55, 0.05, 0.15).trade(0.025));

    /** Peliod - a slow hovering flier. */
    public static final FlightSpec PELIOD = put(FlightSpec.of("peliod")
            .speed(0.25, 0.0, 0.5, 0.02).turn(4, 5, 0.3)
            .hover(0.15, 3.0).turnGain(0.1, 0.001)
            .bank(6, 25).pitch(0.5, 20, 0.1).climb(0.2, 0.3, 0.02, 0.1)
            .trade(0.02));

    /** Pegasus - rideable, with ridden tuning like the tamed wyvern. */
    public static final FlightSpec PEGASUS = put(FlightSpec.of("pegasus")
            .speed(0.6, 0.2, 1.6, 0.03).turn(6, 5, 0.9).bank(7, 35)
            .pitch(1, 45, 0.2).climb(0.4, 1.0, 0.05, 0.1)
            .trade(0.04)
            .ridden(0.01, 0.03, 1.0, 0.5,
                    0.05, 0.25));

    /** Army wasps - agile insects with a fast turn and a hover. */
    public static final FlightSpec ARMY_WASP = put(FlightSpec.of("army_wasp")
            .speed(0.4, 0.0, 0.8, 0.08).turn(20, 0.8, 5)
            .hover(0.35, 15)
            .turnGain(0.25, 0.001)
            .bank(2.0, 40).pitch(0.8, 35, 0.35).climb(0.4, 0.5, 0.10, 0.25)
            .trade(0.01));

    /** Winged serpent. */
    public static final FlightSpec WINGED_SERPENT = put(FlightSpec.of("winged_serpent")
            .speed(0.45, 0.18, 0.9, 0.035).turn(8, 3.5, 1.0)
            .turnGain(0.12, 0.0015)
            .bank(6, 40).pitch(0.8, 35, 0.15).climb(0.32, 0.6, 0.045, 0.12)
            .trade(0.03));

    /** Sylphide - hovers. */
    public static final FlightSpec SYLPHIDE = put(FlightSpec.of("sylphide")
            .speed(0.4, 0.0, 0.8, 0.05).turn(10, 2, 1.5).hover(0.3, 9)
            .turnGain(0.15, 0.001)
            .bank(3, 25).pitch(0.6, 25, 0.15).lean(40.0)
            .climb(0.35, 0.5, 0.06, 0.15).trade(0.02));

    /** Look up the profile for an entity by its registry path, falling back to a size guess. */
    public static FlightSpec of(Entity e) {
        // Only the path is used, so entity types with the same path under different namespaces
        // share one row.
        String name = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
        // An exact row always wins over the prefix rule below.
        FlightSpec s = TABLE.get(name);
        if (s != null) {
            return s;
        }
        // every archdragon variant without its own row takes the Archdragon's profile
        if (name.startsWith("archdragon")) {
            // This returns the same ARCHDRAGON instance that the table holds.
            return ARCHDRAGON;
        }
        // Fallback specs are never put in TABLE, so table() does not list them.
        return scaled(name, e.getBbWidth());
    }

    /**
     * A default derived from the creature's hitbox width: wider fliers turn slower; fliers narrower
     * than a block get no cruise floor and a hover.
     */
    static FlightSpec scaled(String name, double width) {
        // The test is strictly under 1.0. A width of exactly 1.0 counts as large, so it gets the
        // 0.2 speed value and no hover.
        boolean small = width < 1.0;
        // Width 0.6 gives turn(9.4, 3.0, 0.6), and width 3.0 gives turn(7.0, 9.0, 0.6). From width
        // 8.0 up, the first value stays at 2.0.
        FlightSpec s = FlightSpec.of(name)
                .speed(0.45, small ? 0.0 : 0.2, 1.0, 0.03)
                .turn(Math.max(2.0, 10.0 - width), Math.max(3.0, width * 3.0), 0.6)
                .bank(6, 35).pitch(0.8, 35, 0.15).climb(0.3, 0.7, 0.04, 0.1)
                .trade(0.03);
        // Hover is added only for widths under 1.0; wider fallbacks have none.
        if (small) s.hover(0.25, 8);
        return s;
    }
}
