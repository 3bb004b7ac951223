/** Stand-in for Minecraft's OnlineOptionsScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens.options;

public class OnlineOptionsScreen {
}
