/*
 * Holds fixed integer ids for daemon attack animations as constants; the private constructor keeps
 * the class from being instantiated.
 */
package com.pelvanor.tempest.entity.daemon;

/** Attack animation ids for daemon mobs. */
public final class DaemonMoves {
    public static final int LASH = 0;
    public static final int LEAP = 1;
    public static final int LAND = 2;
    public static final int FORGE = 3;
    public static final int BLADE = 4;
    public static final int STOOP = 5;
    public static final int SHARD_HIT = 6;
    public static final int ARRIVE = 7;

    private DaemonMoves() {}
}
