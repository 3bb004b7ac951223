/** Stand-in for Minecraft's PermissionCheck: only what this mod uses; not the real library. */
package net.minecraft.server.permissions;

public interface PermissionCheck {
    boolean check(PermissionSet permissions);

    /** Passes when the set holds the permission. */
    record Require(Permission permission) implements PermissionCheck {
        @Override
        public boolean check(PermissionSet permissions) {
            return permissions.hasPermission(permission);
        }
    }
}
