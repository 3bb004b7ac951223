/** Stand-in for Minecraft's LevelRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer;

public class LevelRenderer {
}
