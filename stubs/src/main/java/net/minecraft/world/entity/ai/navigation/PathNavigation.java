/** Stand-in for Minecraft's PathNavigation: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
}
