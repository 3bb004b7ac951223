/** Stand-in for Minecraft's LightCoordsUtil: only what this mod uses; not the real library. */
package net.minecraft.util;

public class LightCoordsUtil {
}
