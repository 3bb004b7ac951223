/*
 * Checks the title screen's update check against a local HTTP feed, and the version comparison it
 * uses. The first test starts a server on a free loopback port and writes the mod's title-links
 * config to point at it. It then opens a title screen so the background check asks the feed, and
 * waits on a latch before ticking the game and looking for an update notice. The second test calls
 * VersionCheck.isNewer directly with tagged, equal, older and unparseable versions.
 */
package com.pelvanor.tempest.client.title;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

/** C24: a feed that fails leaves the title without a notice; and which release counts as newer than the running one. */
class VersionCheckTest {
    @Test
    void aFeedThatAnswersWithAnErrorIsNotReadAsAReleaseAndPutsUpNoNotice() throws IOException, InterruptedException {
        Game.get();
        CountDownLatch asked = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, and the port is read back through getAddress
        // so the config names the right one.
        HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/latest", ex -> {
            byte[] body = "{\"version\":\"v99.0.0\",\"url\":\"https://example.org/r\"}".getBytes(StandardCharsets.UTF_8);
            // The body is a well-formed, much newer release, so only the 503 status can keep it
            // from being taken as one.
            ex.sendResponseHeaders(503, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            // The latch is counted down only after the reply is written and closed, so the
            // awaiting test knows the request was fully served.
            asked.countDown();
        });
        feed.start();
        try {
            Files.createDirectories(FabricLoader.getInstance().getConfigDir());
            // A bare address is read as a JSON feed.
            Files.writeString(FabricLoader.getInstance().getConfigDir().resolve(TitleLinks.CONFIG),
                    "{\"version_check\": \"http://127.0.0.1:" + feed.getAddress().getPort() + "/latest\"}");
            TempestTitleScreen title = new TempestTitleScreen(false);
            Game.get().client().gui.setScreen(title);
            // The check runs on a background thread, which a loaded machine can hold up for seconds.
            assertTrue(asked.await(30, TimeUnit.SECONDS), "the feed was asked");
            // The latch shows only that the feed was asked, so the short sleep and two ticks give
            // the check time to finish and the screen time to react before the asserts.
            Thread.sleep(300);
            Game.tick(2);
            assertNull(VersionCheck.newer());
            assertTrue(Screens.getWidgets(title).stream()
                    .noneMatch(w -> w.getMessage().getString().equals("title.pelvanor_tempest.update")));
        } finally {
            // A stop delay of 0 frees the port at once, even when an assertion above has failed.
            feed.stop(0);
        }
    }

    @Test
    void aReleaseIsNewerByVersionOrderWithATagsLeadingVStrippedAndByAnyDifferenceWhenUnparseable() {
        assertTrue(VersionCheck.isNewer("v1.2.0", "1.1.5"));
        assertFalse(VersionCheck.isNewer("1.10.0", "1.10.0"));
        // Parts are compared as numbers here, so 9 is below 10 and 1.9.0 is not newer, although
        // "1.9" would sort after "1.10" as text.
        assertFalse(VersionCheck.isNewer("1.9.0", "v1.10.0"));
        // Neither string parses as a version, so any difference between them counts as newer.
        assertTrue(VersionCheck.isNewer("nightly-b", "nightly-a"));
        // The surrounding spaces and the capital V are expected to be dropped, leaving the same
        // version 2.0 on both sides.
        assertFalse(VersionCheck.isNewer(" V2.0 ", "2.0"));
    }
}
