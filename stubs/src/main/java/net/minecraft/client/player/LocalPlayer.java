/** Stand-in for Minecraft's LocalPlayer: only what this mod uses; not the real library. */
package net.minecraft.client.player;

public class LocalPlayer {
}
