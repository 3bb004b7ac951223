/** Stand-in for Minecraft's AdvancementToast: only what this mod uses; not the real library. */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A toast with a title (in its own colour for a challenge) and a line of text, shown for the default time. */
public class AdvancementToast extends TextToast {
    private final boolean challenge;

    public AdvancementToast(Component title, Component message, boolean challenge) {
        super(title, message);
        this.challenge = challenge;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleFor) {
        graphics.text(font, title, 30, 7, challenge ? -30465 : -256, false);
        graphics.text(font, message, 30, 18, -16777216, false);
    }
}
