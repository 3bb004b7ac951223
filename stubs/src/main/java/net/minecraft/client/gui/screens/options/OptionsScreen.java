/** Stand-in for Minecraft's OptionsScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens.options;

public class OptionsScreen {
}
