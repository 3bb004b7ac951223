/** Stand-in for Minecraft's PermissionSet: only what this mod uses; not the real library. The rights of a player or command source. */
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    public static final PermissionSet NO_PERMISSIONS = new PermissionSet(0);
    public static final PermissionSet ALL_PERMISSIONS = new PermissionSet(4);

    public boolean hasPermission(Permission permission) {
        return level >= permission.requiredLevel();
    }
}
