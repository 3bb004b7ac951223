package com.pelvanor.tempest.art;

/**
 * The Queen's Hive block group. Its blocks are not in this tree; {@link #register()} keeps the
 * group's place in the art registration order.
 */
public final class HiveBlocks {

    private HiveBlocks() {}

    /** Registers the group's blocks; there are none yet. */
    public static void register() {
    }
}
