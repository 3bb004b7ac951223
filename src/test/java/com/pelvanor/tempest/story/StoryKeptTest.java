package com.pelvanor.tempest.story;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.entity.npc.GoblinElder;
import com.pelvanor.tempest.entity.npc.Npcs;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Main;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

/** The elder's story flag is kept in the player's saved data through a quit and a new start on the same folder. */
class StoryKeptTest {

    @Test
    void theEldersFlagIsStillSavedAfterQuitAndANewStart() throws Exception {
        ServerPlayer p = player();
        GoblinElder elder = Npcs.GOBLIN_ELDER.spawn(p.level(), p.blockPosition().south(2), EntitySpawnReason.COMMAND);
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.interactOn(elder, InteractionHand.MAIN_HAND);
        Game.tick(3);
        Game.type("key 257", 0); // show the whole line
        Game.type("key 49", 3); // "Thank you."
        Path saved = Game.get().server().getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(p.getUUID() + ".dat");
        Game.type("quit", 0);

        // A new start on the same folder, in a JVM of its own as a new run of the game is; it quits at once.
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dfabric.gameDir=" + FabricLoader.getInstance().getGameDir(),
                Main.class.getName()).redirectOutput(Redirect.DISCARD).redirectErrorStream(true).start();
        start.getOutputStream().write("quit\n".getBytes());
        start.getOutputStream().close();
        assertEquals(0, start.waitFor());
        String data = NbtIo.readCompressed(saved, NbtAccounter.unlimitedHeap()).toString();
        assertTrue(data.contains("greeted_goblin_elder"), data);
    }
}
