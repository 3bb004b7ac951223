/** Stand-in for Minecraft's WorldVersion: only what this mod uses; not the real library. */
package net.minecraft;

public record WorldVersion(String name) {
}
