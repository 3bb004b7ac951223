/** Stand-in for Minecraft's MerchantScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens.inventory;

public class MerchantScreen {
}
