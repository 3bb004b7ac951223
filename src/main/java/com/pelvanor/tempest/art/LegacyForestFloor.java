package com.pelvanor.tempest.art;

/**
 * The older forest-floor block group, kept for worlds made before it was replaced. Its blocks are
 * not in this tree; {@link #register()} keeps the group's place in the art registration order.
 */
public final class LegacyForestFloor {

    private LegacyForestFloor() {}

    /** Registers the group's blocks; there are none yet. */
    public static void register() {
    }
}
