package com.pelvanor.tempest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.pelvanor.tempest.Game;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C11: at start the key layout moves the game's bindings off the skill keys once, and only those still on their defaults. */
class KeyLayoutTest {
    private static final String SAVE = "key.saveToolbarActivator", LOAD = "key.loadToolbarActivator",
            QUICK = "key.quickActions";

    private static int key(String name) {
        return KeyMapping.get(name).getKey().getValue();
    }

    private static void bind(String name, int code) {
        KeyMapping.get(name).setKey(InputConstants.Type.KEYBOARD.getOrCreate(code));
        KeyMapping.resetMapping();
    }

    private static List<String> handled() throws Exception {
        List<String> names = new ArrayList<>();
        JsonParser.parseString(Files.readString(KeyLayout.file())).getAsJsonObject().getAsJsonArray("handled")
                .forEach(e -> names.add(e.getAsString()));
        return names;
    }

    @BeforeEach
    void started() {
        Game.get();
    }

    @AfterEach
    void asAfterStart() throws Exception {
        bind(SAVE, 47);
        bind(LOAD, 48);
        bind(QUICK, 24);
        Files.writeString(KeyLayout.file(), "{\"handled\": [\"" + SAVE + "\", \"" + LOAD + "\", \"" + QUICK + "\"]}");
    }

    @Test
    void atStartTheHotbarAndQuickActionKeysLeaveCXAndG() throws Exception {
        assertEquals(47, key(SAVE)); // [
        assertEquals(48, key(LOAD)); // ]
        assertEquals(24, key(QUICK)); // U
        assertEquals(List.of(SAVE, LOAD, QUICK), handled());
    }

    @Test
    void theNextStartReadsTheMovedKeysBackAndMovesNothing() {
        // A next start on the same game folder: its bindings are on their defaults until the options are read.
        KeyMapping.all().forEach(k -> k.setKey(k.getDefaultKey()));
        Game.get().client().options.load();
        assertEquals(List.of(), KeyLayout.apply(Game.get().client()));
        assertEquals(47, key(SAVE));
        assertEquals(48, key(LOAD));
    }

    @Test
    void aKeyThePlayerChoseStaysAndWhatIsRecordedIsNeverMovedAgain() throws Exception {
        Files.delete(KeyLayout.file());
        bind(SAVE, 6);
        bind(QUICK, 11); // the player's own choice
        assertEquals(List.of(SAVE), KeyLayout.apply(Game.get().client()));
        assertEquals(47, key(SAVE));
        assertEquals(11, key(QUICK));
        assertEquals(List.of(SAVE, LOAD, QUICK), handled());

        bind(SAVE, 6);
        assertEquals(List.of(), KeyLayout.apply(Game.get().client()));
        assertEquals(6, key(SAVE));
    }

    @Test
    void anUnreadableRecordMovesNothing() throws Exception {
        Files.writeString(KeyLayout.file(), "{not json");
        bind(SAVE, 6);
        assertEquals(List.of(), KeyLayout.apply(Game.get().client()));
        assertEquals(6, key(SAVE));
        assertEquals("{not json", Files.readString(KeyLayout.file()));
    }
}
