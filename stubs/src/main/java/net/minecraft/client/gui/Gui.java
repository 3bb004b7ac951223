/** Stand-in for Minecraft's Gui: only what this mod uses; not the real library. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

/** The in-game GUI: the open screen, the HUD's visibility and the toasts. */
public class Gui {
    private final Minecraft minecraft;
    public final Hud hud = new Hud();
    private final ToastManager toastManager;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.toastManager = new ToastManager(minecraft);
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
