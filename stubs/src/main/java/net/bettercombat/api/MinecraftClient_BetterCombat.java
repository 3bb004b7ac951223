/** Stand-in for Better Combat's MinecraftClient_BetterCombat: only what this mod uses; not the real library. */
package net.bettercombat.api;

public class MinecraftClient_BetterCombat {
}
