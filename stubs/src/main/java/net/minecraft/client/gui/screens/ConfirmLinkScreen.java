/** Stand-in for Minecraft's ConfirmLinkScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens;

import java.net.URI;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final URI uri;
    private final Screen lastScreen;

    public ConfirmLinkScreen(Screen lastScreen, URI uri) {
        super(Component.translatable("chat.link.confirm"));
        this.lastScreen = lastScreen;
        this.uri = uri;
    }

    public URI uri() { return uri; }

    /** Opens the confirmation for a link; the link is opened only after the player agrees. */
    public static void confirmLinkNow(Screen lastScreen, URI uri) {
        Minecraft.getInstance().gui.setScreen(new ConfirmLinkScreen(lastScreen, uri));
    }
}
