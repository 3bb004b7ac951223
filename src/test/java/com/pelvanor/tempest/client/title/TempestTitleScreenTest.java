/*
 * Starts a local HTTP feed and writes a title-links config before the tests. The config gives a
 * padded Discord link, the value "none" for the website, and a version check pointing at the feed.
 * Each test opens a fresh title screen and finds its widgets by their message text. The tests
 * check the menu buttons and links, the confirmation before a link opens, the update notice from
 * the feed, the safety warning before multiplayer, and the panorama fallback when no scene is
 * baked.
 */
package com.pelvanor.tempest.client.title;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.title.scene.TitleScene;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.SafetyScreen;
import net.minecraft.client.input.MouseButtonEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * C23 and C24: the title screen lays out its menu and the configured links, and the version check it starts
 * (against a release feed on loopback, as the pack's {@code json:} source names it) puts up the update notice.
 */
class TempestTitleScreenTest {
    /**
     * Static, because it is started once for all tests and stopped after the last one.
     */
    private static HttpServer feed;

    @BeforeAll
    static void configure() throws IOException {
        Game.get();
        // Port 0 lets the system pick a free port, which the config below reads back.
        feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/latest", ex -> {
            // The reply names v99.0.0 and a release URL; the test expects that version to be
            // reported as newer.
            byte[] body = "{\"version\":\"v99.0.0\",\"url\":\"https://example.org/r\"}".getBytes(StandardCharsets.UTF_8);
            // The length is the exact byte count of the body, which is sent before the body is
            // written.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            // Closing the exchange finishes the response so the client's read can complete.
            ex.close();
        });
        feed.start();
        Files.createDirectories(FabricLoader.getInstance().getConfigDir());
        // The config file is written after the feed starts, because its version_check value needs
        // the feed's port.
        Files.writeString(FabricLoader.getInstance().getConfigDir().resolve(TitleLinks.CONFIG),
                "{\"discord\": \" https://discord.example/tempest \", \"website\": \"none\","
                        + " \"version_check\": \"json:http://127.0.0.1:" + feed.getAddress().getPort() + "/latest\"}");
    }

    @AfterAll
    static void stopFeed() {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        feed.stop(0);
    }

    @AfterEach
    void close() {
        Game.get().client().gui.setScreen(null);
    }

    private static TempestTitleScreen open() {
        Minecraft mc = Game.get().client();
        TempestTitleScreen title = new TempestTitleScreen(false);
        mc.gui.setScreen(title);
        return title;
    }

    private static List<String> labels(TempestTitleScreen title) {
        // Collects the string of each widget's message; the tests compare these with translation
        // keys.
        return Screens.getWidgets(title).stream().map(w -> w.getMessage().getString()).toList();
    }

    private static AbstractWidget widget(TempestTitleScreen title, String label) {
        // Returns the first widget whose message matches, or null if none does.
        for (AbstractWidget w : Screens.getWidgets(title)) if (w.getMessage().getString().equals(label)) return w;
        return null;
    }

    @Test
    void theTitleLaysOutTheMenuAndOnlyTheConfiguredLinkWhichOpensThroughAConfirmation() {
        TempestTitleScreen title = open();
        List<String> labels = labels(title);
        // Every standard menu entry, the Discord link and the credits must be present.
        for (String key : List.of("menu.singleplayer", "menu.multiplayer", "menu.online", "menu.options", "menu.quit",
                "title.pelvanor_tempest.discord", "title.credits")) {
            assertTrue(labels.contains(key), () -> key + " in " + labels);
        }
        // The website entry is missing because the config sets it to "none".
        assertFalse(labels.contains("title.pelvanor_tempest.website"), labels::toString);
        // One tick lets the new screen settle before the click.
        Game.tick(1);

        click(title, "title.pelvanor_tempest.discord");
        // The link is not opened at once; a confirmation screen comes up first.
        assertInstanceOf(ConfirmLinkScreen.class, Game.get().client().gui.screen());
    }

    @Test
    void aNewerReleaseOnTheConfiguredFeedPutsUpTheUpdateNotice() throws InterruptedException {
        TempestTitleScreen title = open();
        // The check runs on a background thread, which a loaded machine can hold up for seconds: wait up to 30 s.
        for (int i = 0; i < 600 && VersionCheck.newer() == null; i++) Thread.sleep(50);
        assertNotNull(VersionCheck.newer());
        assertEquals("v99.0.0", VersionCheck.newer().version());
        // One tick lets the screen add the notice once the check has a result.
        Game.tick(1);
        assertNotNull(widget(title, "title.pelvanor_tempest.update"), () -> labels(title).toString());
        Game.tick(1);
        // After another tick there is still exactly one notice, so it is not added on each tick.
        assertEquals(1, labels(title).stream().filter("title.pelvanor_tempest.update"::equals).count());
    }

    @Test
    void multiplayerGoesThroughTheSafetyWarningUntilThePlayerSkipsIt() {
        Minecraft mc = Game.get().client();
        // The player's setting is saved and put back in the finally block, whatever the test does.
        boolean skip = mc.options.skipMultiplayerWarning;
        try {
            mc.options.skipMultiplayerWarning = false;
            click(open(), "menu.multiplayer");
            // With the warning not skipped, the multiplayer button leads to the safety screen.
            assertInstanceOf(SafetyScreen.class, mc.gui.screen());

            mc.options.skipMultiplayerWarning = true;
            click(open(), "menu.multiplayer");
            // Once the player has skipped it, the button goes straight to the server list.
            assertInstanceOf(JoinMultiplayerScreen.class, mc.gui.screen());
        } finally {
            mc.options.skipMultiplayerWarning = skip;
        }
    }

    @Test
    void withoutABakedSceneTheBackdropFallsBackToThePanorama() throws InterruptedException {
        open();
        // Waits up to 60 ticks with 50 ms pauses, about three seconds, for the scene load to
        // report failure.
        for (int i = 0; i < 60 && !TitleScene.failed(); i++) {
            Game.tick(1);
            Thread.sleep(50);
        }
        assertTrue(TitleScene.failed());
        // A failed scene is never ready, which leaves the panorama behind the menu.
        assertFalse(TitleScene.ready());
        Game.tick(1);
    }

    private static void click(TempestTitleScreen title, String label) {
        AbstractWidget w = widget(title, label);
        // Clicks 2 pixels in from the widget's top-left corner with the left button, and fails,
        // naming the label, if the screen does not handle the click.
        assertTrue(title.mouseClicked(new MouseButtonEvent(w.getX() + 2, w.getY() + 2, 0), false), label);
    }
}
