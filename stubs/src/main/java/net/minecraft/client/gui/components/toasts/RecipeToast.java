/** Stand-in for Minecraft's RecipeToast: only what this mod uses; not the real library. */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A toast with a title and a line of text, shown for the default time. */
public class RecipeToast implements Toast {
    private final Component title;
    private final Component message;
    private Visibility visibility = Visibility.SHOW;

    public RecipeToast(Component title, Component message) {
        this.title = title;
        this.message = message;
    }

    public Component title() { return title; }
    public Component message() { return message; }

    @Override
    public Visibility getWantedVisibility() { return visibility; }

    @Override
    public void update(ToastManager manager, long fullyVisibleFor) {
        visibility = fullyVisibleFor >= DEFAULT_DISPLAY_TIME ? Visibility.HIDE : Visibility.SHOW;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleFor) {
        graphics.text(font, title, 30, 7, -256, false);
        graphics.text(font, message, 30, 18, -16777216, false);
    }
}
