/** Stand-in for Minecraft's MerchantScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class MerchantScreen extends AbstractContainerScreen<Object> {
    public MerchantScreen(Object menu, Component title) {
        super(menu, title);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(this.font, this.title, titleLabelX, titleLabelY, -12566464, false);
    }
}
