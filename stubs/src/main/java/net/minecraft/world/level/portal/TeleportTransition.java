/** Stand-in for Minecraft's TeleportTransition: only what this mod uses; not the real library. */
package net.minecraft.world.level.portal;

public class TeleportTransition {
    public static class DO_NOTHING {
    }
}
