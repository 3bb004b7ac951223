/** Stand-in for Minecraft's OnlineOptionsScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OnlineOptionsScreen extends Screen {
    public OnlineOptionsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("options.online.title"));
    }

    /** Runs the action when the friend list is on; otherwise nothing happens. */
    public static void confirmFriendsListEnabled(Minecraft minecraft, Runnable action, Screen lastScreen) {
        if (minecraft.getPlayerSocialManager().isFriendListEnabled()) action.run();
    }
}
