/** Stand-in for Minecraft's LoadingOverlay: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens;

public class LoadingOverlay {
    public static class LogoTexture {
    }
}
