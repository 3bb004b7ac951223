/*
 * Checks the key layout step that moves three of the game's bindings at start and records them in
 * a JSON file under "handled". It runs once at game start, then each test calls KeyLayout.apply
 * directly. The tests check the startup result, a second start that reads saved options, a
 * player's own choice being left alone, and an unreadable record moving nothing. After each test
 * the three bindings and the record are put back as the first start left them.
 */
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
    /**
     * The three binding names that the layout handles.
     */
    private static final String SAVE = "key.saveToolbarActivator", LOAD = "key.loadToolbarActivator",
            QUICK = "key.quickActions";

    private static int key(String name) {
        return KeyMapping.get(name).getKey().getValue();
    }

    private static void bind(String name, int code) {
        // resetMapping is called after setKey so the game's lookup from key to mapping reflects
        // the new code.
        KeyMapping.get(name).setKey(InputConstants.Type.KEYSYM.getOrCreate(code));
        KeyMapping.resetMapping();
    }

    private static List<String> handled() throws Exception {
        List<String> names = new ArrayList<>();
        // Reads the record file and collects the names in its "handled" array.
        JsonParser.parseString(Files.readString(KeyLayout.file())).getAsJsonObject().getAsJsonArray("handled")
                .forEach(e -> names.add(e.getAsString()));
        return names;
    }

    @BeforeEach
    void started() {
        // Starts the game if it isn't running, so the layout has run at startup before any test
        // reads the keys.
        Game.get();
    }

    @AfterEach
    void asAfterStart() throws Exception {
        // Puts back the state the first start leaves, with the three keys moved and all three
        // names recorded, so each test starts from the same point.
        bind(SAVE, 91);
        bind(LOAD, 93);
        bind(QUICK, 85);
        Files.writeString(KeyLayout.file(), "{\"handled\": [\"" + SAVE + "\", \"" + LOAD + "\", \"" + QUICK + "\"]}");
    }

    @Test
    void atStartTheHotbarAndQuickActionKeysLeaveCXAndG() throws Exception {
        assertEquals(91, key(SAVE)); // [
        assertEquals(93, key(LOAD)); // ]
        assertEquals(85, key(QUICK)); // U
        assertEquals(List.of(SAVE, LOAD, QUICK), handled());
    }

    @Test
    void theNextStartReadsTheMovedKeysBackAndMovesNothing() {
        // A next start on the same game folder: its bindings are on their defaults until the options are read.
        KeyMapping.all().forEach(k -> k.setKey(k.getDefaultKey()));
        // Reads the saved options back, which restores the moved keys before apply runs.
        Game.get().client().options.load();
        // apply returns the names it moved, here none.
        assertEquals(List.of(), KeyLayout.apply(Game.get().client()));
        assertEquals(91, key(SAVE));
        assertEquals(93, key(LOAD));
    }

    @Test
    void aKeyThePlayerChoseStaysAndWhatIsRecordedIsNeverMovedAgain() throws Exception {
        // With the record gone, apply acts as on a first start.
        Files.delete(KeyLayout.file());
        bind(SAVE, 67);
        bind(QUICK, 72); // the player's own choice
        // Only SAVE was moved: QUICK is off the value apply moves from and stays where the player
        // put it.
        assertEquals(List.of(SAVE), KeyLayout.apply(Game.get().client()));
        assertEquals(91, key(SAVE));
        assertEquals(72, key(QUICK));
        // The record lists all three names, including the two apply left alone.
        assertEquals(List.of(SAVE, LOAD, QUICK), handled());

        bind(SAVE, 67);
        // Once a name is recorded, its binding is not moved again, even when it is back on the
        // value apply moved it from.
        assertEquals(List.of(), KeyLayout.apply(Game.get().client()));
        assertEquals(67, key(SAVE));
    }

    @Test
    void anUnreadableRecordMovesNothing() throws Exception {
        // A record that isn't valid JSON.
        Files.writeString(KeyLayout.file(), "{not json");
        bind(SAVE, 67);
        assertEquals(List.of(), KeyLayout.apply(Game.get().client()));
        assertEquals(67, key(SAVE));
        // The unreadable record is left as it was, not rewritten.
        assertEquals("{not json", Files.readString(KeyLayout.file()));
    }
}
