/** Stand-in for Minecraft's FriendsOverlayScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens.friends;

public class FriendsOverlayScreen {
}
