/** Stand-in for Fabric API's ServerPlayNetworking: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.jspecify.annotations.Nullable;

/**
 * The server's side of the in-process play connection. Payloads sent to the client are written
 * and read back through their registered codec and handed to the client's receiver; payloads from
 * the client reach the receivers registered here. Delivery is direct until the host starts
 * calling {@link #flush()} each tick; from then on payloads wait for the receiving side's next flush.
 */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Queue<Runnable> INBOX = new ConcurrentLinkedQueue<>();
    private static volatile boolean queued;
    private static volatile @Nullable ServerPlayer connected;
    private static volatile @Nullable MinecraftServer server;
    private static volatile RegistryAccess registryAccess = new RegistryAccess();
    private static volatile @Nullable Consumer<CustomPacketPayload> toClient;

    private ServerPlayNetworking() {
    }

    /** Registers the server's handler for payloads of {@code type}; false if one is already registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True if {@code type} has a receiver on the server. */
    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type.id());
    }

    /** Sends {@code payload} to {@code player}'s client, if that player is the connected one. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        Consumer<CustomPacketPayload> sink = toClient;
        if (player == null || player != connected || sink == null) return;
        CustomPacketPayload copy = PayloadTypeRegistry.clientboundPlay().transfer(payload, registryAccess);
        if (copy != null) sink.accept(copy);
    }

    /** True if {@code player} is connected and its client has a receiver for {@code type}. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player != null && player == connected && toClient != null
                && PayloadTypeRegistry.clientboundPlay().has(type) && clientReceives.test(type);
    }

    private static volatile Predicate<CustomPacketPayload.Type<?>> clientReceives = t -> false;

    /**
     * Host side: {@code player} on {@code server} is now the connected client's player.
     * {@code toClient} takes a clientbound payload (already read back); {@code clientReceives} says whether the client has a receiver for a type.
     */
    public static void connect(MinecraftServer server, ServerPlayer player, RegistryAccess registryAccess,
            Consumer<CustomPacketPayload> toClient,
            Predicate<CustomPacketPayload.Type<?>> clientReceives) {
        ServerPlayNetworking.server = server;
        ServerPlayNetworking.connected = player;
        ServerPlayNetworking.registryAccess = registryAccess;
        ServerPlayNetworking.toClient = toClient;
        ServerPlayNetworking.clientReceives = clientReceives;
    }

    /** Host side: the player object of the connection changed (e.g. after a respawn). */
    public static void setConnectedPlayer(ServerPlayer player) {
        connected = player;
    }

    /** Host side: the client left; nothing more is delivered either way. */
    public static void disconnect() {
        connected = null;
        toClient = null;
        clientReceives = t -> false;
        INBOX.clear();
    }

    public static @Nullable ServerPlayer connectedPlayer() {
        return connected;
    }

    public static RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** Host side: a payload from the client (already read back); handled now, or at the next flush once the host ticks the queue. */
    public static void receive(CustomPacketPayload payload) {
        Runnable task = () -> dispatch(payload);
        if (queued) INBOX.add(task);
        else task.run();
    }

    /** Host side, once per server tick: hands the client's waiting payloads to their receivers. */
    public static void flush() {
        queued = true;
        Runnable r;
        while ((r = INBOX.poll()) != null) r.run();
    }

    @SuppressWarnings("unchecked")
    private static void dispatch(CustomPacketPayload payload) {
        ServerPlayer player = connected;
        MinecraftServer srv = server;
        if (player == null || srv == null) return;
        PlayPayloadHandler<CustomPacketPayload> h = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (h == null) {
            System.err.println("[fabric-networking] no server receiver for " + payload.type().id());
            return;
        }
        h.receive(payload, new Context(player, srv));
    }

    /** Handles one payload on the server. */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Who sent a payload, and the server it arrived at. */
    public record Context(ServerPlayer player, MinecraftServer server) {
        public PacketSender responseSender() {
            return payload -> send(player, payload);
        }
    }
}
