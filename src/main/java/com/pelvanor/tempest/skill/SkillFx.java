/*
 * Gathers the stateless helpers that skill code calls for combat and feedback. Damage flows from
 * source and power into hurt, which scales a base amount by evolution tier and by the caster's
 * mastery in that skill. Target filtering is layered: foe is the base test, harmable adds
 * liveness, harmableInArea drops bystanders, and hostile keeps only enemies and players.
 * lookTarget, around and cone build on these filters, and aimPoint builds on lookTarget and
 * blockHit. The rest push entities, play sound cues, rotate vectors and blend colors.
 */
package com.pelvanor.tempest.skill;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.boss.BossPart;
import com.pelvanor.tempest.species.Evolution;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.golem.AbstractGolem;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Npc;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Shared helpers for skills: damage, targeting, area queries, knockback and sound cues.
 */
final class SkillFx {
    /**
     * Key of the damage type behind every skill hit; source resolves it from the level's
     * registries each time and throws if the type is not registered.
     */
    static final ResourceKey<DamageType> SKILL_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            PelvanorTempest.id("skill"));

    private SkillFx() {
    }

    static DamageSource source(ServerPlayer caster, Skill skill) {
        return new SkillDamageSource(caster.level().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(SKILL_DAMAGE), caster, skill);
    }

    /** Evolution tier scaling for offensive skill damage. */
    static float power(ServerPlayer caster) {
        // Each evolution tier adds 25%: tier 0 gives 1.0 and tier 2 gives 1.5.
        return 1f + 0.25f * Evolution.tier(caster);
    }

    static boolean hurt(ServerPlayer caster, LivingEntity target, float amount, Skill skill) {
        // Final damage is amount × power × the mastery multiplier for the caster's rank in this
        // skill; e.g. 4 base at tier 2 with a multiplier of 1.0 deals 6. Returns whether the
        // target accepted the damage.
        return target.hurtServer(caster.level(), source(caster, skill),
                amount * power(caster) * Mastery.damage(Mastery.rank(caster, skill)));
    }

    /** A living foe of the caster that a skill may harm. */
    static boolean harmable(ServerPlayer caster, @Nullable Entity entity) {
        return entity instanceof LivingEntity living && living.isAlive() && foe(caster, entity);
    }

    /**
     * A foe of the caster that counts as hostile, whether alive or not: hostile mobs and players,
     * never NPCs, allays or non-hostile golems.
     */
    static boolean hostileCorpse(ServerPlayer caster, @Nullable Entity entity) {
        // Unlike harmable this skips the isAlive check, so dead entities also pass; the exclusions
        // mirror the bystander rules of harmableInArea.
        if (!foe(caster, entity) || entity instanceof Npc || entity instanceof Allay || entity instanceof AbstractGolem && !(entity instanceof Enemy)) {
            return false;
        }
        return entity instanceof Enemy || entity instanceof Player;
    }

    private static boolean foe(ServerPlayer caster, @Nullable Entity entity) {
        // Base filter behind every targeting test: rejects non-living entities, the caster itself,
        // armor stands and the caster's own summons or charmed mobs before the team and pet checks
        // below.
        if (!(entity instanceof LivingEntity) || entity == caster || entity instanceof ArmorStand || Summons.isAlly(caster, entity)) {
            return false;
        }
        // Don't strike the caster's companions: teammates and pets the caster owns.
        if (caster.isAlliedTo(entity)) {
            return false;
        }
        if (entity instanceof TamableAnimal pet && pet.isOwnedBy(caster)) {
            return false;
        }
        if (entity instanceof Player p) {
            // Other players count only outside spectator and creative mode and when the server's
            // PvP and team rules let the caster harm them.
            return !p.isSpectator() && !p.isCreative() && caster.canHarmPlayer(p);
        }
        return true;
    }

    /** {@link #harmable} minus NPCs, allays, non-hostile golems and tamed animals — the area-attack filter. */
    static boolean harmableInArea(ServerPlayer caster, @Nullable Entity entity) {
        if (!harmable(caster, entity)) {
            return false;
        }
        // Stricter than harmable: any tamed animal is spared here, even one owned by another
        // player, as are NPCs, allays and golems that are not enemies.
        if (entity instanceof Npc || entity instanceof Allay
                || entity instanceof AbstractGolem && !(entity instanceof Enemy)
                || entity instanceof TamableAnimal pet && pet.isTame()) {
            return false;
        }
        return true;
    }

    /** A hostile mob or a (non-creative, pvp-reachable) player. */
    static boolean hostile(ServerPlayer caster, @Nullable Entity entity) {
        return harmableInArea(caster, entity) && (entity instanceof Enemy || entity instanceof Player);
    }

    static BlockHitResult blockHit(ServerPlayer caster, double range) {
        Vec3 eye = caster.getEyePosition();
        // Casts from the eye along the look direction for range blocks against block collision
        // shapes, ignoring fluids; the result is a MISS when nothing is hit within range.
        return caster.level().clip(new ClipContext(eye, eye.add(caster.getLookAngle().scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
    }

    static @Nullable LivingEntity lookTarget(ServerPlayer caster, double range, double inflate) {
        Vec3 eye = caster.getEyePosition();
        BlockHitResult block = blockHit(caster, range);
        // The ray stops at the first block hit, so entities behind walls are not candidates.
        Vec3 end = block.getType() == HitResult.Type.MISS ? eye.add(caster.getLookAngle().scale(range))
                : block.getLocation();
        LivingEntity best = null;
        double best2 = Double.MAX_VALUE;
        // The broad box spans eye to end, padded by inflate + 1; a boss part passes when its host
        // is harmable, so aiming at any part selects the boss.
        for (Entity part : caster.level().getEntities(caster,
                new AABB(eye, end).inflate(inflate + 1),
                e -> harmable(caster, e)
                        || e instanceof BossPart part && harmable(caster, part.host()))) {
            Optional<Vec3> hit = part.getBoundingBox().inflate(inflate).clip(eye, end);
            // An entity counts if the ray crosses its box grown by inflate, or if the eye is
            // already inside that box, where clip finds no entry point.
            if (hit.isEmpty() && !part.getBoundingBox().inflate(inflate).contains(eye)) {
                continue;
            }
            Entity e = part instanceof BossPart p ? p.host() : part;
            // The nearest to the eye wins, measured to the entity's position (the host's for a
            // boss part), not to the hit point.
            double d = e.distanceToSqr(eye);
            if (d < best2) {
                best2 = d;
                best = (LivingEntity) e;
            }
        }
        return best;
    }

    static Vec3 aimPoint(ServerPlayer caster, double range) {
        // Uses a fixed 0.6-block leeway around entity boxes and returns the target's feet
        // position.
        LivingEntity target = lookTarget(caster, range, 0.6);
        if (target != null) {
            return target.position();
        }
        BlockHitResult block = blockHit(caster, range);
        Vec3 end = block.getType() == HitResult.Type.MISS
                ? caster.getEyePosition().add(caster.getLookAngle().scale(range)) : block.getLocation();
        // Drops a second ray from 0.2 above the end point straight down for up to range blocks, so
        // aiming at a wall or into the air lands on the ground beneath; with no ground below, the
        // midair end point is returned.
        BlockHitResult down = caster.level().clip(new ClipContext(end.add(0, 0.2, 0),
                end.add(0, -range, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return down.getType() == HitResult.Type.MISS ? end : down.getLocation();
    }

    static List<LivingEntity> around(ServerPlayer caster, Vec3 center, double radius, boolean hostileOnly) {
        List<LivingEntity> out = new ArrayList<>();
        // The broad box is padded by 2 extra blocks so large mobs whose box reaches the radius are
        // still fetched for the exact test below.
        for (LivingEntity e : caster.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius + 2),
                e -> hostileOnly ? hostile(caster, e) : harmableInArea(caster, e))) {
            // Measured to the nearest point of the bounding box, not the position, so a big mob
            // partly inside the radius counts.
            if (distanceToBox(e, center) <= radius) {
                out.add(e);
            }
        }
        // Nearest first by squared distance to the position, so callers can take the first few.
        out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(center)));
        return out;
    }

    static List<LivingEntity> cone(ServerPlayer caster, double range, double halfAngleDeg) {
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        // E.g. a 30° half-angle gives cos ≈ 0.866; an entity is inside when the angle between look
        // and the direction to its box center is at most that.
        double cos = Math.cos(Math.toRadians(halfAngleDeg));
        List<LivingEntity> out = new ArrayList<>();
        // Candidates come from around with hostileOnly false, so the cone uses the area-attack
        // filter and measures range to each bounding box.
        for (LivingEntity e : around(caster, eye, range, false)) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            // Entities whose center is within 1 block of the eye are always included, since their
            // direction is unreliable that close.
            if (to.lengthSqr() < 1 || to.normalize().dot(look) >= cos) {
                out.add(e);
            }
        }
        return out;
    }

    static double distanceToBox(Entity e, Vec3 p) {
        AABB box = e.getBoundingBox();
        // Per axis the gap is zero when the point lies between min and max, else the distance to
        // the nearer face; e.g. 3 past maxX and 4 above maxY with z inside gives 5, and a point
        // inside the box gives 0.
        double dx = Math.max(Math.max(box.minX - p.x, 0), p.x - box.maxX);
        double dy = Math.max(Math.max(box.minY - p.y, 0), p.y - box.maxY);
        double dz = Math.max(Math.max(box.minZ - p.z, 0), p.z - box.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The horizontal unit direction the entity faces. */
    static Vec3 horizontalLook(Entity e) {
        Vec3 look = e.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking nearly straight up or down leaves an almost zero flat vector, so the yaw alone
        // gives the direction.
        return flat.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, e.getYRot()) : flat.normalize();
    }

    static void push(LivingEntity e, Vec3 from, double strength, double up) {
        Vec3 away = new Vec3(e.getX() - from.x, 0, e.getZ() - from.z);
        // Horizontal only: an entity standing exactly at from gets just the vertical up component,
        // and strength sets the horizontal speed added.
        away = away.lengthSqr() < 1.0E-4 ? Vec3.ZERO : away.normalize().scale(strength);
        e.push(away.x, up, away.z);
        // Marks the velocity change for sending to clients; players also get syncVelocity, as
        // their movement is driven by their own client.
        e.needsSync = true;
        if (e instanceof Player) {
            e.syncVelocity = true;
        }
    }

    static void sound(ServerLevel level, Vec3 pos, SoundEvent sound, float volume, float pitch) {
        // A null player excludes no one, so every nearby client hears it, in the players sound
        // category.
        level.playSound(null, pos.x, pos.y, pos.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    static void sound(ServerLevel level, Vec3 pos, Holder<SoundEvent> sound, float volume, float pitch) {
        level.playSound(null, pos.x, pos.y, pos.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /** A cast cue: sent to everyone nearby. */
    static void cue(ServerLevel level, Vec3 pos, SoundEvent sound, float volume) {
        cue(level, pos, sound, volume, 1f);
    }

    static void cue(ServerLevel level, Vec3 pos, SoundEvent sound, float volume, float pitch) {
        // Pitch is randomized by ±5%: a base of 1 plays between 0.95 and 1.05.
        level.playSound(null, pos.x, pos.y, pos.z, sound, SoundSource.PLAYERS, volume,
                pitch * (0.95f + level.getRandom().nextFloat() * 0.1f));
    }

    /** A cast cue that fires after {@code ticks}. */
    static void cueLater(ServerLevel level, int ticks, Vec3 pos, SoundEvent sound, float volume) {
        cueLater(level, ticks, pos, sound, volume, 1f);
    }

    static void cueLater(ServerLevel level, int ticks, Vec3 pos, SoundEvent sound, float volume, float pitch) {
        // The callback gets the age and returns false while waiting; once age reaches ticks it
        // plays the cue and returns true.
        SkillEffects.every(ticks, age -> {
            if (age < ticks) {
                return false;
            }
            cue(level, pos, sound, volume, pitch);
            return true;
        });
    }

    /** A small +-8% pitch wiggle so repeated cues do not painfully repeat. */
    static float jitter(ServerPlayer player, float base) {
        // E.g. a base of 1.0 yields a pitch between 0.92 and 1.08, drawn from the player's random
        // source.
        return base * (0.92f + player.getRandom().nextFloat() * 0.16f);
    }

    static Vec3 rotateY(Vec3 v, double radians) {
        double c = Math.cos(radians);
        double s = Math.sin(radians);
        // Rotates around the vertical axis and keeps y; rotating (1, 0, 0) by π/2 gives (0, 0, 1).
        return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
    }

    /** Linear blend between two packed {@code 0xRRGGBB} colors. */
    static int lerpColor(int from, int to, float t) {
        // Clamping t makes values outside 0..1 return an endpoint color.
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) Mth.lerp(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        int blue = (int) Mth.lerp(t, from & 0xFF, to & 0xFF);
        // Each channel is blended separately and truncated; e.g. a red channel going from 0 to 200
        // at t = 0.25 gives 50.
        return (r << 16) | (g << 8) | blue;
    }
}
