/** Stand-in for Minecraft's LevelExtractor: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.extract;

public class LevelExtractor {
}
