/** Stand-in for Minecraft's ContainerHelper: only what this mod uses; not the real library. */
package net.minecraft.world;

public class ContainerHelper {
}
