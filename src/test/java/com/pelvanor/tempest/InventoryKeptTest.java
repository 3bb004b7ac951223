package com.pelvanor.tempest;

import static org.junit.jupiter.api.Assertions.assertSame;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The player's inventory is kept with the player's data, so a start on the same game folder gives the hotbar back. */
class InventoryKeptTest {

    @Test
    void theHotbarIsBackAfterQuitAndAStartOnTheSameFolder() {
        Game.type("/give @s pelvanor_tempest:moonlight", 1);
        ServerPlayer p = Hands.player();
        Game.type("quit", 0);

        // The world again on the same folder, as the start makes it; the mods stay loaded (one boot per JVM).
        MinecraftServer again = new MinecraftServer(FabricLoader.getInstance().getGameDir(), "world", 0L);
        again.start();
        ServerPlayer back = again.addPlayer(p.getGameProfile());
        assertSame(PelvanorTempest.MOONLIGHT, back.getInventory().getItem(0).getItem());
        again.stop();
    }
}
