/** Stand-in for Minecraft's RecipeToast: only what this mod uses; not the real library. */
package net.minecraft.client.gui.components.toasts;

public class RecipeToast {
}
