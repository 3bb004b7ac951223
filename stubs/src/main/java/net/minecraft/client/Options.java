/** Stand-in for Minecraft's Options: only what this mod uses; not the real library. */
package net.minecraft.client;

public class Options {
}
