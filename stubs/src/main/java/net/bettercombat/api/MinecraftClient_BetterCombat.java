/** Stand-in for Better Combat's MinecraftClient_BetterCombat: only what this mod uses; not the real library. */
package net.bettercombat.api;

/** The client's attack upswing, as Better Combat adds it to the game client. */
public interface MinecraftClient_BetterCombat {
    int getUpswingTicks();

    void cancelUpswing();
}
