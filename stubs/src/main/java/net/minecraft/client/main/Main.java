/** Stand-in for Minecraft's client Main: the start of the stand-in game; it does the host's part and no more, and is not the game. */
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.GameClassLoader;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import org.jspecify.annotations.Nullable;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;

/**
 * Loads the mods whose {@code fabric.mod.json} is on the classpath (their {@code main}, then
 * {@code client} entrypoints, and hands {@code jade} entrypoints a registration), starts the
 * integrated server with one world and one player, joins the client to it, and ticks server and
 * client 20 times a second, each tick followed by a frame. Lines on standard input are the player's
 * input: {@code /...} runs a command as the player, {@code key <mapping>} or {@code key <key code>}
 * presses a key for one tick, {@code hold} and {@code release} keep it down and let it go,
 * {@code click <x> <y> [button]} clicks the mouse, {@code quit} leaves the world for the title screen;
 * the game stops when the title's quit button is clicked or the input ends. What the mod sends to the
 * player is printed.
 */
public final class Main {
    private static final long TICK_NANOS = Duration.ofMillis(50).toNanos();
    private static final String PLAYER = "Player";

    private static IWailaClientRegistration.Holder JADE;

    private final MinecraftServer server;
    private final Minecraft client;
    private final UUID playerId;
    private final Consumer<String> out;
    private final List<KeyMapping> pressed = new ArrayList<>();
    private final List<InputConstants.Key> held = new ArrayList<>();
    private double mouseX;
    private double mouseY;
    private @Nullable Component overlay;

    private Main(MinecraftServer server, Minecraft client, UUID playerId, Consumer<String> out) {
        this.server = server;
        this.client = client;
        this.playerId = playerId;
        this.out = out;
    }

    public static void main(String[] args) throws InterruptedException {
        // As Fabric Loader does: the game runs in the class loader that applies the mods' mixins.
        if (GameClassLoader.relaunch(Main.class, args)) return;
        Main game = boot(System.out::println);
        System.out.println("[start] " + PLAYER + " is in the world; type /<command>, key|hold|release <mapping>, click <x> <y> or quit");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread stdin = Thread.ofPlatform().daemon().name("stdin").start(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                System.err.println("[start] standard input: " + e);
            }
        });
        long next = System.nanoTime();
        while (game.running()) {
            // One line a tick, so a command typed before a quit still runs; once every line has run, the end of the input
            // stops the game.
            boolean open = stdin.isAlive();
            String line = lines.poll();
            if (line != null) game.input(line);
            else if (!open) game.stop();
            if (!game.running()) break;
            game.tick();
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(Duration.ofNanos(wait));
            else next = System.nanoTime();
        }
        // As the game does on close: threads the mods left (e.g. the control link's) end with it.
        System.exit(0);
    }

    /**
     * Starts the game in the game folder of {@link FabricLoader} (the system property
     * {@code fabric.gameDir}, else {@code run}); the texts the player is sent go to {@code out}.
     * Once per JVM: the mods' registrations and events are static.
     */
    public static Main boot(Consumer<String> out) {
        FabricLoader loader = FabricLoader.getInstance();

        // The client exists before the mods initialise, as in the game.
        Minecraft client = new Minecraft(loader.getGameDir().toFile());
        // Combat Roll, a mod this one depends on, is a stand-in of the host (it has no fabric.mod.json here): it loads first.
        net.combat_roll.CombatRoll.init();
        for (ModInitializer mod : loader.getEntrypoints("main", ModInitializer.class)) mod.onInitialize();
        for (ClientModInitializer mod : loader.getEntrypoints("client", ClientModInitializer.class)) mod.onInitializeClient();
        IWailaClientRegistration.Holder jade = new IWailaClientRegistration.Holder();
        JADE = jade;
        for (IWailaPlugin plugin : loader.getEntrypoints("jade", IWailaPlugin.class)) plugin.registerClient(jade);
        // The options take in every mod's key mappings, then are read.
        client.options.refreshKeyMappings();
        client.options.load();
        ResourceManager assets = client.getResourceManager();
        ResourceLoader.get(PackType.CLIENT_RESOURCES).reload(new PreparableReloadListener.SharedState(assets));
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);

        // Set once the mods are up, so a boot that fails in a mod leaves an earlier game's texts where they went.
        ServerPlayer.messageSink = (player, message) -> out.accept(message.getString());
        MinecraftServer server = new MinecraftServer(loader.getGameDir(), "world", 0L);
        server.start();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = server.addPlayer(new GameProfile(id, PLAYER));
        Main game = new Main(server, client, id, out);

        // From here on, payloads wait for the receiving side's next tick.
        ServerPlayNetworking.flush();
        ClientPlayNetworking.flush();
        ClientPlayNetworking.connect(server, player, server.registryAccess());
        ClientPacketListener connection = new ClientPacketListener(game::sendCommand, game::sendChat);
        client.setConnection(connection);
        connection.addPlayer(new net.minecraft.client.multiplayer.PlayerInfo(new GameProfile(id, PLAYER)));
        client.level = new ClientLevel(connection, player.level());
        client.player = new LocalPlayer(client, client.level, connection, player);
        server.playerReady(player);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking::send, client);
        return game;
    }

    /**
     * One tick: the server's (while it runs), then the client's, then a frame as the game draws one (the level with its
     * render events, then the HUD and the open screen). A key pressed by {@link #input} is let go after it.
     */
    public void tick() {
        if (server.isRunning()) {
            server.tickServer();
            followServerPlayer();
        }
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
        ClientPlayNetworking.flush();
        client.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        client.extractLevel(client.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        client.extractGui((int) mouseX, (int) mouseY);
        // The client's own text over the hotbar (the server's texts are printed as they are sent).
        Component shown = client.gui.overlayMessage();
        if (shown != null && shown != overlay) out.accept(shown.getString());
        overlay = shown;
        for (KeyMapping key : pressed) key.release();
        pressed.clear();
        for (InputConstants.Key key : held) KeyMapping.set(key, false);
        held.clear();
    }

    /**
     * As the game's respawn and level-change packets do: when the server made the player anew (a respawn) or moved it to
     * another level, the client makes its player (and, for a new level, its level) anew to follow it.
     */
    private void followServerPlayer() {
        ClientPacketListener connection = client.getConnection();
        if (client.player == null || connection == null) return;
        ServerPlayer now = server.getPlayerList().getPlayer(playerId);
        if (now == null) return;
        boolean newLevel = client.level == null || client.level.source() != now.level();
        if (!newLevel && client.player.serverPlayer() == now) return;
        if (newLevel) client.level = new ClientLevel(connection, now.level());
        else client.level.removePlayer(client.player);
        client.player = new LocalPlayer(client, client.level, connection, now);
    }

    /** One line of the player's input. */
    public void input(String line) {
        String text = line.strip();
        if (text.isEmpty()) return;
        if (text.startsWith("/")) {
            if (client.getConnection() == null) out.accept("[start] not in a world");
            else client.getConnection().sendCommand(text.substring(1));
        } else if (text.matches("(key|hold|release) .+")) {
            key(text.substring(0, text.indexOf(' ')), text.substring(text.indexOf(' ') + 1).strip());
        } else if (text.matches("click -?[\\d.]+ -?[\\d.]+( \\d)?")) {
            String[] at = text.split(" ");
            mouseX = Double.parseDouble(at[1]);
            mouseY = Double.parseDouble(at[2]);
            int button = at.length > 3 ? Integer.parseInt(at[3]) : 0;
            press(InputConstants.Type.MOUSE.getOrCreate(button), new MouseButtonEvent(mouseX, mouseY, button), true);
        } else if (text.equals("respawn")) {
            // The death screen's respawn button: the server makes the dead player anew at its respawn point.
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                if (player != null && player.isDeadOrDying()) {
                    server.getPlayerList().respawn(player, false, net.minecraft.world.entity.Entity.RemovalReason.KILLED);
                }
            });
        } else if (text.equals("quit")) {
            quit();
        } else {
            out.accept("[start] type /<command>, key|hold|release <mapping or key code>, click <x> <y> [button], respawn or quit");
        }
    }

    /**
     * A key mapping or raw key code pressed for this tick ({@code key}), held down from this tick on ({@code hold}) or
     * let go ({@code release}).
     */
    private void key(String how, String name) {
        KeyMapping key = KeyMapping.get(name);
        InputConstants.Key raw = key == null && name.matches("\\d+") ? InputConstants.Type.KEYSYM.getOrCreate(Integer.parseInt(name)) : null;
        if (key == null && raw == null) {
            out.accept("[start] no key mapping " + name);
            return;
        }
        boolean once = how.equals("key");
        if (how.equals("release")) {
            if (key != null) key.release();
            else KeyMapping.set(raw, false);
        } else if (raw != null) {
            press(raw, null, once);
        } else if (client.gui.screen() != null && key.getKey().getType() == InputConstants.Type.KEYSYM) {
            // As in the game: while a screen is open, a keyboard key goes to the screen, not to the mappings.
            press(key.getKey(), null, once);
        } else {
            key.press();
            if (once) pressed.add(key);
        }
    }

    /**
     * A raw key or mouse button, as the game takes it: the open screen gets it (a click is pressed and let go at the
     * mouse), else every key mapping bound to it is clicked and held, for this tick only when {@code once}.
     */
    private void press(InputConstants.Key key, @Nullable MouseButtonEvent click, boolean once) {
        Screen screen = client.gui.screen();
        if (screen == null) {
            KeyMapping.click(key);
            KeyMapping.set(key, true);
            if (once) held.add(key);
        } else if (click == null) {
            screen.keyPressed(new KeyEvent(key.getValue(), 0, 0));
        } else {
            screen.mouseClicked(click, false);
            // The release goes to whatever screen is open by then (the click may have closed or changed it).
            if (client.gui.screen() != null) client.gui.screen().mouseReleased(click);
        }
    }

    /** Runs a command line (without its slash) as the player, on the server's next tick. */
    private void sendCommand(String command) {
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null) out.accept("[start] the player is not on the server");
            else server.getCommands().performPrefixedCommand(CommandSourceStack.of(player), command);
        });
    }

    /** A chat line from the player: the server hands it to every player, on its next tick. */
    private void sendChat(String message) {
        server.execute(() -> server.getPlayerList().broadcastSystemMessage(
                Component.literal("<" + PLAYER + "> " + message), false));
    }

    /**
     * Leaves the world to the title screen and stops the server: the client's disconnect, then the server's stopping,
     * leaving and stopped events. The game runs on.
     */
    public void quit() {
        if (client.getConnection() == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.getConnection(), client);
        ClientPlayNetworking.disconnect();
        client.player = null;
        client.level = null;
        client.setConnection(null);
        // As the game does on leaving a world: back to the title screen.
        client.setScreen(new TitleScreen());
        server.stop();
    }

    /** Stops the game, leaving the world first if it is still in one. */
    public void stop() {
        quit();
        client.stop();
    }

    public boolean running() {
        return client.isRunning();
    }

    public MinecraftServer server() {
        return server;
    }

    public Minecraft client() {
        return client;
    }

    /** The registration the {@code jade} entrypoints were handed; Jade runs its ray-trace callbacks. */
    public IWailaClientRegistration.Holder jade() {
        return JADE;
    }
}
