/*
 * Tests the mod's client options screen, built with Cloth Config. It covers opening the screen
 * from the species menu's button or its own key, what Save writes to pelvanor_tempest-client.json
 * and sends to the server, and how load reads that file. The click helper finds a control on the
 * open screen by the start of its translated label and types a click two pixels inside it. After
 * each test every option is set back to its default and saved, the options key is unbound and the
 * screen closed, so tests do not affect one another.
 */
package com.pelvanor.tempest.client.vfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.Client;
import com.pelvanor.tempest.client.map.Minimap;
import com.pelvanor.tempest.client.species.SpeciesScreen;
import com.pelvanor.tempest.skill.EpSight;
import java.nio.file.Files;
import java.nio.file.Path;
import me.shedaniel.clothconfig2.api.ConfigBuilder;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C10: the options screen, from the species menu or its own key, saves what is set and tells the server the aura choice. */
class VfxOptionsTest {
    /** The options file in the test game's folder. */
    private static Path file() {
        // Called first so the test game is running before the loader's config directory is
        // resolved.
        Game.get();
        return FabricLoader.getInstance().getConfigDir().resolve("pelvanor_tempest-client.json");
    }

    @AfterEach
    void defaults() throws Exception {
        Minimap.enabled = true;
        VfxOptions.holdAura = false;
        VfxOptions.closeUps = true;
        VfxOptions.barToggle = false;
        VfxOptions.epRange = 16;
        // Saved so the file on disk holds the defaults again for the next test.
        VfxOptions.save();
        Game.tick(2);
        VfxOptions.KEY.setKey(InputConstants.UNKNOWN);
        // resetMapping rebuilds the key lookup so the now-unbound options key no longer opens
        // anything.
        KeyMapping.resetMapping();
        Client.closeScreen();
    }

    /** Clicks the open screen's control whose text starts with that option's (or page's) name, as the player would. */
    private static void click(String name) {
        String text = Component.translatable(name).getString();
        AbstractWidget w = Client.mc().gui.screen().children().stream()
                .filter(c -> c.getMessage().getString().startsWith(text))
                .findFirst().orElseThrow(() -> new AssertionError("no control " + text));
        // The +2 offsets put the click just inside the widget's top-left corner.
        Game.type("click " + (w.getX() + 2) + " " + (w.getY() + 2), 0);
    }

    @Test
    void theSpeciesMenusOptionsButtonOpensTheScreenWhoseSaveIsKeptAndSent() throws Exception {
        Client.as("human");
        Game.type("key key.pelvanor_tempest.species", 1);
        SpeciesScreen menu = assertInstanceOf(SpeciesScreen.class, Client.mc().gui.screen());
        click("options.pelvanor_tempest.button");
        assertInstanceOf(ConfigBuilder.ConfigScreen.class, Client.mc().gui.screen());

        // Opens the world page; each click after it flips one toggle, so minimap ends up off and
        // hold_aura ends up on.
        click("options.pelvanor_tempest.world");
        click("options.pelvanor_tempest.minimap");
        click("options.pelvanor_tempest.creature_info");
        click("options.pelvanor_tempest.hold_aura");
        click("Save");
        Game.tick(2);
        // Saving returns to the species menu the screen was opened from.
        assertSame(menu, Client.mc().gui.screen(), "back to the species menu");
        assertFalse(Minimap.enabled);
        JsonObject saved = JsonParser.parseString(Files.readString(file())).getAsJsonObject();
        assertFalse(saved.get("minimap").getAsBoolean());
        assertTrue(saved.get("hold_aura").getAsBoolean());
        // A concealment of 1 shows that the hold-aura choice reached the server on save.
        assertEquals(1, EpSight.concealment(Client.player()), "the server holds the aura back");
    }

    @Test
    void theOptionsKeyOnceBoundOpensTheScreen() {
        Client.closeScreen();
        VfxOptions.KEY.setKey(InputConstants.Type.KEYSYM.getOrCreate(79)); // O
        // Rebuilt after binding so that pressing the key finds the options mapping.
        KeyMapping.resetMapping();
        Game.type("key key.pelvanor_tempest.options", 1);
        assertInstanceOf(ConfigBuilder.ConfigScreen.class, Client.mc().gui.screen());
    }

    @Test
    void loadingClampsTheRangeAndStopsAtABadValue() throws Exception {
        // Keys are read in file order: skill_close_ups is applied, minimap holds an object rather
        // than a boolean so loading stops there, and second_bar_toggle after it keeps its default
        // of false.
        Files.writeString(file(), "{\"skill_close_ups\": false,"
                + " \"second_bar_toggle\": true, \"minimap\": {\"not\": \"a boolean\"}}");
        VfxOptions.load();
        assertFalse(VfxOptions.closeUps);
        assertTrue(Minimap.enabled, "the bad value is skipped");
        assertFalse(VfxOptions.barToggle, "and the keys read after it");

        Files.writeString(file(), "{\"ep_range\": 2}");
        VfxOptions.load();
        // An ep_range of 2 is raised to the lower bound of 4.
        assertEquals(4, VfxOptions.epRange);
    }
}
