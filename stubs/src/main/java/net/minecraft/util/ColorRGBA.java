/** Stand-in for Minecraft's ColorRGBA: only what this mod uses; not the real library. */
package net.minecraft.util;

public record ColorRGBA(int rgba) {
}
