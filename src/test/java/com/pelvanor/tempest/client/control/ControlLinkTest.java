/*
 * Drives the control link the way an outside program would, over HTTP on loopback. Each call first
 * reads the session token the link wrote into the config folder, sends the request, and keeps
 * ticking the game until a reply comes back. The game only takes commands on its own tick, so
 * ticking is what lets a reply arrive at all. The tests cover the state and walk commands, refusal
 * without a token, unknown commands and bad JSON, and the image route refusing a path outside its
 * folder. Two tests skip HTTP entirely and call ControlDriver and LookMotion directly.
 */
package com.pelvanor.tempest.client.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.Client;
import com.pelvanor.tempest.client.vfx.CloseUp;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C28: the control link, driven over loopback as an outside agent drives it (this game starts it on its port). */
class ControlLinkTest {
    static {
        // Runs when the class is loaded, before any test reaches Game, so the system property is
        // already set when the link opens.
        System.setProperty("pelvanor.control", "25931");
    }

    private static final HttpClient HTTP = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build();

    @AfterEach
    void backToHuman() {
        // Some tests switch race, so each one puts the player back to human.
        Client.as("human");
    }

    @Test
    void stateReportsWhereThePlayerIsAndWhatItIs() throws Exception {
        Client.as("goblin");
        Client.player().teleportTo(12.5, Client.player().getY(), -7.5);
        Game.tick(2);

        HttpResponse<String> reply = send("/state", token(), null);

        assertEquals(200, reply.statusCode(), reply.body());
        JsonObject state = JsonParser.parseString(reply.body()).getAsJsonObject();
        assertEquals("goblin", state.get("race").getAsString());
        JsonArray pos = state.getAsJsonArray("pos");
        assertEquals(12.5, pos.get(0).getAsDouble(), 0.01);
        // The Y value is compared against the client's own player, because only X and Z were
        // forced by the teleport.
        assertEquals(Client.local().getY(), pos.get(1).getAsDouble(), 0.01);
        assertEquals(-7.5, pos.get(2).getAsDouble(), 0.01);
    }

    @Test
    void walkToWalksThePlayerThere() throws Exception {
        Client.player().teleportTo(0.5, 65, 0.5);
        Game.tick(2);

        HttpResponse<String> reply = send("/walk_to", token(), "{\"point\":[8,65,4]}");

        // The walk reply holds an "arrived" flag. The player's actual position is then checked
        // too, allowing 1.5 blocks of slack.
        assertTrue(JsonParser.parseString(reply.body()).getAsJsonObject().get("arrived").getAsBoolean(), reply.body());
        assertTrue(Client.player().position().distanceTo(new Vec3(8, 65, 4)) < 1.5, reply.body());
    }

    @Test
    void aRequestWithoutTheSessionTokenIsRefused() throws Exception {
        // Both a request with no token header and one carrying a fixed string of zeros are refused
        // with 401.
        assertEquals(401, send("/state", null, null).statusCode());
        assertEquals(401, send("/state", "0".repeat(48), null).statusCode());
    }

    @Test
    void aCommandTheLinkDoesNotKnowIsAnError() throws Exception {
        HttpResponse<String> reply = send("/", token(), "{\"cmd\":\"fly_away\"}");
        assertEquals(400, reply.statusCode());
        JsonObject body = JsonParser.parseString(reply.body()).getAsJsonObject();
        assertTrue(!body.get("ok").getAsBoolean() && reply.body().contains("fly_away"), reply.body());
        // The error points to the doc of the link's commands, which ships with the project.
        String doc = body.get("error").getAsString().replaceAll(".*\\(see (\\S+)\\)$", "$1");
        assertTrue(Files.isRegularFile(Path.of(doc)), doc);

        // A body that is not valid JSON is refused with 400 as well, even when the route is known.
        assertEquals(400, send("/state", token(), "{not json").statusCode());
    }

    @Test
    void theImageRouteServesNothingOutsideTheScreenshotFolder() throws Exception {
        String token = token();
        // The name climbs out of the image folder toward the token file. The link must answer 404,
        // and its reply must not contain the token.
        HttpResponse<String> reply = send("/image?name=../../config/" + ControlLink.TOKEN_FILE, token, null);
        assertEquals(404, reply.statusCode());
        assertTrue(!reply.body().contains(token), reply.body());
    }

    @Test
    void aSecondCloseUpReplacesTheFirstAndPlays() {
        Game.tick(CloseUp.LENGTH + 60); // past any shot and the gap after it
        JsonObject shot = JsonParser.parseString("{\"closeup\":\"lion_roar\"}").getAsJsonObject();
        ControlDriver.begin("camera_shot", shot, new CompletableFuture<>()); // as the link does on the client's tick
        ControlDriver.begin("camera_shot", shot, new CompletableFuture<>());
        assertTrue(CloseUp.active());
        // Lets the shot play out so that later tests do not run underneath it.
        Game.tick(CloseUp.LENGTH);
    }

    @Test
    void aNudgeAgainHalfwayStillLeavesTheLookWhereItWas() {
        LocalPlayer p = Client.local();
        float yaw = p.getYRot();
        LookMotion look = new LookMotion();
        // The first nudge starts at tick 0. It is applied at ticks 0 and 3, and the second nudge
        // lands at tick 3.
        look.nudge(0, 10, 0, 10);
        look.apply(p, 0);
        look.apply(p, 3); // the first nudge at its height
        look.nudge(3, 10, 0, 10);
        // Applying every tick from 3 through 14 runs both nudges to their end. The yaw must come
        // back to exactly where it began.
        for (int t = 3; t <= 14; t++) look.apply(p, t);
        assertEquals(yaw, p.getYRot(), 1e-3);
    }

    /** The token the link wrote for this session, read as a client reads it. */
    private static String token() throws Exception {
        // Touching Game first makes sure the game, and with it the link and its token file, has
        // been started.
        Game.get();
        // trim drops any trailing newline in the file, which would otherwise make the header value
        // fail to match.
        return Files.readString(FabricLoader.getInstance().getConfigDir().resolve(ControlLink.TOKEN_FILE)).trim();
    }

    /** Sends one request to the link on loopback, ticking the game until it answers (the client takes commands on its tick). */
    private static HttpResponse<String> send(String path, String token, String body) throws Exception {
        Game.get();
        assertTrue(ControlLink.running(), "the control link is open (its port may be taken by another game)");
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + ControlLink.port() + path));
        // Leaving the header off when the token is null is how the refusal test sends a request
        // without one.
        if (token != null) req.header(ControlLink.HEADER, token);
        req.method(body == null ? "GET" : "POST",
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        CompletableFuture<HttpResponse<String>> reply = HTTP.sendAsync(req.build(), HttpResponse.BodyHandlers.ofString());
        // Bounded in ticks, not time: the game answers on its ticks (a walk takes ~80), however slowly they run.
        for (int ticks = 0; !reply.isDone() && ticks < 1200; ticks++) {
            Game.tick(1);
            Thread.sleep(5);
        }
        // If the reply has still not come after the tick budget, this one-second wait throws, and
        // the test fails.
        return reply.get(1, TimeUnit.SECONDS);
    }
}
