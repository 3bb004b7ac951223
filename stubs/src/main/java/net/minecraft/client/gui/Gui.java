/** Stand-in for Minecraft's Gui: only what this mod uses; not the real library. */
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The in-game GUI: the open screen, the HUD's visibility, the player list and the toasts. */
public class Gui {
    private final Minecraft minecraft;
    public final Hud hud = new Hud();
    private final ToastManager toastManager;
    private final PlayerTabOverlay tabList;
    private Screen screen;
    private Component overlayMessage;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.toastManager = new ToastManager(minecraft);
        this.tabList = new PlayerTabOverlay(minecraft);
    }

    /** The open screen, or null in game. */
    public Screen screen() {
        return screen;
    }

    /** Closes the open screen ({@code removed}) and opens the new one ({@code init}). */
    public void setScreen(Screen next) {
        Screen old = this.screen;
        if (old != null && old != next) old.removed();
        this.screen = next;
        if (next != null) {
            next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
            next.added();
        }
    }

    /** The action-bar message over the hotbar, or null. */
    public Component overlayMessage() { return overlayMessage; }
    public void setOverlayMessage(Component message) { this.overlayMessage = message; }


    /** The player list, while its key is held. */
    public void extractTabList(GuiGraphicsExtractor graphics) {
        if (minecraft.options.keyPlayerList.isDown()) tabList.extractRenderState(graphics, graphics.guiWidth());
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    public void tick() {
        if (screen != null) screen.tick();
        toastManager.update();
    }

    /** Whether the HUD is drawn (F1). */
    public static class Hud {
        private boolean hidden;

        public boolean isHidden() { return hidden; }
        public void toggle() { hidden = !hidden; }
    }
}
