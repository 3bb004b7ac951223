/** Stand-in for Minecraft's ToggleKeyMapping: only what this mod uses; not the real library. */
package net.minecraft.client;

public class ToggleKeyMapping {
}
