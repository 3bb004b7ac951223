/** Stand-in for Minecraft's TutorialToast: only what this mod uses; not the real library. */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A tutorial hint; shown until hidden. */
public class TutorialToast extends TextToast {
    private final int titleColor;

    public TutorialToast(Component title, Component message) {
        super(title, message);
        this.titleColor = -11534256;
    }

    public int titleColor() { return titleColor; }

    public void hide() { visibility = Visibility.HIDE; }

    @Override
    public void update(ToastManager manager, long fullyVisibleFor) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleFor) {
        graphics.text(font, title, 30, 7, titleColor, false);
        graphics.text(font, message, 30, 18, -16777216, false);
    }
}
