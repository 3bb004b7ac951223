/** Stand-in for Minecraft's LanguageSelectScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.network.chat.Component;

public class LanguageSelectScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;
    private final LanguageManager languageManager;

    /**
     * Unlike Minecraft's screen, this stub builds no language list; the arguments are only stored.
     */
    public LanguageSelectScreen(Screen lastScreen, Options options, LanguageManager languageManager) {
        super(Component.translatable("options.language.title"));
        this.lastScreen = lastScreen;
        this.options = options;
        this.languageManager = languageManager;
    }
}
