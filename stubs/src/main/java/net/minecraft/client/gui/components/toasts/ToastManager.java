/** Stand-in for Minecraft's ToastManager: only what this mod uses; not the real library. */
package net.minecraft.client.gui.components.toasts;

public class ToastManager {
    public static class ToastInstance {
    }
}
