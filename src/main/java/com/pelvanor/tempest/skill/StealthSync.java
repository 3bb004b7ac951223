/*
 * At the end of every server tick, recomputes for each online player whether they are alive with
 * the Stealth buff active and stores it in an attachment synced to all clients, which is reads.
 * register hooks this update into the tick.
 */
package com.pelvanor.tempest.skill;

import com.pelvanor.tempest.PelvanorTempest;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Syncs whether a player is hidden by Stealth to all clients through a non-persistent boolean
 * attachment.
 */
public final class StealthSync {
    public static final AttachmentType<Boolean> ATTACHMENT = AttachmentRegistry.create(
            PelvanorTempest.id("stealth_hidden"),
            builder -> builder.syncWith(ByteBufCodecs.BOOL, AttachmentSyncPredicate.all()));

    private StealthSync() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register((ServerTickEvents.EndTick) server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                boolean hidden = player.isAlive() && Buffs.active(player, Skill.STEALTH);
                // Writes only when the state flips, so the synced value changes just then.
                if (hidden != is(player)) {
                    // Clears the attachment instead of storing false, so visible players carry no
                    // data.
                    player.setAttached(ATTACHMENT, hidden ? Boolean.TRUE : null);
                }
            }
        });
    }

    public static boolean is(Entity entity) {
        // An absent attachment reads as null, which counts as not hidden.
        return Boolean.TRUE.equals(entity.getAttached(ATTACHMENT));
    }
}
