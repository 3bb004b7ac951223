/** Stand-in for Minecraft's RecipeToast: only what this mod uses; not the real library. */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A toast with a title and a line of text, shown for the default time. */
public class RecipeToast extends TextToast {
    public RecipeToast(Component title, Component message) {
        super(title, message);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleFor) {
        graphics.text(font, title, 30, 7, -11534256, false);
        graphics.text(font, message, 30, 18, -16777216, false);
    }
}
