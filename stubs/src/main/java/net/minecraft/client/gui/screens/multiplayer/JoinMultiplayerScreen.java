/** Stand-in for Minecraft's JoinMultiplayerScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens.multiplayer;

public class JoinMultiplayerScreen {
}
