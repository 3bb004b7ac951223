package com.pelvanor.tempest.entity.cave;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Mob;

/**
 * Shared movement and targeting helpers for the lair beasts.
 */
public final class LairMoves {
    private LairMoves() {}

    public static final SoundEvent CONSTRICT = sound("lair_move.constrict");
    public static final SoundEvent SLAM = sound("lair_move.slam");
    public static final SoundEvent SKITTER = sound("lair_move.skitter");
    public static final SoundEvent DRAG = sound("lair_move.drag");
    public static final SoundEvent CHARGE = sound("lair_move.charge");
    public static final SoundEvent SPIT = sound("lair_move.spit");
    public static final SoundEvent BURROW = sound("lair_move.burrow");

    /** modes for the shared lair-move VFX */
    public static final int SCREEN = 0, LINE = 1, WAKE = 2, MOUND = 3;
    /**
     * These values are passed as the VFX param, as wake does with WAKE, so each mode needs its own
     * number.
     */
    public static final int BURST = 4, SPRAY = 5, SQUEEZE = 6, SNARE = 7, SHED = 8;
    public static final int STONE = 9, FOG = 10;

    private static SoundEvent sound(String name) {
        return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name),
                SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
    }

    /**
     * Calling this loads the class, which registers the sound fields above; the body has nothing
     * else to do.
     */
    static void register() {}

    /** flat direction toward a point; falls back to the mob's facing when already on it */
    public static net.minecraft.world.phys.Vec3 toward(Mob mob, net.minecraft.world.phys.Vec3 target) {
        // The height difference is dropped. A horizontal gap under 0.01 blocks (squared length
        // under 1.0E-4) falls back to the mob's facing.
        net.minecraft.world.phys.Vec3 d = target.subtract(mob.position()).multiply(1, 0, 1);
        return d.lengthSqr() < 1.0E-4
                ? net.minecraft.world.phys.Vec3.directionFromRotation(0.0F, mob.getYRot())
                : d.normalize();
    }

    /**
     * Moves the mob directly along a horizontal direction, bypassing the
     * navigator, and turns it to face that direction.
     */
    public static void drive(Mob m, net.minecraft.world.phys.Vec3 dir, double push) {
        drive(m, dir, push, true);
    }

    /**
     * @param face whether to also snap the mob's facing to the direction
     */
    public static void drive(Mob m, net.minecraft.world.phys.Vec3 dir, double push, boolean face) {
        net.minecraft.world.phys.Vec3 f = dir.multiply(1, 0, 1);
        // A direction shorter than about 0.001 blocks does nothing at all: navigation is not
        // stopped and the mob does not move or turn.
        if (f.lengthSqr() < 1.0E-6) return;
        f = f.normalize();
        // Navigation is stopped so it no longer steers the mob while it is moved directly.
        m.getNavigation().stop();
        // slight downward push on the ground, stronger while airborne
        m.move(net.minecraft.world.entity.MoverType.SELF,
                new net.minecraft.world.phys.Vec3(f.x * push, m.onGround() ? -0.05 : -0.2, f.z * push));
        if (!face) return;
        // set body and head rotation together with the yaw
        float yaw = (float) Math.toDegrees(Math.atan2(-f.x, f.z));
        m.setYRot(yaw);
        m.setYBodyRot(yaw);
        m.setYHeadRot(yaw);
    }

    /**
     * Drags a target toward a point. Players get their velocity set; other
     * entities are moved directly.
     */
    public static void pull(net.minecraft.world.entity.LivingEntity e,
                            net.minecraft.world.phys.Vec3 to, double k) {
        net.minecraft.world.phys.Vec3 d = to.subtract(e.position());
        if (e instanceof net.minecraft.world.entity.player.Player p) {
            // A downward pull is counted twice, an upward one once. With k = 0.3, a target 2
            // blocks below gives a vertical speed of -1.2, while one 2 above gives 0.6.
            p.setDeltaMovement(d.scale(k).add(0, Math.min(0.0, d.y * k), 0));
            // Players move on their own client, so the new velocity has to be sent to them.
            p.syncVelocity = true;
        } else {
            e.move(net.minecraft.world.entity.MoverType.SELF,
                    d.scale(Math.min(1.0, k * 1.5)));
            // Velocity is cleared so leftover motion does not carry the entity past the point.
            e.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        }
        // Fall distance is cleared so being dragged never adds up to fall damage.
        e.fallDistance = 0;
    }

    /** living entities within {@code r} of the mob, excluding the mob itself,
     *  instances of {@code kin}, and creative or spectator players */
    public static List<net.minecraft.world.entity.LivingEntity> foes(ServerLevel level, Mob m,
            double r, Class<?> kin) {
        // The box is only a coarse filter; the distance check trims it. Half the mob's width is
        // added, so with r = 3 and width 2.2 a foe counts within 4.1 blocks.
        return level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                m.getBoundingBox().inflate(r), e -> e != m && e.isAlive()
                        && !kin.isInstance(e)
                        && (!(e instanceof net.minecraft.world.entity.player.Player p)
                            || (!p.isCreative() && !p.isSpectator()))
                        && e.distanceTo(m) < r + m.getBbWidth() * 0.5);
    }

    /** alive and not a creative or spectator player */
    public static boolean fair(net.minecraft.world.entity.LivingEntity e) {
        return e.isAlive() && (!(e instanceof net.minecraft.world.entity.player.Player p)
                || (!p.isCreative() && !p.isSpectator()));
    }

    /** sends the wake effect around the mob for the given number of ticks */
    public static void wake(ServerLevel level, Mob m, int dur) {
        Vfx.at(level, Vfx.Kind.LAIR_MOVE, m.position())
                .entity(m)
                .param(WAKE).size(m.getBbWidth()).life(dur).send();
    }

    /** moves the mob to progress {@code t} along a leap arc of peak height {@code h} */
    public static void arc(Mob m, net.minecraft.world.phys.Vec3 from,
                           net.minecraft.world.phys.Vec3 to, double t, double h) {
        // At t = 0 and t = 1 the arc meets the endpoints, and it peaks at h when t = 0.5. With h =
        // 4 and t = 0.25 it is about 2.83 above the straight line. Each call aims at an absolute
        // point, so drift from collisions is corrected on the next call.
        net.minecraft.world.phys.Vec3 p = from.lerp(to, t)
                .add(0, h * Math.sin(Math.PI * t), 0);
        m.move(net.minecraft.world.entity.MoverType.SELF, p.subtract(m.position()));
        // Fall distance is cleared so landing from the leap deals no fall damage.
        m.fallDistance = 0;
    }

    /** knocks a target horizontally away from a point and upward, scaled by
     *  its knockback resistance */
    public static void shove(net.minecraft.world.entity.LivingEntity e,
                             net.minecraft.world.phys.Vec3 from, double out, double up) {
        net.minecraft.world.phys.Vec3 d = e.position().subtract(from).multiply(1, 0, 1);
        // A target standing on the point is pushed toward +Z.
        d = d.lengthSqr() < 1.0E-4 ? new net.minecraft.world.phys.Vec3(0, 0, 1) : d.normalize();
        // Resistance 0.6 leaves 0.4 of the push, and 1 or more cancels it entirely.
        double resist = 1 - Math.min(1, e.getAttributeValue(
                net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE));
        // The push is added to the current motion instead of replacing it.
        e.setDeltaMovement(e.getDeltaMovement().add(d.x * out * resist, up * resist, d.z * out * resist));
        e.needsSync = true;
        if (e instanceof net.minecraft.world.entity.player.Player p) p.syncVelocity = true;
    }
}
