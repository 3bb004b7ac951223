/** Stand-in for Minecraft's PermissionProviderCheck: only what this mod uses; not the real library. */
package net.minecraft.server.permissions;

public class PermissionProviderCheck<T> {
}
