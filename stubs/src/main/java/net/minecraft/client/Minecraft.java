/** Stand-in for Minecraft's Minecraft: only what this mod uses; not the real library. */
package net.minecraft.client;

public class Minecraft {
}
