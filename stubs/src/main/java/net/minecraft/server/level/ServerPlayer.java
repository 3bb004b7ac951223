/** Stand-in for Minecraft's ServerPlayer: only what this mod uses; not the real library. */
package net.minecraft.server.level;

public class ServerPlayer {
    public static class RespawnConfig {
    }
}
