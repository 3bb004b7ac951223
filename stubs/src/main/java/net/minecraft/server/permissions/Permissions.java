/** Stand-in for Minecraft's Permissions: only what this mod uses; not the real library. */
package net.minecraft.server.permissions;

public class Permissions {
}
