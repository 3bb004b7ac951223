package com.pelvanor.tempest.world.magicule;

/**
 * A swap's curve — how the magicule density moves it.
 * Every value involved is fractional: 0.8 is 80%.
 *
 * <p>At or below {@code floor} a swap does nothing at all. Above it the
 * strength ramps in linearly, passing {@code atReference} once density gets
 * to {@code reference}, and is capped at {@code max}.
 *
 * <p>{@code reference} is a curve's own; when a curve file leaves it out it
 * defaults to {@link MagiculeDensity#reference()}.
 */
public record MagiculeCurve(double floor, double reference, double atReference, double max) {
    /** How much of the full strength this density buys. 0 at or below the floor,
     *  rising linearly through {@code atReference} at the reference line, capped
     *  at {@code max}. */
    public double at(double density) {
        if (density <= floor) return 0;
        // A curve whose reference is not above its floor has no ramp
        if (reference <= floor) return 0;
        return Math.min(max, atReference * (density - floor) / (reference - floor));
    }
}
