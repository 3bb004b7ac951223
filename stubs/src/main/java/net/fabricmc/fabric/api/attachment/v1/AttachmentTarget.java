/** Stand-in for Fabric API's AttachmentTarget: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.Unpooled;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import org.jspecify.annotations.Nullable;

/**
 * Something attachments can be set on (entities and levels implement it). A target keeps its
 * values in {@link #attachmentsView()}: its own map, or one held here keyed by the target object.
 */
public interface AttachmentTarget {
    /** Key under which a target's persistent attachments are saved. */
    String NBT_ATTACHMENT_KEY = "fabric:attachments";

    /** Values of targets that keep none themselves, keyed by the target object. */
    Map<AttachmentTarget, Map<AttachmentType<?>, Object>> STORE = Collections.synchronizedMap(new WeakHashMap<>());

    /** What is attached to this target, by type; a target may keep this map itself. */
    default Map<AttachmentType<?>, Object> attachmentsView() {
        return STORE.computeIfAbsent(this, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    @SuppressWarnings("unchecked")
    default <A> @Nullable A getAttached(AttachmentType<A> type) {
        return (A) attachmentsView().get(type);
    }

    default <A> A getAttachedOrElse(AttachmentType<A> type, A defaultValue) {
        A value = getAttached(type);
        return value != null ? value : defaultValue;
    }

    /** The value, first setting it from the type's initializer if there is none. */
    default <A> A getAttachedOrCreate(AttachmentType<A> type) {
        A value = getAttached(type);
        if (value == null) {
            Objects.requireNonNull(type.initializer(), () -> type + " has no initializer");
            value = type.initializer().get();
            setAttached(type, value);
        }
        return value;
    }

    default boolean hasAttached(AttachmentType<?> type) {
        return attachmentsView().containsKey(type);
    }

    /** Sets the value ({@code null} removes it) and returns the previous one. */
    @SuppressWarnings("unchecked")
    default <A> @Nullable A setAttached(AttachmentType<A> type, @Nullable A value) {
        if (value == null) return removeAttached(type);
        return (A) attachmentsView().put(type, value);
    }

    @SuppressWarnings("unchecked")
    default <A> @Nullable A removeAttached(AttachmentType<A> type) {
        return (A) attachmentsView().remove(type);
    }

    /**
     * Host side, on a player's respawn: copies attachments from the old player object to the new
     * one; after a death only copy-on-death types, after a return alive (from the End) all of them.
     */
    static void copyOnRespawn(AttachmentTarget from, AttachmentTarget to, boolean alive) {
        if (from == to) return;
        for (Map.Entry<AttachmentType<?>, Object> e : new LinkedHashMap<>(from.attachmentsView()).entrySet()) {
            if (alive || e.getKey().copyOnDeath()) to.attachmentsView().put(e.getKey(), e.getValue());
        }
    }

    /** Host side, when saving a target: its persistent attachments encoded with {@code ops}, by type id. */
    static <T> Map<String, T> writePersistent(AttachmentTarget target, DynamicOps<T> ops) {
        Map<String, T> out = new LinkedHashMap<>();
        for (Map.Entry<AttachmentType<?>, Object> e : new LinkedHashMap<>(target.attachmentsView()).entrySet()) {
            encode(e.getKey(), e.getValue(), ops, out);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <A, T> void encode(AttachmentType<A> type, Object value, DynamicOps<T> ops, Map<String, T> out) {
        Codec<A> codec = type.persistenceCodec();
        if (codec == null) return;
        codec.encodeStart(ops, (A) value)
                .resultOrPartial(e -> System.err.println("[fabric-attachment] cannot save " + type.identifier() + ": " + e))
                .ifPresent(t -> out.put(type.identifier().toString(), t));
    }

    /** Host side, when loading a target: sets its persistent attachments from {@code saved} (type id to encoded value). */
    static <T> void readPersistent(AttachmentTarget target, DynamicOps<T> ops, Map<String, T> saved) {
        for (Map.Entry<String, T> e : saved.entrySet()) {
            Identifier id = Identifier.tryParse(e.getKey());
            AttachmentType<?> type = id == null ? null : AttachmentRegistry.get(id);
            if (type == null) {
                System.err.println("[fabric-attachment] unknown attachment " + e.getKey() + "; skipped");
                continue;
            }
            decode(target, type, ops, e.getValue());
        }
    }

    private static <A, T> void decode(AttachmentTarget target, AttachmentType<A> type, DynamicOps<T> ops, T value) {
        Codec<A> codec = type.persistenceCodec();
        if (codec == null) return;
        codec.parse(ops, value)
                .resultOrPartial(e -> System.err.println("[fabric-attachment] cannot read " + type.identifier() + ": " + e))
                .ifPresent(v -> target.setAttached(type, v));
    }

    /**
     * Host side: copies the synced attachments of {@code server} that {@code viewer}'s client may
     * see onto the client's copy {@code client}, through each type's sync codec; synced values the
     * server no longer has are removed.
     */
    static void syncTo(AttachmentTarget server, AttachmentTarget client, ServerPlayer viewer, RegistryAccess registryAccess) {
        if (server == client) return;
        Map<AttachmentType<?>, Object> copy = new HashMap<>(server.attachmentsView());
        for (AttachmentType<?> type : AttachmentRegistry.all()) {
            if (!type.isSynced() || !type.syncPredicate().test(server, viewer)) continue;
            Object value = copy.get(type);
            if (value == null) client.removeAttached(type);
            else transfer(type, value, client, registryAccess);
        }
    }

    @SuppressWarnings("unchecked")
    private static <A> void transfer(AttachmentType<A> type, Object value, AttachmentTarget client, RegistryAccess registryAccess) {
        StreamCodec<RegistryFriendlyByteBuf, A> codec = (StreamCodec<RegistryFriendlyByteBuf, A>) (StreamCodec<?, ?>) type.syncCodec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
        try {
            codec.encode(buf, (A) value);
            client.setAttached(type, codec.decode(buf));
        } finally {
            buf.release();
        }
    }
}
