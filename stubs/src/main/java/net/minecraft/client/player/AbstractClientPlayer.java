/** Stand-in for Minecraft's AbstractClientPlayer: only what this mod uses; not the real library. */
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
