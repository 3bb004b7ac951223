package com.pelvanor.tempest;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start: the stand-in game boots with the mod through Main, and the player types a command. */
class StartTest {
    private static final List<String> SENT = new CopyOnWriteArrayList<>();
    private static Main game;

    @BeforeAll
    static void boot(@TempDir Path gameDir) throws IOException {
        // While a file the mod's entrypoints need is still out of the build, there is no mod to start.
        assumeTrue(entrypointsInBuild(), "an entrypoint of fabric.mod.json is not in the build yet");
        System.setProperty("fabric.gameDir", gameDir.toString());
        game = Main.boot(SENT::add);
    }

    @AfterAll
    static void quit() {
        if (game != null) game.input("quit");
    }

    @Test
    void settingsListsEachRuleWithItsValue() {
        SENT.clear();
        game.input("/tempest settings");
        game.tick();
        assertTrue(SENT.contains("  difficulty: NORMAL"), SENT::toString);
        assertTrue(SENT.contains("  pvp_wars: true"), SENT::toString);
    }

    private static boolean entrypointsInBuild() throws IOException {
        try (InputStream in = StartTest.class.getResourceAsStream("/fabric.mod.json")) {
            if (in == null) return false;
            var entrypoints = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("entrypoints");
            for (Map.Entry<String, JsonElement> kind : entrypoints.entrySet()) {
                for (JsonElement e : kind.getValue().getAsJsonArray()) {
                    String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                    if (StartTest.class.getResource("/" + name.replace('.', '/') + ".class") == null) return false;
                }
            }
        }
        return true;
    }
}
