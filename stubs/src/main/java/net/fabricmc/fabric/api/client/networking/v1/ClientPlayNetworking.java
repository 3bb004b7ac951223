/** Stand-in for Fabric API's ClientPlayNetworking: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.RegistryAccess;

/**
 * The client's side of the in-process play connection: payloads sent here are written and read
 * back through their registered codec and handed to the server's receivers; payloads from the
 * server reach the receivers registered here (directly, or at {@link #flush()} once the host ticks it).
 */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Queue<Runnable> INBOX = new ConcurrentLinkedQueue<>();
    private static volatile boolean connected;
    private static volatile boolean queued;

    private ClientPlayNetworking() {
    }

    /** Registers the client's handler for payloads of {@code type}; false if one is already registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Sends {@code payload} to the server, if connected. */
    public static void send(CustomPacketPayload payload) {
        if (!connected) return;
        CustomPacketPayload copy = PayloadTypeRegistry.serverboundPlay().transfer(payload, ServerPlayNetworking.registryAccess());
        if (copy != null) ServerPlayNetworking.receive(copy);
    }

    /** True if connected and the server has a receiver for {@code type}. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return connected && PayloadTypeRegistry.serverboundPlay().has(type) && ServerPlayNetworking.hasReceiver(type);
    }

    /**
     * Host side: connects this client to {@code server} as {@code player}, wiring both directions of
     * the in-process connection.
     */
    public static void connect(MinecraftServer server, ServerPlayer player, RegistryAccess registryAccess) {
        ServerPlayNetworking.connect(server, player, registryAccess, ClientPlayNetworking::receive,
                type -> RECEIVERS.containsKey(type.id()));
        connected = true;
    }

    /** Host side: the client left the server. */
    public static void disconnect() {
        connected = false;
        INBOX.clear();
        ServerPlayNetworking.disconnect();
    }

    /** Host side, once per client tick: hands the server's waiting payloads to their receivers. */
    public static void flush() {
        queued = true;
        Runnable r;
        while ((r = INBOX.poll()) != null) r.run();
    }

    private static void receive(CustomPacketPayload payload) {
        Runnable task = () -> dispatch(payload);
        if (queued) INBOX.add(task);
        else task.run();
    }

    @SuppressWarnings("unchecked")
    private static void dispatch(CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> h = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (h == null) {
            System.err.println("[fabric-networking] no client receiver for " + payload.type().id());
            return;
        }
        h.receive(payload, new Context(Minecraft.getInstance()));
    }

    /** Handles one payload on the client. */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The client a payload arrived at. */
    public record Context(Minecraft client) {
        public LocalPlayer player() {
            return client.player;
        }

        public PacketSender responseSender() {
            return ClientPlayNetworking::send;
        }
    }
}
