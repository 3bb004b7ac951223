package com.pelvanor.tempest.client;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.Hands;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;

/** The client side of the test game: its player, its screen, and a player of a chosen species with no screen open. */
public final class Client {
    private Client() {}

    public static Minecraft mc() {
        return Game.get().client();
    }

    public static LocalPlayer local() {
        return mc().player;
    }

    /** The same player on the server. */
    public static ServerPlayer player() {
        return Hands.player();
    }

    /** Makes the player that species (by command, as an operator would) and closes whatever screen came up. */
    public static void as(String species) {
        Game.type("/species set Player " + species, 3);
        closeScreen();
    }

    /** Closes the open screen, if any, as the player would with Esc. */
    public static void closeScreen() {
        var screen = mc().gui.screen();
        if (screen != null) screen.onClose();
        Game.tick(1);
    }
}
