/** Stand-in for Minecraft's PlayerSocialManager: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens.social;

public class PlayerSocialManager {
}
