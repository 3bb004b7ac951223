/** Stand-in for Minecraft's AbstractContainerScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A screen over a container menu, with its title and inventory labels. */
public abstract class AbstractContainerScreen<T> extends Screen {
    protected final T menu;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() { return menu; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        extractLabels(graphics, mouseX, mouseY);
    }

    /** Closing the screen closes the player's open menu, on the server too. */
    @Override
    public void onClose() {
        minecraft.player.closeContainer();
    }

    /** The title and inventory labels, in the grey label colour. */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(this.font, this.title, titleLabelX, titleLabelY, -12566464, false);
    }
}
