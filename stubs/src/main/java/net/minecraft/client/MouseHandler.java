/** Stand-in for Minecraft's MouseHandler: only what this mod uses; not the real library. */
package net.minecraft.client;

public class MouseHandler {
}
