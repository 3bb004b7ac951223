package com.pelvanor.tempest.skill;

import com.mojang.serialization.Codec;
import com.pelvanor.tempest.PelvanorTempest;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The wolf partner's tag, rider lookup and steering. */
public final class Partner {
    /** Persistent marker on a partner wolf, synced to all clients. */
    public static final AttachmentType<Boolean> ATTACHMENT = AttachmentRegistry.create(
        PelvanorTempest.id("partner"), b -> b.persistent(Codec.BOOL)
            .syncWith(ByteBufCodecs.BOOL, AttachmentSyncPredicate.all()));

    private Partner() {}

    public static boolean is(@Nullable Entity entity) {
        // An absent attachment reads as null and so does not mark a wolf as a partner.
        return entity instanceof Wolf && Boolean.TRUE.equals(entity.getAttached(ATTACHMENT));
    }

    /** The player riding this partner, if they are its owner. */
    public static @Nullable Player rider(Wolf wolf) {
        // A passenger who is not the owner gets no control.
        return is(wolf) && wolf.getFirstPassenger() instanceof Player player && wolf.isOwnedBy(player)
            ? player : null;
    }

    /** The rider's movement input as (strafe, 0, forward): strafing is
     * halved and backing up is damped to 35%. */
    public static Vec3 input(Player rider) {
        // Full back input of -1 becomes -0.35; forward input passes through unchanged.
        float forward = rider.zza <= 0 ? rider.zza * 0.35f : rider.zza;
        return new Vec3(rider.xxa * 0.5f, 0, forward);
    }

    /** Turn the partner to face where its rider looks. */
    public static void steer(Wolf wolf, Player rider) {
        wolf.setYRot(rider.getYRot());
        // Matching the previous yaw makes the turn snap instead of interpolating from the old
        // facing.
        wolf.yRotO = wolf.getYRot();
        // The wolf tilts only half as far as the rider's pitch.
        wolf.setXRot(rider.getXRot() * 0.5f);
        wolf.yBodyRot = wolf.getYRot();
        wolf.yHeadRot = wolf.yBodyRot;
    }
}
