/** Stand-in for Minecraft's ChatScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens;

public class ChatScreen {
}
