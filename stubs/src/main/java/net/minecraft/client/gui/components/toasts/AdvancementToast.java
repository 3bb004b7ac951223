/** Stand-in for Minecraft's AdvancementToast: only what this mod uses; not the real library. */
package net.minecraft.client.gui.components.toasts;

public class AdvancementToast {
}
