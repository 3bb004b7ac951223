/** Stand-in for Minecraft's GraphicsPreset: only what this mod uses; not the real library. */
package net.minecraft.client;

public enum GraphicsPreset {
    FAST, FANCY, FABULOUS
}
