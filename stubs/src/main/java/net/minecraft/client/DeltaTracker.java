/** Stand-in for Minecraft's DeltaTracker: only what this mod uses; not the real library. */
package net.minecraft.client;

public class DeltaTracker {
}
