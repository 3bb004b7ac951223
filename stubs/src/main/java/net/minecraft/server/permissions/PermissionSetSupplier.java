/** Stand-in for Minecraft's PermissionSetSupplier: only what this mod uses; not the real library. */
package net.minecraft.server.permissions;

public interface PermissionSetSupplier {
    PermissionSet permissions();
}
