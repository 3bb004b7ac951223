/** Stand-in for Minecraft's CreditsAndAttributionScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class CreditsAndAttributionScreen extends Screen {
    private final Screen lastScreen;

    public CreditsAndAttributionScreen(Screen lastScreen) {
        super(Component.translatable("credits_and_attribution.screen.title"));
        this.lastScreen = lastScreen;
    }
}
