/*
 * Holds the tunable numbers for one flyer, with defaults that stand until a chained setter
 * overwrites its group of fields and returns the same object, as in
 * FlightSpec.of(name).speed(...).turn(...). Flight reads these fields every tick, so a change
 * shows on the next step. Setter order matters in one case: hover zeroes minSpeed, so a later
 * speed call brings a stall speed back.
 */
package com.pelvanor.tempest.entity.flight;

import java.util.Locale;

/**
 * A flight's character: the numbers the wings fly by, and nothing else.
 */
public final class FlightSpec {
    // Speeds in blocks per tick (20 ticks/s: 0.6 is 12 m/s).
    public final String name;
    public double cruise = 0.6;
    public double maxSpeed = 1.2;
    public double minSpeed = 0.3;
    public double accel = 0.03;

    public double maxTurn = 3.0;
    /**
     * At cruise 0.6 the circle allows toDegrees(0.6 / 14), about 2.46 degrees a tick, so it binds
     * before maxTurn; 0 or less turns the circle off.
     */
    public double radius = 14.0; // The smallest turn circle, in blocks.
    public double turnAccel = 0.3;
    /**
     * The wanted turn is the heading error times this gain, before the turn limits clamp it.
     */
    public double turnGain = 0.08;
    public double turnDrag = 0.0015;
    public double bankPerTurn = 10.0;
    public double bankMax = 35.0;
    public double pitchShare = 1.0;
    public double pitchMax = 45.0;
    /**
     * The share of the gap to the wanted pitch and bank that is closed each tick; 0.15 closes 15
     * percent.
     */
    public double ease = 0.15;
    public double lean = 0.0;

    public double climbMax = 0.35;
    public double diveMax = 0.9;
    public double climbAccel = 0.03;
    /**
     * The wanted vertical speed per block of height between body and goal, before climbMax and
     * diveMax clamp it.
     */
    public double climbGain = 0.08;
    /** Speed traded for climb: climbing costs speed, diving gains it. */
    public double trade = 0.04;
    public boolean hover;
    public double hoverSpeed = 0.0;
    public double hoverTurn = 0.0;
    // Ridden flight.
    public double drag = 0.007;
    public double thrust = 0.024;
    public double flapTop = 1.1;
    /** The speed at which the wings carry full lift. */
    public double liftSpeed = 0.65;
    public double sink = 0.035;
    public double stallSink = 0.3;

    private FlightSpec(final String name) {this.name = name;}

    public static FlightSpec of(final String name) {return new FlightSpec(name);}

    public FlightSpec speed(final double cruise, final double minSpeed,
                            final double maxSpeed, final double accel) {
        this.cruise = cruise;
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.accel = accel;
        return this;
    }

    public FlightSpec turn(final double maxTurn, final double radius, final double turnAccel) {
        this.maxTurn = maxTurn;
        this.radius = radius;
        this.turnAccel = turnAccel;
        return this;
    }

    public FlightSpec turnGain(final double gain, final double drag) {
        this.turnGain = gain;
        this.turnDrag = drag;
        return this;
    }

    public FlightSpec bank(final double perTurn, final double max) {
        this.bankPerTurn = perTurn;
        this.bankMax = max;
        return this;
    }

    public FlightSpec pitch(final double share, final double max, final double ease) {
        this.pitchShare = share;
        this.pitchMax = max;
        this.ease = ease;
        return this;
    }

    public FlightSpec lean(final double degPerSpeed) {
        this.lean = degPerSpeed;
        return this;
    }

    public FlightSpec climb(final double climbMax, final double diveMax,
                            final double climbAccel, final double climbGain) {
        this.climbMax = climbMax;
        this.diveMax = diveMax;
        this.climbAccel = climbAccel;
        this.climbGain = climbGain;
        return this;
    }

    public FlightSpec trade(final double trade) {
        this.trade = trade;
        return this;
    }

    public FlightSpec hover(final double speed, final double turn) {
        this.hover = true;
        this.hoverSpeed = speed;
        this.hoverTurn = turn;
        // Flight's speed floor and stall checks read minSpeed, so zero here keeps a hovering body
        // from being forced forward.
        this.minSpeed = 0.0; // A hover spec has no stall speed.
        return this;
    }

    public FlightSpec ridden(final double drag, final double thrust, final double flapTop,
                             final double liftSpeed, final double sink, final double stallSink) {
        this.drag = drag;
        this.thrust = thrust;
        this.flapTop = flapTop;
        this.liftSpeed = liftSpeed;
        this.sink = sink;
        this.stallSink = stallSink;
        return this;
    }

    /**
     * The turn allowed per tick at this speed by the turn circle, at most
     * {@code most}, and for a hover spec at least the hover turn.
     */
    public double turnLimit(final double speed, final double most) {
        double t = most;
        // Without this guard a zero radius would divide by zero.
        if (this.radius > 0.0)
            t = Math.min(t, Math.toDegrees(Math.max(0.0, speed) / this.radius));
        // Lets a hover spec turn at rest: with speed 0, radius 14, most 3 and hoverTurn 6, the
        // circle gives 0, then the floor lifts it to min(3, 6) = 3.
        if (this.hover) t = Math.max(t, Math.min(most, this.hoverTurn));
        return t;
    }

    /** The spec's numbers in one row. */
    public String row() {
        // Locale.ROOT keeps the decimal point a dot whatever the default locale is.
        return String.format(Locale.ROOT,
                "%s: cruise %.2f, min %.2f, max %.2f b/t; turn <= %.1f deg/t, circle >= %.0f b,"
                        + " turn accel %.2f; bank %.0f/deg-t <= %.0f; pitch <= %.0f; climb %.2f dive %.2f, trade %.3f; hover %s",
                this.name, this.cruise, this.minSpeed, this.maxSpeed,
                this.maxTurn, this.radius, this.turnAccel, this.bankPerTurn, this.bankMax,
                this.pitchMax, this.climbMax, this.diveMax, this.trade,
                this.hover ? String.format(Locale.ROOT, "yes (%.2f b/t, %.0f deg/t)",
                        this.hoverSpeed, this.hoverTurn) : "no");
    }
}
