/** Stand-in for Fabric API's AttachmentRegistry: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/** Creates and holds the attachment types, by id. */
public final class AttachmentRegistry {
    private static final Map<Identifier, AttachmentType<?>> TYPES = Collections.synchronizedMap(new LinkedHashMap<>());

    private AttachmentRegistry() {
    }

    /** Creates and registers the type {@code id}: kept in memory only, not saved, copied or synced. */
    public static <A> AttachmentType<A> create(Identifier id) {
        return create(id, builder -> { });
    }

    /** Creates and registers the type {@code id}, configured by {@code configurer}; an id can be registered once. */
    public static <A> AttachmentType<A> create(Identifier id, Consumer<Builder<A>> configurer) {
        Builder<A> builder = new Builder<>();
        configurer.accept(builder);
        AttachmentType<A> type = new AttachmentType<>(id, builder.codec, builder.copyOnDeath, builder.initializer,
                builder.syncCodec, builder.syncPredicate);
        if (TYPES.putIfAbsent(id, type) != null) {
            throw new IllegalArgumentException("attachment type " + id + " is already registered");
        }
        return type;
    }

    public static @Nullable AttachmentType<?> get(Identifier id) {
        return TYPES.get(id);
    }

    public static Collection<AttachmentType<?>> all() {
        synchronized (TYPES) {
            return java.util.List.copyOf(TYPES.values());
        }
    }

    /** How a type is kept: saved, copied on death, initialised, synced. */
    public static final class Builder<A> {
        private @Nullable Codec<A> codec;
        private boolean copyOnDeath;
        private @Nullable Supplier<A> initializer;
        private @Nullable StreamCodec<? super RegistryFriendlyByteBuf, A> syncCodec;
        private @Nullable AttachmentSyncPredicate syncPredicate;

        Builder() {
        }

        /** Saved with the target through {@code codec}. */
        public Builder<A> persistent(Codec<A> codec) {
            this.codec = codec;
            return this;
        }

        /** Kept by a player through death and respawn. */
        public Builder<A> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        /** The value {@code getAttachedOrCreate} sets when there is none. */
        public Builder<A> initializer(Supplier<A> initializer) {
            this.initializer = initializer;
            return this;
        }

        /** Sent to the clients {@code predicate} allows, through {@code codec}. */
        public Builder<A> syncWith(StreamCodec<? super RegistryFriendlyByteBuf, A> codec, AttachmentSyncPredicate predicate) {
            this.syncCodec = codec;
            this.syncPredicate = predicate;
            return this;
        }
    }
}
