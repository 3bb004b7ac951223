/** Stand-in for Minecraft's PlayerTabOverlay: only what this mod uses; not the game. */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;

/** The player list: a row a listed player, with its head and its name. */
public class PlayerTabOverlay {
    private final Minecraft minecraft;

    public PlayerTabOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int width) {
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null) return;
        int x = width / 2 - 40, y = 10;
        for (PlayerInfo info : connection.getListedOnlinePlayers()) {
            extractHead(graphics, info, x, y, false);
            graphics.text(minecraft.font, info.getProfile().name(), x + 9, y, -1);
            y += 9;
        }
    }

    /** A player's head at 8 by 8: the face of its skin. */
    private void extractHead(GuiGraphicsExtractor graphics, PlayerInfo info, int x, int y, boolean upsideDown) {
    }
}
