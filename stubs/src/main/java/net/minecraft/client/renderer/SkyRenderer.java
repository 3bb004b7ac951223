/** Stand-in for Minecraft's SkyRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer;

public class SkyRenderer {
}
