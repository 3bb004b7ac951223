/** Stand-in for Minecraft's SharedConstants: only what this mod uses; not the real library. */
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {
    }

    public static final int TICKS_PER_SECOND = 20;
    private static final WorldVersion CURRENT = new WorldVersion("stand-in");

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
