/** Stand-in for Minecraft's LanguageSelectScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens.options;

public class LanguageSelectScreen {
}
