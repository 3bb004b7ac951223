/** Stand-in for Minecraft's LandRandomPos: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.util;

public class LandRandomPos {
}
