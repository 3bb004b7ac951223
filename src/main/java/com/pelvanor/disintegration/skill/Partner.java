package com.pelvanor.disintegration.skill;

import com.mojang.serialization.Codec;
import com.pelvanor.disintegration.DisintegrationMod;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A wolf marked as a rideable partner by a persistent, synced attachment,
 * and helpers for moving it under its rider.
 */
public final class Partner {

    /**
     * Persistent, so the mark is saved with the wolf. It is synced to all clients so is() gives
     * the same answer there.
     */
    public static final AttachmentType<Boolean> ATTACHMENT = AttachmentRegistry.create(
            DisintegrationMod.id("partner"),
            b -> b.persistent(Codec.BOOL)
                    .syncWith(ByteBufCodecs.BOOL, AttachmentSyncPredicate.all()));

    private Partner() {}

    public static boolean is(@Nullable Entity e) {
        return e instanceof Wolf && Boolean.TRUE.equals(e.getAttached(ATTACHMENT));
    }

    /** The player riding this wolf, if the wolf is a partner owned by that player. */
    public static @Nullable Player rider(Wolf wolf) {
        // A passenger who is not the wolf's owner does not count as its rider.
        return is(wolf) && wolf.getFirstPassenger() instanceof Player player
                && wolf.isOwnedBy(player) ? player : null;
    }

    /**
     * The rider's movement input for the wolf: moving backwards is slowed to
     * 35% and strafing is halved.
     */
    public static Vec3 input(Player rider) {
        // Forward input passes through unchanged. Backward input is cut to 35%, so -1 becomes
        // -0.35.
        float z = rider.zza <= 0 ? rider.zza * 0.35f : rider.zza;
        return new Vec3(rider.xxa * 0.5, 0, z);
    }

    /** The wolf turns as the rider does. */
    public static void steer(Wolf wolf, Player rider) {
        wolf.setYRot(rider.getYRot());
        // Setting the previous yaw equal to the current one makes the wolf snap to the rider's
        // heading rather than interpolate.
        wolf.yRotO = wolf.getYRot();
        // The wolf tilts only half as far as the rider looks up or down.
        wolf.setXRot(rider.getXRot() * 0.5f);
        wolf.yBodyRot = wolf.getYRot();
        wolf.yHeadRot = wolf.yBodyRot;
    }
}
