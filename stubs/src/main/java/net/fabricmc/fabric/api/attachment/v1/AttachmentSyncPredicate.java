/** Stand-in for Fabric API's AttachmentSyncPredicate: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.attachment.v1;

import net.minecraft.server.level.ServerPlayer;

/** Which players' clients receive a synced attachment of a target. */
@FunctionalInterface
public interface AttachmentSyncPredicate {
    boolean test(AttachmentTarget target, ServerPlayer player);

    /** Every player that can see the target. */
    static AttachmentSyncPredicate all() {
        return (target, player) -> true;
    }

    /** Only the target itself, when it is a player. */
    static AttachmentSyncPredicate targetOnly() {
        return (target, player) -> target == player;
    }
}
