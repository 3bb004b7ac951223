/** Stand-in for Minecraft's Screen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens;

public class Screen {
}
