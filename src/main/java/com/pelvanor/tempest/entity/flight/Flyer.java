package com.pelvanor.tempest.entity.flight;

import net.minecraft.server.level.ServerPlayer;

/**
 * A body that flies with a {@link Flight}.
 */
public interface Flyer {
    /** The flight state this body flies with. */
    Flight flight();

    /** Whether the wings carry the body now. */
    boolean onTheWing();

    /** The share of the flight pitch to draw at this partial tick. */
    default float attitudePitchShare(final float partialTick) {return 1.0f;}

    /** Flight input sent by a rider; does nothing by default. */
    default void riderFlight(final ServerPlayer from, final int mode, final float bank) {
    }
}
