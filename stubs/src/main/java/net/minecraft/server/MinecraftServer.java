/** Stand-in for Minecraft's MinecraftServer: only what this mod uses; not the real library. */
package net.minecraft.server;

public class MinecraftServer {
}
