/** Stand-in for Minecraft's Permission: only what this mod uses; not the real library. A named right, granted from an operator level. */
package net.minecraft.server.permissions;

public record Permission(String name, int requiredLevel) {
}
