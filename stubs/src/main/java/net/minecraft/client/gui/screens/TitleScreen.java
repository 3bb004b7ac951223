/** Stand-in for Minecraft's TitleScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The main menu. */
public class TitleScreen extends Screen {
    private final boolean fading;

    public TitleScreen() {
        this(false);
    }

    public TitleScreen(boolean fading) {
        super(Component.translatable("narrator.screen.title"));
        this.fading = fading;
    }

    /** Sets every widget's alpha, for the fade-in. */
    protected void fadeWidgets(float alpha) {
        for (var w : children()) w.setAlpha(alpha);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean shouldCloseOnEsc() { return false; }
}
