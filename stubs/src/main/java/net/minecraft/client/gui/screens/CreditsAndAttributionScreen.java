/** Stand-in for Minecraft's CreditsAndAttributionScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens;

public class CreditsAndAttributionScreen {
}
