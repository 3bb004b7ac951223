/*
 * Implements one evolved skill per static method. Each method takes the casting ServerPlayer,
 * starts visuals with the Vfx builder and sounds with SkillFx, and returns whether the cast went
 * ahead. Apart from bodyDouble, which passes on ShadowDoubles.summon's result, a move returns
 * false only after Skills.fail has reported why, such as no target, no room or too little health.
 * Delayed or repeated parts run in a lambda scheduled with SkillEffects.every; the lambda gets the
 * tick age and returns true to finish early or false to keep running, and hits inside it go
 * through SkillFx.hurt credited to the caster and the skill. Casts share no state beyond the
 * constants: each cast keeps its own captured locals, arrays and collections, such as hit sets,
 * the first-rake age or the list of corpses.
 */
package com.pelvanor.tempest.skill;

import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.combat.Hurts;
import com.pelvanor.tempest.species.BodySounds;
import com.pelvanor.tempest.vfx.Vfx;
import com.pelvanor.tempest.world.WorldScars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Evolved skill techniques: strikes, buffs, summons and finishers.
 */
final class EvolvedMoves {
    private EvolvedMoves() {
    }

    /**
     * Reports the shared no_target message and returns false, so a move can bail out with a single
     * return noTarget(player) statement.
     */
    private static boolean noTarget(ServerPlayer player) {
        Skills.fail(player, Component.translatable("skill.pelvanor_tempest.no_target"));
        return false;
    }

    /**
     * Serves both as the slash visual's life and as the scheduled length. The slash fires when age
     * reaches this value, so the hit lands as the wind-up visual ends.
     */
    private static final int MELT_CHANT = 3;

    /** Melt Slash: a holy slash that hits undead and hostile monsters harder. */
    static boolean meltSlash(ServerPlayer player) {
        ServerLevel level = player.level();
        Vfx.at(level, Vfx.Kind.MELT_SLASH, player.getEyePosition()).entity(player)
                .dir(Vec3.ZERO).color(Skill.MELT_SLASH.color).life(MELT_CHANT).send();
        SkillFx.cue(level, player.position(), ModSounds.HOLY_SMITE, 0.6f, 1.3f);
        // Ages below MELT_CHANT only wait. At MELT_CHANT the slash fires once and the callback
        // returns true to end. If the caster dies first, no slash is fired at all.
        SkillEffects.every(MELT_CHANT, age -> {
            if (!player.isAlive()) {
                return true;
            }
            if (age < MELT_CHANT) {
                return false;
            }
            // Aim is read at release rather than at cast, so the caster can still turn during the
            // chant and the slash follows the new look.
            Vec3 direction = player.getLookAngle();
            // The bolt starts 0.9 blocks ahead of the eyes and 0.35 blocks lower.
            Vec3 start = player.getEyePosition().add(direction.scale(0.9)).subtract(0.0, 0.35, 0.0);
            SkillEffects.bolt(player, start, direction.scale(6.0), 20.0, 1.4, true,
                    Vfx.Kind.MELT_SLASH, Skill.MELT_SLASH.color, (target, position) -> {
                // The bolt callback can be given a null target. Only an entity hit gets damage,
                // weakness and the hit visual.
                if (target == null) {
                    return;
                }
                // Undead or any Enemy take 16, everything else 12. For example, a cow struck by
                // the slash takes 12, while a zombie takes 16.
                boolean purified = SkillMoves.undead(target) || target instanceof Enemy;
                SkillFx.hurt(player, target, purified ? 16.0f : 12.0f, Skill.MELT_SLASH);
                // Weakness is applied for 100 ticks to every target hit, whether purified or not.
                SkillMoves.effect(target, MobEffects.WEAKNESS, 100, 1, player);
                Vfx.at(level, Vfx.Kind.MELT_HIT, SkillMoves.center(target)).entity(target)
                        .size(target.getBbHeight()).life(26).send();
                SkillFx.cue(level, SkillMoves.center(target), ModSounds.HOLY_SMITE, 1.0f);
            });
            SkillFx.cue(level, player.position(), ModSounds.MELT_SLASH, 1.5f);
            return true;
        });
        return true;
    }

    /** Universal Barrier: heavy resistance, fire protection and knockback immunity. */
    static boolean universalBarrier(ServerPlayer player) {
        ServerLevel level = player.level();
        // One 80-tick span is passed to every effect, modifier and visual, so all parts of the
        // barrier end together.
        int ticks = 80;
        SkillMoves.buff(player, MobEffects.RESISTANCE, ticks, 4);
        SkillMoves.buff(player, MobEffects.FIRE_RESISTANCE, ticks, 0);
        // Vanilla caps knockback resistance at 1.0, so adding 1.0 gives full knockback immunity.
        Buffs.add(player, Skill.UNIVERSAL_BARRIER, 0, Attributes.KNOCKBACK_RESISTANCE, 1.0,
                AttributeModifier.Operation.ADD_VALUE, ticks);
        // The visual builder goes to SkillMoves.lasting without send(), unlike the other visuals
        // here, leaving its dispatch to that call along with the skill.
        SkillMoves.lasting(player, Skill.UNIVERSAL_BARRIER,
                Vfx.at(level, Vfx.Kind.BARRIER, SkillMoves.center(player)).entity(player).size(1.5).life(ticks));
        SkillFx.cue(level, player.position(), ModSounds.BARRIER_UP, 1.5f);
        return true;
    }

    /** An eight-second storm of separate lightning strikes followed by the final dragon roar. */
    static boolean stormDragon(ServerPlayer player) {
        // Runs for 160 ticks, eight seconds at 20 ticks per second. Lightning strikes fall through
        // the middle of that span and one roar comes near the end, all around wherever the caster
        // stands on that tick.
        ServerLevel level = player.level();
        int ticks = 160;
        Vfx.at(level, Vfx.Kind.STORM_DRAGON, player.position()).entity(player).size(9.0).life(ticks).send();
        SkillFx.cue(level, player.position(), ModSounds.STORM_DRAGON, 5.0f);
        SkillEffects.every(ticks, age -> {
            // Ends the storm if the caster dies or changes dimension, since the captured level
            // would no longer be the caster's.
            if (!player.isAlive() || player.level() != level) {
                return true;
            }
            Vec3 center = player.position();
            // Strikes fall on ages 32, 40, up to 136: after 24, on every eighth tick, and before
            // 144. That gives fourteen chances, and a tick with nobody within 14 blocks is simply
            // skipped.
            if (age > 24 && age % 8 == 0 && age < ticks - 16) {
                List<LivingEntity> nearby = SkillFx.around(player, center, 14.0, false);
                if (!nearby.isEmpty()) {
                    // One random victim is picked per strike, so nearby targets share the fourteen
                    // bolts unpredictably.
                    LivingEntity target = nearby.get(player.getRandom().nextInt(nearby.size()));
                    Vec3 point = target.position();
                    Vfx.at(level, Vfx.Kind.STORM_LASH, SkillMoves.center(target)).entity(player)
                            .target(target).life(10).send();
                    SkillFx.cue(level, point, ModSounds.LIGHTNING_STRIKE, 2.5f);
                    WorldScars.carve(level, point, 1.6, WorldScars.Style.SCORCH, player, Skill.STORM_DRAGON);
                    // The splash is gathered around the struck point, so the chosen target and
                    // anyone within 2.5 blocks of it take 9 and are pushed out from that point.
                    for (LivingEntity victim : SkillFx.around(player, point, 2.5, false)) {
                        SkillFx.hurt(player, victim, 9.0f, Skill.STORM_DRAGON);
                        SkillFx.push(victim, point, 0.4, 0.35);
                    }
                }
            }
            // At age 148 the roar hits everything within 9 blocks of the caster for 8 and pushes
            // much harder than a single strike.
            if (age == ticks - 12) {
                SkillFx.cue(level, center, ModSounds.DRAGON_ROAR, 4.0f, 0.9f);
                SkillFx.cue(level, center, ModSounds.SHOCKWAVE, 2.5f);
                for (LivingEntity victim : SkillFx.around(player, center, 9.0, false)) {
                    SkillFx.hurt(player, victim, 8.0f, Skill.STORM_DRAGON);
                    SkillFx.push(victim, center, 1.6, 0.6);
                }
            }
            // This callback never ends itself, so the schedule runs its full length unless the
            // caster dies or leaves the level.
            return false;
        });
        return true;
    }

    /**
     * Flight time of each disc after release. The t value in windChakram runs from 1/30 to 1
     * across it.
     */
    private static final int CHAKRAM_TICKS = 30;
    /**
     * Reach of each disc. It is passed both to the visual as its size and to Vfx.chakramAt for the
     * hit path.
     */
    private static final double CHAKRAM_RANGE = 12.0;
    /** Tick at which the two discs are released. */
    private static final int CHAKRAM_RELEASE = 3;

    /// Meat Crusher - a delayed forward ground smash that slows and lifts those caught.
    static boolean meatCrusher(ServerPlayer player) {
        // The impact point is fixed 2.4 blocks ahead along the horizontal look at cast time. The
        // smash lands there even if the caster turns or moves.
        ServerLevel level = player.level();
        Vec3 forward = SkillFx.horizontalLook(player);
        Vec3 impact = player.position().add(forward.scale(2.4));
        Vfx.at(level, Vfx.Kind.CRUSH, impact).entity(player).dir(forward).size(3.2).life(34).send();
        SkillFx.cue(level, player.position(), ModSounds.BEAST_GROWL, 0.8f, 1.1f);
        // The swing sound plays 4 ticks in, ahead of the hit on age 7.
        SkillFx.cueLater(level, 4, player.position(), ModSounds.HEAVY_SWING, 1.3f);

        // Only age 7 does anything; other ages just keep the schedule going. A dead caster ends it
        // before the smash.
        SkillEffects.every(8, age -> {
            if (!player.isAlive()) {
                return true;
            }
            if (age == 7) {
                for (LivingEntity target : SkillFx.around(player, impact, 3.2, false)) {
                    SkillFx.hurt(player, target, 11.0f, Skill.MEAT_CRUSHER);
                    SkillMoves.effect(target, MobEffects.SLOWNESS, 60, 2, player);
                    // Caught foes are given an upward 0.45 velocity with no horizontal part, so
                    // they pop up in place rather than flying away.
                    SkillMoves.velocity(target, new Vec3(0.0, 0.45, 0.0));
                }
                SkillFx.cue(level, impact, ModSounds.QUAKE_SLAM, 3.0f);
            }
            return false;
        });
        return true;
    }

    /// Dragon Body - a larger, stronger and tougher body for twenty seconds.
    static boolean dragonBody(ServerPlayer player) {
        ServerLevel level = player.level();
        // The five modifiers, the water breathing and the visual share one 400-tick span, twenty
        // seconds. Each modifier call gives its own index, 0 to 4.
        int ticks = 400;
        // SCALE uses ADD_MULTIPLIED_TOTAL, so 0.25 enlarges the final scale by 25%. Speed further
        // down uses ADD_MULTIPLIED_BASE, adding 10% of the base speed only.
        Buffs.add(player, Skill.DRAGON_BODY, 0, Attributes.SCALE, 0.25,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, ticks);
        Buffs.add(player, Skill.DRAGON_BODY, 1, Attributes.ATTACK_DAMAGE, 5.0,
                AttributeModifier.Operation.ADD_VALUE, ticks);
        Buffs.add(player, Skill.DRAGON_BODY, 2, Attributes.ARMOR, 6.0,
                AttributeModifier.Operation.ADD_VALUE, ticks);
        Buffs.add(player, Skill.DRAGON_BODY, 3, Attributes.MAX_HEALTH, 12.0,
                AttributeModifier.Operation.ADD_VALUE, ticks);
        Buffs.add(player, Skill.DRAGON_BODY, 4, Attributes.MOVEMENT_SPEED, 0.10,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE, ticks);
        // Heals by the same 12 points that MAX_HEALTH gains.
        player.heal(12.0f);
        SkillMoves.buff(player, MobEffects.WATER_BREATHING, ticks, 0);

        SkillMoves.lasting(player, Skill.DRAGON_BODY,
                Vfx.at(level, Vfx.Kind.DRAGON_BODY, player.position()).entity(player)
                        .dir(SkillFx.horizontalLook(player)).life(ticks));
        SkillFx.cue(level, player.position(), ModSounds.AURA_SURGE, 1.2f, 0.9f);
        SkillFx.cue(level, player.position(), ModSounds.WATER_VORTEX, 0.8f, 0.8f);
        // The roar follows 24 ticks after the surge and vortex sounds.
        SkillFx.cueLater(level, 24, player.position(), ModSounds.DRAGON_ROAR, 2.5f);
        return true;
    }

    /// Draconic Blast - a short dash followed by a blast in front of the caster.
    static boolean draconicBlast(ServerPlayer player) {
        ServerLevel level = player.level();
        // Launches the caster at 1.1 along the horizontal look with a slight 0.12 lift. The blast
        // then lands on age 5.
        SkillMoves.velocity(player, SkillFx.horizontalLook(player).scale(1.1).add(0.0, 0.12, 0.0));
        Vfx.at(level, Vfx.Kind.DRACONIC_BLAST, player.getEyePosition()).entity(player)
                .dir(player.getLookAngle()).size(3.5).life(31).send();
        SkillFx.cue(level, player.position(), ModSounds.FLAME_CAST, 0.8f, 1.2f);

        SkillEffects.every(6, age -> {
            if (!player.isAlive()) {
                return true;
            }
            if (age == 5) {
                // The blast point is taken from where the caster is after the dash, 2.2 blocks
                // along the current look from the eyes.
                Vec3 blast = player.getEyePosition().add(player.getLookAngle().scale(2.2));
                for (LivingEntity target : SkillFx.around(player, blast, 3.5, false)) {
                    SkillFx.hurt(player, target, 12.0f, Skill.DRACONIC_BLAST);
                    // Targets are pushed away from the caster's position, not from the blast
                    // point, so they fly outward along the dash.
                    SkillFx.push(target, player.position(), 1.4, 0.45);
                }
                SkillFx.cue(level, blast, ModSounds.HEAVY_PUNCH, 2.0f);
                SkillFx.cue(level, blast, ModSounds.DRAGON_ROAR, 1.2f, 1.3f);
            }
            return false;
        });
        return true;
    }

    /**
     * Hands off entirely to ShadowDoubles.summon and returns its result unchanged.
     */
    static boolean bodyDouble(ServerPlayer player) {
        return ShadowDoubles.summon(player);
    }

    /** Ticks spent sunk in the shadow before rising. */
    private static final int SHADOW_UNDER = 6;

    /**
     * Shadow Motion - the caster sinks into a shadow and rises further along the line of sight, or
     * beside the targeted foe, biting it when close.
     */
    static boolean shadowMotion(ServerPlayer player) {
        ServerLevel level = player.level();
        // The rise point is chosen at cast. The first choice is beside a looked-at foe within 20
        // blocks, on a side with room; failing that, it is the furthest clear spot along the line
        // of sight.
        LivingEntity preferred = SkillFx.lookTarget(player, 20.0, 0.8);
        // shadowSide gets no preferred side here, so it tries the foe's far side first, then its
        // two flanks, then its near side.
        Vec3 preferredSide = preferred == null ? null : shadowSide(player, preferred, null);
        Vec3 start = preferredSide == null ? null : besideFoe(player, preferred, preferredSide);
        if (start == null) {
            Vec3 eye = player.getEyePosition();
            Vec3 look = player.getLookAngle();
            BlockHitResult hit = SkillFx.blockHit(player, 20.0);
            // The search starts 0.8 blocks short of the first block hit, or at the full 20 on a
            // miss. It steps back 0.5 at a time down to 2, so a wall at 10.3 blocks gives tries at
            // 9.5, 9.0 and so on.
            double after = hit.getType() == HitResult.Type.MISS
                    ? 20.0 : hit.getLocation().distanceTo(eye) - 0.8;
            for (double distance = after; distance >= 2.0; distance -= 0.5) {
                // The eye-line point is turned into a feet position by dropping the eye height,
                // and the player's whole box is then tested when moved there.
                Vec3 feet = eye.add(look.scale(distance)).subtract(0.0, player.getEyeHeight(), 0.0);
                if (level.noCollision(player, player.getBoundingBox().move(feet.subtract(player.position())))) {
                    start = feet;
                    break;
                }
            }
        }
        // With no foe side and no clear spot on the line, the cast fails with no_room before any
        // visual or slowdown happens.
        if (start == null) {
            Skills.fail(player, Component.translatable("skill.pelvanor_tempest.no_room"));
            return false;
        }

        Vec3 origin = player.position();
        Vec3 destination = start;
        // A foe is tracked only when a side with room was found at cast. A looked-at foe with no
        // room around it is ignored, and the line-of-sight spot is used instead.
        LivingEntity trackedTarget = preferredSide == null ? null : preferred;
        int travel = 7;
        // The shadow pool is at least 1.4 wide: a 0.6-wide player gets 1.4, while a 1.5-wide body
        // gets 2.4.
        double poolRadius = Math.max(1.4, player.getBbWidth() * 1.6);
        Vfx.at(level, Vfx.Kind.SHADOW_STEP, origin).entity(player).size(poolRadius).life(14).send();
        Vfx.at(level, Vfx.Kind.SHADOW_STEP, destination).entity(player).target(trackedTarget)
                .size(poolRadius).param(7.0).life(travel + 15).send();
        // ADD_MULTIPLIED_TOTAL of -0.9 multiplies movement speed by 0.1 for the 7 travel ticks, so
        // the caster barely moves while sunk.
        Buffs.add(player, Skill.SHADOW_MOTION, 0, Attributes.MOVEMENT_SPEED, -0.9,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, travel);
        SkillFx.cue(level, origin, ModSounds.SHADOW_SINK, 1.0f);

        // Ages up to SHADOW_UNDER only wait. The first later age picks a point, rises and returns
        // true, so the rise happens once.
        SkillEffects.every(travel, age -> {
            if (!player.isAlive() || player.level() != level) {
                return true;
            }
            if (age <= SHADOW_UNDER) {
                return false;
            }
            // The original side is checked again against the foe's current position, since the foe
            // may have moved during the six sunk ticks.
            Vec3 point = trackedTarget != null && trackedTarget.isAlive()
                    ? besideFoe(player, trackedTarget, preferredSide) : null;
            // If that side is now blocked, the search runs again, starting from that side and then
            // in the same order shadowSide uses at cast.
            if (point == null && trackedTarget != null && trackedTarget.isAlive()) {
                Vec3 side = shadowSide(player, trackedTarget, preferredSide);
                if (side != null) {
                    point = besideFoe(player, trackedTarget, side);
                }
            }
            // Falls back to the cast-time spot only if the caster's box still fits there.
            if (point == null && level.noCollision(player, player.getBoundingBox()
                    .move(destination.subtract(player.position())))) {
                point = destination;
            }
            // When nothing fits, the callback ends without teleporting, leaving the caster where
            // they sank. The cast has already returned true by then.
            if (point == null) {
                return true;
            }

            // A bite needs a live foe within 4 blocks (16 squared) of the rise point. A besideFoe
            // point lies half the foe's width plus 0.9 out, so a 0.6-wide foe is 1.2 away and gets
            // bitten.
            boolean bite = trackedTarget != null && trackedTarget.isAlive()
                    && trackedTarget.distanceToSqr(point) < 16.0;
            // Faces the foe using Minecraft's yaw, atan2(-dx, dz) in degrees. A foe due south,
            // with dx 0 and dz positive, gives 0.
            float yaw = bite ? (float) Math.toDegrees(Math.atan2(
                    -(trackedTarget.getX() - point.x), trackedTarget.getZ() - point.z))
                    : player.getYRot();
            // The empty relative set makes every coordinate and angle absolute.
            player.teleportTo(level, point.x, point.y, point.z, Set.of(), yaw, player.getXRot(), false);
            // Clears fall distance so a rise point above the sinking point does not turn into fall
            // damage.
            player.resetFallDistance();

            if (bite) {
                SkillFx.hurt(player, trackedTarget, 6.0f, Skill.SHADOW_MOTION);
                SkillMoves.effect(trackedTarget, MobEffects.SLOWNESS, 40, 1, player);
                Vfx.at(level, Vfx.Kind.SHADOW_STEP, SkillMoves.center(trackedTarget))
                        .entity(trackedTarget).param(-1.0).life(12).send();
                SkillFx.cue(level, SkillMoves.center(trackedTarget), ModSounds.FANG_SNAP, 1.2f);
            }
            SkillFx.cue(level, point, ModSounds.SHADOW_RISE, 1.2f);
            return true;
        });
        return true;
    }

    /**
     * Returns the first horizontal unit direction around target where besideFoe finds room, or
     * null when none fits. It tries preferred first when given, then the far side from the player,
     * the two perpendicular sides, and finally the near side.
     */
    private static Vec3 shadowSide(ServerPlayer player, LivingEntity target, Vec3 preferred) {
        Vec3 fallback = new Vec3(target.getX() - player.getX(), 0.0, target.getZ() - player.getZ());
        // When player and target stand on the same spot the offset has no direction, so the
        // player's horizontal look is used instead.
        fallback = fallback.lengthSqr() < 1.0E-4 ? SkillFx.horizontalLook(player) : fallback.normalize();
        for (Vec3 side : new Vec3[]{preferred, fallback, SkillFx.rotateY(fallback, Math.PI / 2.0),
                SkillFx.rotateY(fallback, -Math.PI / 2.0), fallback.scale(-1.0)}) {
            if (side != null && besideFoe(player, target, side) != null) {
                return side;
            }
        }
        return null;
    }

    /**
     * Places a point half the foe's width plus 0.9 blocks out along side. The point is accepted
     * only if two checks pass: a block-collider ray from the foe's centre to the point, raised by
     * half the player's height, hits nothing, and the player's box fits there. Otherwise it
     * returns null.
     */
    private static Vec3 besideFoe(ServerPlayer player, LivingEntity target, Vec3 side) {
        ServerLevel level = player.level();
        Vec3 point = target.position().add(side.scale(target.getBbWidth() / 2.0f + 0.9));
        boolean clear = level.clip(new ClipContext(SkillMoves.center(target),
                point.add(0.0, player.getBbHeight() / 2.0f, 0.0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
        return clear && level.noCollision(player, player.getBoundingBox().move(point.subtract(player.position())))
                ? point : null;
    }

    /**
     * Thunder Heaven and Earth: an upward thunder cut that lifts the target, then a downward strike
     * that slams everything nearby.
     */
    static boolean thunderHeavenEarth(ServerPlayer player) {
        ServerLevel level = player.level();
        // The target is the looked-at foe within 8 blocks. Without one, the move lands on a point
        // 4 blocks ahead and strikes whatever stands near it.
        LivingEntity target = SkillFx.lookTarget(player, 8.0, 0.9);
        Vec3 point = target != null ? target.position()
                : player.position().add(SkillFx.horizontalLook(player).scale(4.0));

        Vfx.at(level, Vfx.Kind.HEAVEN_THUNDER, point).entity(player).target(target).size(2.6).life(24).send();
        SkillEffects.every(6, age -> {
            if (!player.isAlive()) {
                return true;
            }
            // Age 1 is the upward cut. It hits only the target if there is one, otherwise anyone
            // within 1.6 blocks of the point; horizontal motion is cut to 30% and vertical motion
            // set to 0.5.
            if (age == 1) {
                for (LivingEntity struck : target != null ? List.of(target)
                        : SkillFx.around(player, point, 1.6, false)) {
                    if (!struck.isAlive()) {
                        continue;
                    }
                    Hurts.letThrough(struck);
                    SkillFx.hurt(player, struck, 9.0f, Skill.THUNDER_HEAVEN_EARTH);
                    SkillMoves.velocity(struck, new Vec3(struck.getDeltaMovement().x * 0.3, 0.5,
                            struck.getDeltaMovement().z * 0.3));
                }
                SkillFx.sound(level, point, PelvanorTempest.SOUND_IAI, 1.4f, 0.9f);
            }
            // Age 5 is the downward strike, centred on where the lifted target now is, or on the
            // point if the target died or there was none. The target takes 9, others within 2.6
            // take 6, and all are driven down at -0.8.
            if (age == 5) {
                Vec3 impact = target != null && target.isAlive() ? target.position() : point;
                for (LivingEntity struck : SkillFx.around(player, impact, 2.6, false)) {
                    Hurts.letThrough(struck);
                    SkillFx.hurt(player, struck, struck == target ? 9.0f : 6.0f, Skill.THUNDER_HEAVEN_EARTH);
                    SkillMoves.velocity(struck, new Vec3(struck.getDeltaMovement().x * 0.3, -0.8,
                            struck.getDeltaMovement().z * 0.3));
                }
                SkillFx.sound(level, impact, PelvanorTempest.SOUND_SLASH, 1.4f, 0.7f);
                SkillFx.cue(level, impact, ModSounds.LIGHTNING_STRIKE, 2.5f, 1.1f);
                SkillFx.cue(level, impact, ModSounds.QUAKE_SLAM, 2.0f);
            }
            return false;
        });
        return true;
    }

    /**
     * Wind Chakram: two discs fly out on opposite arcs up to twelve blocks and return to the caster,
     * each cutting a target at most once on the way out and once on the way back.
     */
    static boolean windChakram(ServerPlayer player) {
        // Both discs follow a timed path. They are released at age 3, then for 30 ticks each is
        // placed by Vfx.chakramAt from the launch point, the caster's current position as home,
        // the launch direction, a side sign and t.
        ServerLevel level = player.level();
        // Index 0 holds the release position and index 1 the look direction. They are filled at
        // release, because the lambda can write into a captured array but cannot reassign a local.
        Vec3[] launch = new Vec3[2];
        // There are four hit sets: index*2 is a disc's outbound set and index*2+1 its return set.
        // For example, disc 1 on the way back uses set 3.
        @SuppressWarnings("unchecked")
        Set<LivingEntity>[] struck = new Set[]{new HashSet<LivingEntity>(), new HashSet<LivingEntity>(),
                new HashSet<LivingEntity>(), new HashSet<LivingEntity>()};

        // 33 ticks in all: three of wind-up plus the flight.
        int duration = CHAKRAM_RELEASE + CHAKRAM_TICKS;
        SkillEffects.every(duration, age -> {
            if (!player.isAlive()) {
                return true;
            }
            if (age < CHAKRAM_RELEASE) {
                return false;
            }
            if (age == CHAKRAM_RELEASE) {
                // Captured once at release, so later turns of the caster do not change the discs'
                // launch point or direction.
                launch[0] = player.getEyePosition().subtract(0.0, 0.4, 0.0);
                launch[1] = player.getLookAngle();
                // Sides -1 and 1 give the two mirrored arcs. The hit loop uses the same signs,
                // with index 0 as -1 and index 1 as 1.
                for (int side : new int[]{-1, 1}) {
                    Vfx.at(level, Vfx.Kind.CHAKRAM, launch[0]).dir(launch[1]).entity(player)
                            .param(side).size(CHAKRAM_RANGE).life(CHAKRAM_TICKS).send();
                }
                SkillFx.cue(level, player.position(), ModSounds.WIND_GUST, 1.2f, 1.2f);
                SkillFx.cue(level, player.position(), ModSounds.WIND_BLADE, 1.2f);
                return false;
            }

            // Age 4 gives t = 1/30 and age 33 gives t = 1.
            double t = (age - CHAKRAM_RELEASE) / (double) CHAKRAM_TICKS;
            // Home follows the caster each tick, so the returning discs come back to wherever the
            // caster now is.
            Vec3 home = player.getEyePosition().subtract(0.0, 0.4, 0.0);
            for (int index = 0; index < 2; index++) {
                int sign = index * 2 - 1;
                Vec3 disc = Vfx.chakramAt(launch[0], home, launch[1], sign, t, CHAKRAM_RANGE);
                // t below 0.5 is the outward half. Age 17 gives t = 14/30 and still uses the
                // outbound set; age 18 gives exactly 0.5 and switches to the return set.
                Set<LivingEntity> importantHits = struck[index * 2 + (t < 0.5 ? 0 : 1)];
                for (LivingEntity target : SkillFx.around(player, disc, 1.2, false)) {
                    // Set.add returns false for a foe already in this half's set, so each disc
                    // cuts a foe at most twice. Both discs can still cut the same foe.
                    if (importantHits.add(target)) {
                        Hurts.letThrough(target);
                        SkillFx.hurt(player, target, 6.0f, Skill.WIND_CHAKRAM);
                        SkillFx.cue(level, disc, ModSounds.WIND_BLADE, 0.7f, 1.1f);
                    }
                }
            }
            return false;
        });
        return true;
    }

    /**
     * The punch fires on this age, which equals the literal 2 passed to every below.
     */
    private static final int LION_RELEASE = 2;

    /**
     * Roaring Lion Punch: after a short wind-up, a seven-block lion bolt strikes forward and knocks
     * back what it hits.
     */
    static boolean roaringLionPunch(ServerPlayer player) {
        ServerLevel level = player.level();
        SkillEffects.every(2, age -> {
            if (!player.isAlive()) {
                return true;
            }
            // Before LION_RELEASE the callback waits. At release the bolt fires once and the
            // callback ends; a dead caster ends it with no punch.
            if (age < LION_RELEASE) {
                return false;
            }
            // The look is read at release, and the bolt starts one block ahead of the eyes and 0.3
            // lower.
            Vec3 look = player.getLookAngle();
            Vec3 fist = player.getEyePosition().add(look.scale(1.0)).subtract(0.0, 0.3, 0.0);
            SkillEffects.bolt(player, fist, look, 7.0, 1.6, true,
                    Vfx.Kind.LION_PUNCH, Skill.ROARING_LION_PUNCH.color, (target, point) -> {
                if (target == null) {
                    return;
                }
                SkillFx.hurt(player, target, 12.0f, Skill.ROARING_LION_PUNCH);
                // Targets are knocked back from the caster's position, so they fly straight away
                // from the puncher.
                SkillFx.push(target, player.position(), 1.5, 0.5);
                Vfx.at(level, Vfx.Kind.LION_HIT, SkillMoves.center(target)).entity(target)
                        .dir(look).size(target.getBbHeight()).life(16).send();
                SkillFx.cue(level, SkillMoves.center(target), ModSounds.HEAVY_PUNCH, 1.2f, 1.1f);
            });
            SkillFx.cue(level, player.position(), ModSounds.HEAVY_PUNCH, 1.8f);
            SkillFx.cue(level, player.position(), ModSounds.BEAST_GROWL, 1.5f, 0.9f);
            return true;
        });
        return true;
    }

    /** Garuda Claw: dives at the targeted foe and rakes it twice. */
    static boolean garudaClaw(ServerPlayer player) {
        ServerLevel level = player.level();
        // Requires a looked-at foe within 16 blocks; otherwise the cast fails with no_target.
        LivingEntity target = SkillFx.lookTarget(player, 16.0, 0.8);
        if (target == null) {
            return noTarget(player);
        }
        Vec3 descent = SkillMoves.center(target).subtract(SkillMoves.center(player));
        // Dive speed grows with distance and is capped. From 5 blocks it is 0.6 + 0.7 = 1.3; from
        // about 9.3 blocks on it stays at 1.9.
        Vec3 dive = descent.normalize().scale(Math.min(1.9, 0.6 + descent.length() * 0.14));
        SkillMoves.velocity(player, dive);
        // Fall distance is reset at launch, so the height lost before the dive does not add to
        // fall damage.
        player.resetFallDistance();
        Vfx.at(level, Vfx.Kind.GARUDA_DIVE, player.position()).entity(player).life(14).send();
        SkillFx.cue(level, player.position(), ModSounds.WING_FLAP, 1.2f);
        SkillFx.cue(level, player.position(), ModSounds.WIND_GUST, 1.0f, 1.1f);

        // strike[0] holds the age of the first rake, and is -1 until then. It is a one-element
        // array because the lambda cannot reassign a local.
        int[] strike = {-1};
        SkillEffects.every(20, age -> {
            // The move ends if either fighter dies, even between the two rakes.
            if (!target.isAlive() || !player.isAlive()) {
                return true;
            }
            if (strike[0] < 0) {
                // The dive has until age 16 to come within 2.4 blocks plus half the foe's width,
                // with line of sight. Missing that window ends the move with no rake at all.
                if (age > 16) {
                    return true;
                }
                if (player.distanceTo(target) < 2.4 + target.getBbWidth() / 2.0
                        && player.hasLineOfSight(target)) {
                    strike[0] = age;
                    garudaRake(player, target);
                    SkillMoves.effect(target, MobEffects.SLOWNESS, 40, 1, player);
                    Vfx.at(level, Vfx.Kind.GARUDA_DIVE, SkillMoves.center(target)).entity(target)
                            .param(1.0).size(1.6).life(16).send();
                    // Bounce up off the target after the first rake.
                    SkillMoves.velocity(player, player.getDeltaMovement().scale(0.2).add(0.0, 0.35, 0.0));
                }
                return false;
            }
            // The second rake comes at least 3 ticks after the first. A first rake at age 16, the
            // latest possible, puts the second at 19, still inside the 20-tick schedule.
            if (age < strike[0] + 3) {
                return false;
            }
            garudaRake(player, target);
            return true;
        });
        return true;
    }

    /** One claw stroke. */
    private static void garudaRake(ServerPlayer player, LivingEntity target) {
        Hurts.letThrough(target);
        // Each stroke deals 6, so a full Garuda Claw deals 12 over its two rakes.
        SkillFx.hurt(player, target, 6.0f, Skill.GARUDA_CLAW);
        SkillFx.cue(player.level(), target.position(), ModSounds.CLAW_RAKE, 1.3f);
    }

    private static final int RAY_RELEASE = 3;

    /** Blood Ray: spends some of the caster's own health to fire a piercing ray of up to 24 blocks. */
    static boolean bloodRay(ServerPlayer player) {
        ServerLevel level = player.level();
        // Refuses at 4 health or less. The health cost itself is taken later, at release.
        if (player.getHealth() <= 4.0F) {
            Skills.fail(player, Component.translatableWithFallback(
                    "skill.pelvanor_tempest.no_blood", "Not enough blood to spare"));
            return false;
        }
        Vec3 direction = player.getLookAngle();
        Vec3 start = player.getEyePosition().add(direction.scale(0.8)).subtract(0.0, 0.2, 0.0);
        // Clips up to 24 blocks against block colliders only, so the ray ends at the first block
        // hit.
        BlockHitResult hit = level.clip(new ClipContext(start, start.add(direction.scale(24.0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 end = hit.getType() == HitResult.Type.MISS ? start.add(direction.scale(24.0)) : hit.getLocation();
        // The visual length is the ray's real length, so a wall 10 blocks away gives a 10-block
        // ray.
        Vfx.at(level, Vfx.Kind.BLOOD_RAY, start).dir(direction).entity(player)
                .size(end.distanceTo(start)).life(16).send();
        SkillFx.cue(level, player.position(), ModSounds.LIFE_DRAIN, 0.8f, 1.9f);

        SkillEffects.every(3, age -> {
            if (!player.isAlive()) {
                return true;
            }
            if (age < RAY_RELEASE) {
                return false;
            }
            // The 3-point cost comes out of absorption first and then health, and health never
            // drops below 1. With 2 absorption and 10 health the caster ends at 0 and 9; with 0
            // absorption and 3 health, at 1.
            float deduction = 3.0f;
            float absorb = player.getAbsorptionAmount();
            float usedAbsorb = Math.min(absorb, deduction);
            player.setAbsorptionAmount(absorb - usedAbsorb);
            player.setHealth(Math.max(1.0f, player.getHealth() - (deduction - usedAbsorb)));
            // Plays the body's own hurt voice when BodySounds has one, otherwise the vanilla
            // player hurt sound.
            SoundEvent voice = BodySounds.hurt(player, BodySounds.of(player));
            SkillFx.sound(level, player.position(), voice != null ? voice : SoundEvents.PLAYER_HURT, 0.5f, 1.0f);
            // start and end come from the cast, so the ray keeps its cast aim. Candidates come
            // from the ray's box grown by 1.5, and each is hit only if its centre lies within 0.8
            // plus half its width of the segment. Every foe on the line is pierced.
            for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(start, end).inflate(1.5),
                    candidate -> SkillFx.harmableInArea(player, candidate))) {
                if (SkillMoves.segmentDistance(SkillMoves.center(victim), start, end)
                        <= 0.8 + victim.getBbWidth() / 2.0) {
                    SkillFx.hurt(player, victim, 10.0f, Skill.BLOOD_RAY);
                }
            }
            SkillFx.cue(level, player.position(), ModSounds.BLOOD_RAY, 2.0f);
            SkillFx.cue(level, end, ModSounds.WATER_SPLASH, 0.8f, 0.6f);
            return true;
        });
        return true;
    }

    /** Rosa Espada: two sweeping cuts around the caster that wither everything nearby. */
    static boolean rosaEspada(ServerPlayer player) {
        ServerLevel level = player.level();
        // Over 16 ticks: a swing sound at age 3, cuts at 5 and 14, and a vines sound at 9. Each
        // cut is centred on the caster's current position.
        int cast = 16;
        Vfx.at(level, Vfx.Kind.ROSA_ESPADA, player.position()).entity(player)
                .dir(SkillFx.horizontalLook(player)).size(5.5).life(40).send();
        SkillEffects.every(cast, age -> {
            if (!player.isAlive()) {
                return true;
            }
            if (age == 3) {
                SkillFx.cue(level, player.position(), ModSounds.HEAVY_SWING, 1.3f, 1.1f);
            }
            // Each cut hits everyone within 5.5 for 9 and applies wither for 80 ticks, so a foe in
            // range of both cuts takes 18.
            if (age == 5 || age == 14) {
                for (LivingEntity victim : SkillFx.around(player, player.position(), 5.5, false)) {
                    Hurts.letThrough(victim);
                    SkillFx.hurt(player, victim, 9.0f, Skill.ROSA_ESPADA);
                    SkillMoves.effect(victim, MobEffects.WITHER, 80, 1, player);
                }
                // The second cut's whistle is pitched higher, 1.2 against 0.9.
                SkillFx.cue(level, player.position(), ModSounds.WIND_BLADE, 1.3f, age == 5 ? 0.9f : 1.2f);
            }
            if (age == 9) {
                SkillFx.cue(level, player.position(), ModSounds.VINES, 1.5f);
                SkillFx.cue(level, player.position(), ModSounds.HEAVY_SWING, 1.2f, 0.9f);
            }
            return false;
        });
        return true;
    }

    /** Curse Bind: roots the targeted foe and shortly after curses it with weakness and wither. */
    static boolean curseBind(ServerPlayer player) {
        ServerLevel level = player.level();
        // Needs a looked-at foe within 18 blocks.
        LivingEntity target = SkillFx.lookTarget(player, 18.0, 0.8);
        if (target == null) {
            return noTarget(player);
        }
        // The slowness, given level argument 6, lasts the full 80 ticks. The curse after the
        // 8-tick withdrawal lasts 72, so all of them end on the same tick.
        int duration = 80;
        int withdrawal = 8;
        SkillMoves.effect(target, MobEffects.SLOWNESS, duration, 6, player);
        Vfx.at(level, Vfx.Kind.CURSE_BIND, target.position()).entity(target).target(player)
                .size(target.getBbWidth()).life(duration).send();
        SkillFx.cue(level, target.position(), ModSounds.GRAVE_RISE, 1.5f);

        // Ends early only if the target dies. A dead caster skips the 4 damage, yet the weakness
        // and wither still land.
        SkillEffects.every(withdrawal, age -> {
            if (!target.isAlive()) {
                return true;
            }
            if (age == withdrawal) {
                if (player.isAlive()) {
                    SkillFx.hurt(player, target, 4.0f, Skill.CURSE_BIND);
                }
                SkillMoves.effect(target, MobEffects.WEAKNESS, duration - withdrawal, 1, player);
                SkillMoves.effect(target, MobEffects.WITHER, duration - withdrawal, 0, player);
                SkillFx.cue(level, target.position(), ModSounds.CURSE, 1.5f);
            }
            return false;
        });
        return true;
    }

    /** Invisible Blade: an unseen cut on the targeted foe whose harm lands a few ticks later. */
    static boolean invisibleBlade(ServerPlayer player) {
        ServerLevel level = player.level();
        // Needs a looked-at foe within 26 blocks. The 14 damage lands on age 3, and either fighter
        // dying first cancels it.
        LivingEntity target = SkillFx.lookTarget(player, 26.0, 0.8);
        if (target == null) {
            return noTarget(player);
        }
        Vfx.at(level, Vfx.Kind.INVISIBLE_CUT, SkillMoves.center(target)).entity(target).target(player)
                .dir(SkillMoves.center(target).subtract(player.getEyePosition())).size(target.getBbHeight()).life(20).send();
        SkillFx.cue(level, player.position(), ModSounds.WIND_BLADE, 0.5f, 1.4f);
        SkillEffects.every(3, age -> {
            if (!target.isAlive() || !player.isAlive()) {
                return true;
            }
            if (age == 3) {
                SkillFx.hurt(player, target, 14.0f, Skill.INVISIBLE_BLADE);
                SkillFx.cue(level, target.position(), ModSounds.UNSEEN_CUT, 1.5f);
            }
            return false;
        });
        return true;
    }

    /** Labyrinth Prison: up to five non-boss foes near the aimed point are held in place for five seconds. */
    static boolean labyrinthPrison(ServerPlayer player) {
        ServerLevel level = player.level();
        // Gathers foes within 4.5 blocks of the aimed point, up to 22 blocks away, and drops
        // bosses. It keeps the first five in the order around returns them.
        Vec3 aim = SkillFx.aimPoint(player, 22.0);
        List<LivingEntity> caught = new ArrayList<>(SkillFx.around(player, aim, 4.5, false));
        caught.removeIf(SkillMoves::boss);
        if (caught.isEmpty()) {
            return noTarget(player);
        }
        if (caught.size() > 5) {
            // Only the first five are caged; the rest stay free.
            caught = caught.subList(0, 5);
        }
        int ticks = 100;
        for (LivingEntity minion : caught) {
            Vec3 hold = minion.position();
            // The cage size is the larger of the foe's width and 60% of its height.
            Vfx.at(level, Vfx.Kind.LABYRINTH_CAGE, hold).entity(minion).target(player)
                    .size(Math.max(minion.getBbWidth(), minion.getBbHeight() * 0.6)).life(ticks).send();
            if (minion instanceof Mob mob) {
                // A caged mob's target is cleared only here, once at cast.
                mob.setTarget(null);
            }
            // Each caged foe has its own 100-tick schedule, which keeps running even if the caster
            // dies. Every tick it zeroes the foe's motion and snaps it back to hold once it drifts
            // more than 0.1 blocks (0.01 squared).
            SkillEffects.every(ticks, age -> {
                if (!minion.isAlive()) {
                    return true;
                }
                minion.setDeltaMovement(Vec3.ZERO);
                if (minion.position().distanceToSqr(hold) > 0.01) {
                    minion.teleportTo(hold.x, hold.y, hold.z);
                }
                return false;
            });
        }
        SkillFx.cue(level, aim, ModSounds.LABYRINTH_WALLS, 2.0f);
        return true;
    }

    /** Mental Crush: shortly after the cast the targeted foe is hurt, dazed, slowed and frightened. */
    static boolean mentalCrush(ServerPlayer player) {
        ServerLevel level = player.level();
        // Needs a looked-at foe within 18 blocks. On age 9 the foe takes 7, 120 ticks of nausea
        // and 60 of slowness, and a mob is also given to SkillMoves.fear with the caster's
        // position and 30. Either fighter dying first cancels all of it.
        LivingEntity target = SkillFx.lookTarget(player, 18.0, 0.8);
        if (target == null) {
            return noTarget(player);
        }
        Vfx.at(level, Vfx.Kind.MIND_CRUSH, target.getEyePosition()).entity(target).target(player)
                .dir(target.getEyePosition().subtract(player.getEyePosition())).size(target.getBbWidth() + 0.6).life(22).send();
        SkillFx.cue(level, target.position(), ModSounds.CURSE, 1.2f, 1.2f);
        SkillFx.cue(level, target.position(), ModSounds.HEARTBEAT, 1.0f, 1.4f);
        SkillEffects.every(9, age -> {
            if (!target.isAlive() || !player.isAlive()) {
                return true;
            }
            if (age == 9) {
                SkillFx.hurt(player, target, 7.0f, Skill.MENTAL_CRUSH);
                SkillMoves.effect(target, MobEffects.NAUSEA, 120, 0, player);
                SkillMoves.effect(target, MobEffects.SLOWNESS, 60, 1, player);
                if (target instanceof Mob mob) {
                    SkillMoves.fear(mob, player.position(), 30);
                }
                SkillFx.cue(level, target.position(), ModSounds.MIND_CRACK, 1.5f);
            }
            return false;
        });
        return true;
    }

    /**
     * Same value as the 14-tick preparation used in deathStreak.
     */
    static final int STREAK_STRIKE = 14;
    static final int DEATH_ROT = 11;

    /**
     * Death Streak: after a charge, strikes everything within sixteen blocks, executing weakened
     * non-boss foes and removing their bodies shortly after.
     */
    static boolean deathStreak(ServerPlayer player) {
        ServerLevel level = player.level();
        // The strike centre is fixed at the caster's cast position. The 29-tick schedule strikes
        // on age 14, then handles corpses until age 27.
        int preparation = 14;
        Vec3 center = player.position();
        Vfx.at(level, Vfx.Kind.DEATH_STREAK, center).entity(player).size(16.0).life(44).send();
        SkillFx.sound(level, center, ModSounds.DEATH_CHARGE, 2.5f, 1.0f);
        // Collects the foes this strike killed, so their bodies can be held and then removed.
        List<LivingEntity> falling = new ArrayList<>();
        SkillEffects.every(29, age -> {
            if (age == preparation) {
                for (LivingEntity victim : SkillFx.around(player, center, 16.0, false)) {
                    // Players count as weakened at 30% of max health or less, others at 30% or 20
                    // health, whichever is higher. A 100-max mob at 25 health is executed
                    // (threshold 30), and so is a 40-max mob at 20 (threshold max(20, 12) = 20).
                    boolean threatened = victim instanceof Player
                            ? victim.getHealth() <= victim.getMaxHealth() * 0.30f
                            : victim.getHealth() <= Math.max(20.0f, victim.getMaxHealth() * 0.30f);
                    // Bosses are never executed, whatever their health.
                    boolean execute = !SkillMoves.boss(victim) && threatened;
                    Hurts.letThrough(victim);
                    if (execute) {
                        // An execution deals current health plus 20.
                        SkillFx.hurt(player, victim, victim.getHealth() + 20.0f, Skill.DEATH_STREAK);
                    } else {
                        SkillFx.hurt(player, victim, 16.0f, Skill.DEATH_STREAK);
                        SkillMoves.effect(victim, MobEffects.WITHER, 100, 1, player);
                    }
                    // Only non-player, non-boss foes that are dying after the hit go on the list.
                    boolean slain = victim.isDeadOrDying() && !(victim instanceof Player) && !SkillMoves.boss(victim);
                    if (slain) {
                        falling.add(victim);
                    }
                    Vfx.at(level, Vfx.Kind.DEATH_STREAK, SkillMoves.center(victim)).entity(victim)
                            .dir(player.position().add(0.0, player.getBbHeight() + 0.9, 0.0)
                                    .subtract(SkillMoves.center(victim))).size(victim.getBbHeight())
                            .param(slain ? 2.0 : 1.0).life(24).send();
                }
                SkillFx.cue(level, center, ModSounds.DEATH_STREAK, 5.0f);
            }
            // From age 15 to 26 each corpse's deathTime is held at 10 at most. Vanilla removes a
            // dying entity once deathTime reaches 20, so the bodies stay until age 27 removes them
            // with reason KILLED.
            if (age > preparation) {
                boolean flesh = age >= 27;
                for (LivingEntity corpse : falling) {
                    if (corpse.isRemoved()) {
                        continue;
                    }
                    if (flesh) {
                        corpse.remove(Entity.RemovalReason.KILLED);
                    } else {
                        corpse.deathTime = Math.min(corpse.deathTime, 10);
                    }
                }
                if (flesh) {
                    return true;
                }
            }
            // Before the strike, a dead caster cancels everything. After it, the caster's state no
            // longer matters and the schedule runs to age 27.
            return age < preparation && !player.isAlive();
        });
        return true;
    }

    /** Hardening: heavy armor and resistance at the cost of some movement speed. */
    static boolean hardening(ServerPlayer player) {
        ServerLevel level = player.level();
        // The four modifiers, the resistance and the aura share one 300-tick span, fifteen
        // seconds. Speed uses ADD_MULTIPLIED_TOTAL, so -0.10 leaves 90% of the final speed.
        int ticks = 300;
        SkillMoves.buff(player, MobEffects.RESISTANCE, ticks, 2);
        Buffs.add(player, Skill.HARDENING, 0, Attributes.ARMOR, 8.0,
                AttributeModifier.Operation.ADD_VALUE, ticks);
        Buffs.add(player, Skill.HARDENING, 1, Attributes.ARMOR_TOUGHNESS, 4.0,
                AttributeModifier.Operation.ADD_VALUE, ticks);
        Buffs.add(player, Skill.HARDENING, 2, Attributes.KNOCKBACK_RESISTANCE, 1.0,
                AttributeModifier.Operation.ADD_VALUE, ticks);
        Buffs.add(player, Skill.HARDENING, 3, Attributes.MOVEMENT_SPEED, -0.10,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, ticks);
        SkillMoves.lasting(player, Skill.HARDENING,
                Vfx.at(level, Vfx.Kind.AURA, player.position()).entity(player).seed(6).life(ticks));
        SkillFx.cue(level, player.position(), ModSounds.STONE_HARDEN, 1.5f);
        return true;
    }

    /// Maelstrom Buster - a vortex pulls nearby foes in, grinds them three times, then launches them with a cratering blast.
    static boolean maelstromBuster(ServerPlayer player) {
        ServerLevel level = player.level();
        // The vortex centre is 0.3 above the caster's cast position and does not follow the
        // caster. There is no life check, so once cast the schedule runs its full 44 ticks.
        Vec3 center = player.position().add(0.0, 0.3, 0.0);
        Vfx.at(level, Vfx.Kind.MAELSTROM, player.position()).entity(player).size(5.5).life(44).send();
        SkillFx.sound(level, center, ModSounds.QUAKE_RUMBLE, 3.0f, 1.0f);

        SkillEffects.every(44, age -> {
            if (age < 34) {
                // Until age 34, everyone within 6.5 is spun at 0.25 along the horizontal tangent.
                // While still more than about 0.71 blocks out (0.5 squared), they are also pulled
                // inward at 0.22.
                for (LivingEntity target : SkillFx.around(player, center, 6.5, false)) {
                    Vec3 inward = center.subtract(target.position());
                    Vec3 orbit = new Vec3(-inward.z, 0.0, inward.x).normalize().scale(0.25);
                    SkillMoves.velocity(target, inward.lengthSqr() > 0.5
                            ? inward.normalize().scale(0.22).add(orbit) : orbit);
                }
            }
            // Three grinds at ages 12, 22 and 32 hit everyone within 4 for 5 each, up to 15 in
            // total.
            if (age == 12 || age == 22 || age == 32) {
                for (LivingEntity target : SkillFx.around(player, center, 4.0, false)) {
                    Hurts.letThrough(target);
                    SkillFx.hurt(player, target, 5.0f, Skill.MAELSTROM_BUSTER);
                }
                SkillFx.cue(level, center, ModSounds.STONE_GRIND, 2.0f);
            }
            // The pull stops two ticks before this blast. The blast hits everyone within 5 for 9
            // and gives them an upward velocity of 1.1.
            if (age == 36) {
                for (LivingEntity victim : SkillFx.around(player, center, 5.0, false)) {
                    Hurts.letThrough(victim);
                    SkillFx.hurt(player, victim, 9.0f, Skill.MAELSTROM_BUSTER);
                    SkillMoves.velocity(victim, new Vec3(0.0, 1.1, 0.0));
                }
                SkillFx.cue(level, center, ModSounds.ULTIMATE_BOOM, 4.0f);
                // The crater follows the caster if they are alive; otherwise it stays on the
                // vortex centre.
                WorldScars.carve(level, player.isAlive() ? player.position() : center, 4.5,
                        WorldScars.Style.CRATER, player, Skill.MAELSTROM_BUSTER);
            }
            return false;
        });
        return true;
    }

    /// Nine-Tail Strike - nine piercing tails fan out in front of the caster.
    static boolean nineTailStrike(ServerPlayer player) {
        ServerLevel level = player.level();
        // The direction is fixed at cast, but the tails come out on age 4 from the caster's
        // current centre.
        Vec3 direction = player.getLookAngle();
        Vfx.at(level, Vfx.Kind.NINE_TAILS, SkillMoves.center(player)).entity(player)
                .dir(direction).size(9.0).life(18).send();
        SkillFx.cue(level, player.position(), ModSounds.HEAVY_SWING, 1.2f, 1.2f);
        SkillFx.cue(level, player.position(), ModSounds.FOX_FIRE, 1.0f, 0.9f);

        SkillEffects.every(4, age -> {
            if (!player.isAlive()) {
                return true;
            }
            if (age < 4) {
                return false;
            }
            Vec3 origin = SkillMoves.center(player);
            Map<LivingEntity, Integer> spitted = new HashMap<>();
            // Each tail hits the nearest foe on its line; no foe takes more than three tail hits.
            for (int tail = -4; tail <= 4; tail++) {
                // Tails are 0.10 radians apart, from -0.4 to 0.4, so the fan spans about 46
                // degrees and each tail reaches 9 blocks.
                Vec3 tailLook = SkillFx.rotateY(direction, tail * 0.10);
                Vec3 tailEnd = origin.add(tailLook.scale(9.0));
                LivingEntity foremost = null;
                double foremostDistance = Double.MAX_VALUE;
                // A foe already hit three times is filtered out here, so the next tail passes on
                // to whoever is behind it.
                for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(origin, tailEnd).inflate(1.2),
                        victim -> SkillFx.harmableInArea(player, victim)
                                && spitted.getOrDefault(victim, 0) < 3)) {
                    // Among foes within 0.6 plus half their width of the tail line, the one
                    // closest to the origin is chosen. A lone foe close enough for all nine lines
                    // to touch it still takes only three hits, 15 in total.
                    double distance = candidate.distanceToSqr(origin);
                    if (SkillMoves.segmentDistance(SkillMoves.center(candidate), origin, tailEnd)
                            <= 0.6 + candidate.getBbWidth() / 2.0 && distance < foremostDistance) {
                        foremost = candidate;
                        foremostDistance = distance;
                    }
                }
                if (foremost != null) {
                    spitted.merge(foremost, 1, Integer::sum);
                    Hurts.letThrough(foremost);
                    SkillFx.hurt(player, foremost, 5.0f, Skill.NINE_TAIL_STRIKE);
                    Vfx.at(level, Vfx.Kind.NINE_TAILS, SkillMoves.center(foremost)).entity(foremost)
                            .dir(tailLook).param(1.0).life(10).send();
                }
            }
            // The pierce sound plays once, and only if some tail struck.
            if (!spitted.isEmpty()) {
                SkillFx.cue(level, origin, ModSounds.PIERCE, 1.5f);
            }
            return true;
        });
        return true;
    }

    /// Void Fist - pulls nearby foes toward a point ahead of the caster, then bursts there.
    static boolean voidFist(ServerPlayer player) {
        ServerLevel level = player.level();
        // The anchor is fixed 3 blocks along the look from the eyes at cast. There is no life
        // check, so the pull and burst happen even if the caster dies.
        Vec3 anchor = player.getEyePosition().add(player.getLookAngle().scale(3.0));
        Vfx.at(level, Vfx.Kind.VOID_FIST, anchor).entity(player).dir(player.getLookAngle())
                .size(4.0).life(32).send();
        SkillFx.sound(level, anchor, ModSounds.VOID_CHARGE, 2.0f, 0.67f);

        SkillEffects.every(20, age -> {
            if (age < 12) {
                // Until age 12, everyone within 6 is pulled toward the anchor at 0.4. Anyone whose
                // centre is already within about 0.55 blocks (0.3 squared) is left alone.
                for (LivingEntity target : SkillFx.around(player, anchor, 6.0, false)) {
                    Vec3 inward = anchor.subtract(SkillMoves.center(target));
                    if (inward.lengthSqr() > 0.3) {
                        SkillMoves.velocity(target, inward.normalize().scale(0.4));
                    }
                }
            }
            if (age == 12) {
                // At age 12, everyone within 3.2 takes 20 and is pushed out from the anchor.
                for (LivingEntity target : SkillFx.around(player, anchor, 3.2, false)) {
                    SkillFx.hurt(player, target, 20.0f, Skill.VOID_FIST);
                    SkillFx.push(target, anchor, 1.2, 0.3);
                }
                SkillFx.cue(level, anchor, ModSounds.VOID_BURST, 4.0f);
            }
            return false;
        });
        return true;
    }
}
