/** Stand-in for Minecraft's ScreenRectangle: only what this mod uses; not the real library. */
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
}
