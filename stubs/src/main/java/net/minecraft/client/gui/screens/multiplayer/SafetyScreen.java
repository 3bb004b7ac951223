/** Stand-in for Minecraft's SafetyScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SafetyScreen extends Screen {
    private final Screen lastScreen;

    public SafetyScreen(Screen lastScreen) {
        super(Component.translatable("multiplayerWarning.header"));
        this.lastScreen = lastScreen;
    }
}
