package com.pelvanor.tempest.entity.beast;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/**
 * Shared pieces for the jura beasts' special moves: their sounds, effect cues, and the
 * movement and targeting helpers the moves use.
 */
public final class JuraMoves {
    private JuraMoves() {
    }

    public static final SoundEvent CHARGE = sound("jura_move.charge");
    public static final SoundEvent STAMP = sound("jura_move.stamp");
    public static final SoundEvent BLADES = sound("jura_move.blades");
    public static final SoundEvent SHELL = sound("jura_move.shell");
    public static final SoundEvent WINGS = sound("jura_move.wings");
    public static final SoundEvent DIG = sound("jura_move.dig");
    public static final SoundEvent THUNK = sound("jura_move.thunk");
    public static final SoundEvent SNIFF = sound("jura_move.sniff");

    private static SoundEvent sound(String name) {
        return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name),
                SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
    }

    static void register() {
        // Calling this loads the class, whose static init registers the sounds.
    }

    /** Style ids for {@link Vfx.Kind#JURA_MOVE}, passed as the cue's param. */
    public static final int FX_CHARGE = 0;
    public static final int FX_SPIN = 1;
    public static final int FX_SHELL = 2;
    public static final int FX_DUST_LINE = 3;
    public static final int FX_STUCK = 4;
    public static final int FX_SCENT = 5;
    public static final int FX_BURY = 6;
    public static final int FX_STOMP = 7;

    /** Fire a jura move cue at a position; the style id goes in as the cue's param. */
    public static Vfx.Cue fx(ServerLevel level, int style, Vec3 at) {
        return Vfx.at(level, Vfx.Kind.JURA_MOVE, at).param(style);
    }

    /** One move: its display name, contact value and kind. */
    public record Move(String name, int contact, String kind) {
    }

    /** A move list as display text: "name (kind)" entries joined by commas. */
    public static String names(List<Move> moves) {
        // An empty list gives "". Two moves give e.g. "Charge (melee), Stamp (area)". The contact
        // value is not shown.
        StringBuilder b = new StringBuilder();
        for (Move m : moves) {
            b.append(b.isEmpty() ? "" : ", ").append(m.name()).append(" (").append(m.kind()).append(')');
        }
        return b.toString();
    }

    /**
     * One horizontal dash step along {@code flat}, turning the mob to face it, with a downward pull
     * (stronger in the air). Returns false if the direction is zero or the mob hit a wall.
     */
    public static boolean dashStep(Mob mob, Vec3 flat, double speed) {
        Vec3 dir = new Vec3(flat.x, 0.0, flat.z);
        // A near-zero direction can't be normalized into a heading, so the step is refused rather
        // than moving.
        if (dir.lengthSqr() < 1.0e-6) return false;
        dir = dir.normalize();
        // Yaw 0 faces +z. For example, dir (1, 0, 0) gives atan2(-1, 0) = -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        mob.setYRot(yaw);
        mob.setYBodyRot(yaw);
        mob.setYHeadRot(yaw);
        // A small pull on the ground keeps the mob pressed to the floor. A larger one in the air
        // stops a dash from carrying it off ledges in a straight line.
        double fall = mob.onGround() ? -0.08 : -0.30;
        mob.move(MoverType.SELF, new Vec3(dir.x * speed, fall, dir.z * speed));
        // False tells the caller the dash hit a wall and should stop.
        return !mob.horizontalCollision;
    }

    /**
     * Living things in a frontal cone, excluding instances of {@code friendlies}. Line of sight
     * is required, so walls and floors stop the move.
     */
    public static List<LivingEntity> inFront(Mob mob, double range, double dot, Class<?> friendlies) {
        // Only yaw is used, so the cone is horizontal whatever the head pitch.
        Vec3 look = Vec3.directionFromRotation(0.0f, mob.getYRot());
        // The search box is square, reaching range on each horizontal axis, with 0.6 extra above
        // and below. The dot is the cosine of the half-angle: 0.5 admits targets up to 60 degrees
        // off the heading. A target straight above or below flattens to zero, giving a dot of 0.
        return mob.level().getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox().inflate(range, 0.6, range),
                e -> e != mob && e.isAlive() && !friendlies.isInstance(e)
                        && e.position().subtract(mob.position()).multiply(1, 0, 1).normalize().dot(look) >= dot
                        && mob.hasLineOfSight(e));
    }

    /** Horizontal unit vector toward a target (current heading if it's on top of us). */
    public static Vec3 toward(Mob mob, LivingEntity target) {
        Vec3 d = target.position().subtract(mob.position()).multiply(1, 0, 1);
        // Falling back to the current heading avoids normalizing a zero vector when the target
        // stands on the mob.
        return d.lengthSqr() < 1.0e-6 ? Vec3.directionFromRotation(0.0f, mob.getYRot()) : d.normalize();
    }
}
