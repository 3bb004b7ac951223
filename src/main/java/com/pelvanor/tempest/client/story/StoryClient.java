/*
 * Routes the server's dialogue packets to DialogueScreen. A line goes into the box already open,
 * or opens a new one. A close packet shuts the box only if its session matches, and a disconnect
 * shuts any box. Every close here is quiet, so nothing is sent back to the server.
 */
package com.pelvanor.tempest.client.story;

import com.pelvanor.tempest.story.Dialogue;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Wires the client side of the story packets to their screens. */
public final class StoryClient {

    private StoryClient() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(Dialogue.LineS2C.TYPE, (line, ctx) -> {
            Minecraft mc = ctx.client();
            Screen current = mc.gui.screen();
            // Reusing the open box keeps its open sound from playing again.
            if (current instanceof DialogueScreen dlg) dlg.show(line);
            else mc.gui.setScreen(new DialogueScreen(line));
        });

        ClientPlayNetworking.registerGlobalReceiver(Dialogue.CloseS2C.TYPE, (close, ctx) -> {
            Minecraft mc = ctx.client();
            Screen current = mc.gui.screen();
            // A close for any other session leaves the box as it is.
            if (current instanceof DialogueScreen dlg && dlg.session() == close.session())
                dlg.closeQuietly();
        });

        // A dropped connection must not leave a box open.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            if (client.gui.screen() instanceof DialogueScreen dlg) dlg.closeQuietly();
        });
    }
}
