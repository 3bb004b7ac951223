/** Stand-in for Minecraft's PermissionCheck: only what this mod uses; not the real library. */
package net.minecraft.server.permissions;

public class PermissionCheck {
}
