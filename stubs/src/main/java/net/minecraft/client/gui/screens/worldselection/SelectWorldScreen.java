/** Stand-in for Minecraft's SelectWorldScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens.worldselection;

public class SelectWorldScreen {
}
