/** Stand-in for Minecraft's GuiGraphicsExtractor: only what this mod uses; not the real library. */
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
    public static class HoveredTextEffects {
    }
}
