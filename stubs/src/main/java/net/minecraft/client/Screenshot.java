/** Stand-in for Minecraft's Screenshot: only what this mod uses; not the real library. */
package net.minecraft.client;

public class Screenshot {
}
