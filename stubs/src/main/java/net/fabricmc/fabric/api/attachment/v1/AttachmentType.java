/** Stand-in for Fabric API's AttachmentType: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/**
 * A kind of data attached to targets (entities, levels). Persistent types are saved with their
 * target through the codec; copy-on-death types survive a player's respawn; synced types are sent
 * to the clients the predicate allows.
 */
public final class AttachmentType<A> {
    private final Identifier identifier;
    private final @Nullable Codec<A> persistenceCodec;
    private final boolean copyOnDeath;
    private final @Nullable Supplier<A> initializer;
    private final @Nullable StreamCodec<? super RegistryFriendlyByteBuf, A> syncCodec;
    private final @Nullable AttachmentSyncPredicate syncPredicate;

    AttachmentType(Identifier identifier, @Nullable Codec<A> persistenceCodec, boolean copyOnDeath,
            @Nullable Supplier<A> initializer, @Nullable StreamCodec<? super RegistryFriendlyByteBuf, A> syncCodec,
            @Nullable AttachmentSyncPredicate syncPredicate) {
        this.identifier = identifier;
        this.persistenceCodec = persistenceCodec;
        this.copyOnDeath = copyOnDeath;
        this.initializer = initializer;
        this.syncCodec = syncCodec;
        this.syncPredicate = syncPredicate;
    }

    public Identifier identifier() {
        return identifier;
    }

    public @Nullable Codec<A> persistenceCodec() {
        return persistenceCodec;
    }

    public boolean isPersistent() {
        return persistenceCodec != null;
    }

    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    public @Nullable Supplier<A> initializer() {
        return initializer;
    }

    public boolean isSynced() {
        return syncCodec != null;
    }

    public @Nullable StreamCodec<? super RegistryFriendlyByteBuf, A> syncCodec() {
        return syncCodec;
    }

    public @Nullable AttachmentSyncPredicate syncPredicate() {
        return syncPredicate;
    }

    @Override
    public String toString() {
        return "AttachmentType[" + identifier + "]";
    }
}
