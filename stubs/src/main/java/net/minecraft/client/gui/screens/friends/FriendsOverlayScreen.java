/** Stand-in for Minecraft's FriendsOverlayScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens.friends;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class FriendsOverlayScreen extends Screen {
    private final Screen lastScreen;

    public FriendsOverlayScreen(Screen lastScreen) {
        super(Component.translatable("gui.friends.open"));
        this.lastScreen = lastScreen;
    }
}
