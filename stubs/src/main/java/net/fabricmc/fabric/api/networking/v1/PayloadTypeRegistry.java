/** Stand-in for Fabric API's PayloadTypeRegistry: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/** The payload types of one direction of play, each with its codec. */
public final class PayloadTypeRegistry<B extends RegistryFriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>("serverbound");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>("clientbound");

    private final String direction;
    private final Map<Identifier, CustomPacketPayload.TypeAndCodec<? super B, ?>> types = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    /** Payloads the client sends to the server. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND;
    }

    /** Payloads the server sends to the client. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND;
    }

    public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        CustomPacketPayload.TypeAndCodec<? super B, T> entry = new CustomPacketPayload.TypeAndCodec<>(type, codec);
        if (types.putIfAbsent(type.id(), entry) != null) {
            throw new IllegalArgumentException("payload type " + type.id() + " is already registered " + direction);
        }
        return entry;
    }

    public CustomPacketPayload.TypeAndCodec<? super B, ?> get(Identifier id) {
        return types.get(id);
    }

    public boolean has(CustomPacketPayload.Type<?> type) {
        return types.containsKey(type.id());
    }

    /**
     * Host side: writes {@code payload} through its registered codec and reads it back, as the wire
     * would. Returns null, after reporting why, if the type is not registered in this direction or
     * the codec does not read back exactly what it wrote.
     */
    @SuppressWarnings("unchecked")
    public @Nullable CustomPacketPayload transfer(CustomPacketPayload payload, RegistryAccess registryAccess) {
        Identifier id = payload.type().id();
        CustomPacketPayload.TypeAndCodec<? super B, ?> entry = types.get(id);
        if (entry == null) {
            System.err.println("[fabric-networking] " + direction + " payload " + id + " is not registered; dropped");
            return null;
        }
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) (StreamCodec<?, ?>) entry.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
        try {
            codec.encode(buf, payload);
            CustomPacketPayload read = codec.decode(buf);
            if (buf.readableBytes() > 0) {
                System.err.println("[fabric-networking] " + direction + " payload " + id + " left "
                        + buf.readableBytes() + " bytes unread; dropped");
                return null;
            }
            return read;
        } catch (RuntimeException e) {
            System.err.println("[fabric-networking] " + direction + " payload " + id + " failed to encode or decode: " + e);
            return null;
        } finally {
            buf.release();
        }
    }
}
