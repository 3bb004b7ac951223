/** Stand-in for Minecraft's Gui: only what this mod uses; not the real library. */
package net.minecraft.client.gui;

public class Gui {
}
