/** Stand-in for Minecraft's AccessibilityOptionsScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AccessibilityOptionsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public AccessibilityOptionsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("options.accessibility.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }
}
