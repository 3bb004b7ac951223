/** Stand-in for Minecraft's TutorialToast: only what this mod uses; not the real library. */
package net.minecraft.client.gui.components.toasts;

public class TutorialToast {
}
