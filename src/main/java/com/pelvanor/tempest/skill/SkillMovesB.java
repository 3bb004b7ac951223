package com.pelvanor.tempest.skill;

import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.combat.Hurts;
import com.pelvanor.tempest.entity.ModEntities;
import com.pelvanor.tempest.entity.Pegasus;
import com.pelvanor.tempest.vfx.Vfx;
import com.pelvanor.tempest.world.WorldScars;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Skill handlers, together with the state they keep between ticks:
 * parry stances, flights, Escape trails, recent kills for Blood Raise and the timed silence,
 * jamming and paralysis marks.
 */
public final class SkillMovesB {

    /**
     * until is the game time the flight ends. lasting is the id of its lasting effect, which is
     * ended with the flight.
     */
    private record Flight(Skill skill, long until, int lasting) {
        boolean timed() {
            return skill != Skill.AIRFLIGHT;
        }
    }

    /**
     * A spot keeps its level so Escape never uses a spot from another level.
     */
    private record Spot(ServerLevel level, Vec3 pos, float yaw, float pitch, long time) {}

    private record Kill(ServerLevel level, net.minecraft.world.entity.EntityType<?> type, Vec3 pos, float yaw, long time) {}

    private SkillMovesB() {}

    // parry stance length in ticks (1 s)
    private static final int STANCE = 20;
    // how far back Escape can rewind, in ticks (5 s)
    private static final int ESCAPE_BACK = 100;
    // how old a kill Blood Raise can still raise, in ticks
    private static final int FRESH = 200;
    private static final Set<Skill> VOICE = EnumSet.of(
            Skill.VOICE_CANNON, Skill.COERCION, Skill.DEATH_STORM, Skill.DRAGON_BREATH,
            Skill.LION_ROAR, Skill.ULTRASOUND, Skill.DRAGON_FEAR, Skill.MOONFALL_HOWL,
            Skill.POISON_BREATH, Skill.PARALYZING_BREATH, Skill.THUNDER_BREATH);

    /**
     * Per-player state is keyed by UUID. The three timed marks below are keyed by the numeric
     * entity id and hold the game time at which the mark runs out.
     */
    private static final Map<UUID, Long> STANCES = new HashMap<>();
    private static final Map<UUID, Flight> FLIGHTS = new HashMap<>();
    private static final Map<UUID, ArrayDeque<Spot>> TRAILS = new HashMap<>();
    private static final Map<UUID, ArrayDeque<Kill>> KILLS = new HashMap<>();
    private static final Map<Integer, Long> SILENCED = new HashMap<>();
    private static final Map<Integer, Long> JAMMED = new HashMap<>();
    private static final Map<Integer, Long> PARALYZED = new HashMap<>();

    static void register() {
        ServerTickEvents.END_SERVER_TICK.register(SkillMovesB::tick);
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(SkillMovesB::allowDamage);
        ServerLivingEntityEvents.AFTER_DAMAGE.register(
                (entity, source, base, taken, blocked) -> afterDamage(entity, source));
        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register((level, killer, killed, source) -> {
            if (!(killer instanceof ServerPlayer p)) return;
            // Players and summoned creatures are not remembered, and only the six newest kills per
            // player are kept.
            if (!(killed instanceof Mob) || killed instanceof Player || Summons.isSummoned(killed)) return;
            if (!Skills.knows(p, Skill.BLOOD_RAISE)) return;
            var list = KILLS.computeIfAbsent(p.getUUID(), u -> new ArrayDeque<>());
            list.addLast(new Kill(level, killed.getType(), killed.position(), killed.getYRot(),
                    level.getGameTime()));
            while (list.size() > 6) list.removeFirst();
        });
    }

    /** Voice skills fail while the caster is under Air Shut. */
    static boolean silenced(ServerPlayer p, Skill skill) {
        // True means the cast is refused and the failure message has already been shown.
        if (!VOICE.contains(skill) || !holds(SILENCED, p)) return false;
        Skills.fail(p, Component.translatable("skill.pelvanor_tempest.no_air"));
        return true;
    }

    /** Whether the player has an active flight that is not currently jammed. */
    public static boolean airborne(Player player) {
        // A jammed player keeps the flight entry, so flightSkill still reports it while this
        // returns false.
        var f = FLIGHTS.get(player.getUUID());
        return f != null && !holds(JAMMED, player);
    }

    /** The active flight skill, or null. */
    public static @Nullable Skill flightSkill(Player player) {
        var f = FLIGHTS.get(player.getUUID());
        return f == null ? null : f.skill;
    }

    /** Ends the player's flight, if any. */
    public static void land(ServerPlayer p) {
        var f = FLIGHTS.get(p.getUUID());
        if (f != null) endFlight(p, f);
    }

    /**
     * Flying speed for the active flight: Flight Run is fast, Cloudstep a fixed slow pace,
     * anything else at least 0.055. Without a flight the given form speed is returned.
     */
    public static float airSpeed(Player player, float form) {
        var f = FLIGHTS.get(player.getUUID());
        if (f == null) return form;
        return switch (f.skill) {
            case FLIGHT_RUN -> 0.1F;
            case CLOUDSTEP -> 0.035F;
            // Airflight: the form speed, but never below 0.055.
            default -> Math.max(form, 0.055F);
        };
    }

    /**
     * The mark ends on the tick equal to its stored time, so a mark set for now + 80 holds for 80
     * ticks.
     */
    private static boolean holds(Map<Integer, Long> map, Entity e) {
        Long until = map.get(e.getId());
        return until != null && until > e.level().getGameTime();
    }

    /**
     * Players are handled before levels. In one tick, a timed flight that switches flying back on
     * is grounded again by the Mana Jamming pass below.
     */
    private static void tick(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            long now = p.level().getGameTime();
            if (!p.isAlive()) {
                TRAILS.remove(p.getUUID());
            } else if (Skills.knows(p, Skill.ESCAPE)) {
                var trail = TRAILS.computeIfAbsent(p.getUUID(), u -> new ArrayDeque<>());
                // Spots from another level are dropped when the player changes level, so the trail
                // starts over there.
                if (!trail.isEmpty() && trail.peekLast().level != p.level()) trail.clear();
                trail.addLast(new Spot(p.level(), p.position(), p.getYRot(), p.getXRot(), now));
                while (trail.size() > ESCAPE_BACK + 1) trail.removeFirst();
            }
            flight(p, now);
        }
        for (ServerLevel level : server.getAllLevels()) {
            long now = level.getGameTime();
            // jammed fliers are pulled down every tick until the mark runs out
            var it = JAMMED.entrySet().iterator();
            // Each level handles only the ids it can find. An id not found in this level is
            // skipped, not removed, since the entity may be in another level.
            while (it.hasNext()) {
                var entry = it.next();
                Entity e = level.getEntity(entry.getKey());
                if (e == null) continue;
                if (entry.getValue() <= now || !e.isAlive()) {
                    it.remove();
                    continue;
                }
                ground(e);
            }
            // paralyzed entities keep no horizontal motion and cannot rise; mobs stop pathing
            var para = PARALYZED.entrySet().iterator();
            while (para.hasNext()) {
                var entry = para.next();
                Entity e = level.getEntity(entry.getKey());
                if (e == null) continue;
                if (entry.getValue() <= now || !e.isAlive()) {
                    para.remove();
                    continue;
                }
                var v = e.getDeltaMovement();
                // Only downward vertical motion survives: v = (0.4, 0.3, -0.2) becomes (0, 0, 0),
                // while v.y = -0.5 is kept.
                SkillMoves.velocity(e, new Vec3(0, Math.min(0, v.y), 0));
                if (e instanceof Mob m) m.getNavigation().stop();
            }
            // drop silence marks that expired more than 200 ticks ago
            SILENCED.values().removeIf(until -> until <= now - 200L);
        }
    }

    /**
     * Parry stance: a direct blow from a living attacker within 6 blocks is cancelled, and the
     * attacker takes a counter-cut two ticks later.
     */
    private static boolean allowDamage(LivingEntity entity, DamageSource source, float amount) {
        // Returning false cancels the damage. Every path that is not a parry returns true.
        if (!(entity instanceof ServerPlayer p)) return true;
        Long until = STANCES.get(p.getUUID());
        // The stance holds up to and including its stored tick. Only a living attacker striking
        // directly counts, so projectiles and blows from oneself pass through.
        if (until == null || until < p.level().getGameTime()) return true;
        if (!(source.getEntity() instanceof LivingEntity attacker) || source.getDirectEntity() != attacker) return true;
        if (attacker == p) return true;
        // Only close-range blows are parried.
        if (attacker.distanceToSqr(p) > 36.0) return true;
        // Removing the stance first means one stance parries only one blow.
        STANCES.remove(p.getUUID());
        ServerLevel level = p.level();
        Vec3 to = SkillMoves.center(attacker).subtract(p.getEyePosition());
        Vfx.at(level, Vfx.Kind.P1B_FLOW_SLASH, SkillMoves.center(attacker))
                .entity(p).target(attacker).dir(to).param(1.0).life(16).send();
        SkillFx.cue(level, p.position(), ModSounds.WATER_FLOW_CUT, 1.4F, 0.9F);
        // The counter-cut lands at age 2 only if both are still alive. At age 2 the effect ends
        // either way.
        SkillEffects.every(2, age -> {
            if (age >= 2 && p.isAlive() && attacker.isAlive()) {
                Hurts.letThrough(attacker);
                SkillFx.hurt(p, attacker, 14F, Skill.FLOWING_WATER_SLASH);
                SkillFx.push(attacker, p.position(), 0.6, 0.15);
                return true;
            }
            return age >= 2;
        });
        return false;
    }

    /** Bare-handed hits by a Mana Jamming user drain 5 magicules from a player victim. */
    private static void afterDamage(LivingEntity entity, DamageSource source) {
        if (!(source.getEntity() instanceof ServerPlayer p)) return;
        // Only direct bare-handed hits count. The drain stops at zero magicules.
        if (source.getDirectEntity() != p || !p.getMainHandItem().isEmpty()) return;
        if (Skills.knows(p, Skill.MANA_JAMMING) && entity instanceof Player victim) {
            victim.setAttached(Skills.MAGICULES, Math.max(0f, Skills.magicules(victim) - 5f));
        }
    }

    // ===== parry =====

    /** Flowing Water Slash: a one-second parry stance; if no blow comes, it ends with a short cut ahead. */
    static boolean flowingWaterSlash(ServerPlayer p) {
        ServerLevel level = p.level();
        long end = level.getGameTime() + STANCE;
        STANCES.put(p.getUUID(), end);
        Vfx.at(level, Vfx.Kind.P1B_FLOW_SLASH, p.position())
                .entity(p).dir(SkillFx.horizontalLook(p)).param(0).life(STANCE).send();
        SkillFx.cue(level, p.position(), ModSounds.WATER_FLOW_CUT, 0.7F, 1.3F);
        SkillEffects.every(STANCE, age -> {
            if (!p.isAlive()) return true;
            Long still = STANCES.get(p.getUUID());
            // A parry removes the entry and a recast stores a new end time. Either way an older
            // schedule sees a different value and stops without the closing cut.
            if (still == null || still != end) return true; // the stance was spent on a parry or replaced
            if (age < STANCE) return false;
            // No blow came: a cut into the cone ahead.
            STANCES.remove(p.getUUID());
            Vec3 f = SkillFx.horizontalLook(p);
            Vfx.at(level, Vfx.Kind.P1B_FLOW_SLASH, p.position()).entity(p).dir(f).param(2).life(10).send();
            SkillFx.cue(level, p.position(), ModSounds.WATER_FLOW_CUT, 0.9F, 1.1F);
            for (LivingEntity e : SkillFx.cone(p, 3.2, 60))
                SkillFx.hurt(p, e, 4f, Skill.FLOWING_WATER_SLASH);
            return true;
        });
        return true;
    }

    // ===== fire =====

    /** Ogre Flame: a burning patch at the target or aim point that hurts and ignites whoever stands in it. */
    static boolean ogreFlame(ServerPlayer p) {
        ServerLevel level = p.level();
        LivingEntity t = SkillFx.lookTarget(p, 20, 0.8);
        Vec3 at = t != null ? t.position() : SkillFx.aimPoint(p, 20);
        Vfx.at(level, Vfx.Kind.P1B_OGRE_FLAME, at)
                .entity(t).target(p).size(1.6).life(46).send();
        SkillFx.cue(level, at, ModSounds.OGRE_FLAME, 2.5F);
        SkillEffects.every(44, age -> {
            if (!p.isAlive()) return true;
            // The flame follows a living target; otherwise it stays where it landed.
            Vec3 c = t != null && t.isAlive() ? t.position() : at;
            // The scorch is carved once, at age 6. Damage and fire follow at ages 6, 11, 16 and so
            // on.
            if (age == 6) WorldScars.carve(level, c, 1.6, WorldScars.Style.SCORCH, p, Skill.OGRE_FLAME);
            if (age >= 6 && age % 5 == 1) {
                for (LivingEntity e : SkillFx.around(p, c.add(0, 1, 0), 1.8, false)) {
                    Hurts.letThrough(e);
                    SkillFx.hurt(p, e, 2.2F, Skill.OGRE_FLAME);
                    SkillBurn.ignite(e, 4F, SkillBurn.Style.ELEMENT);
                }
            }
            return false;
        });
        return true;
    }

    // ===== movement =====

    /** Airflight: toggles an untimed flight on and off. */
    static boolean airflight(ServerPlayer p) {
        Flight f = FLIGHTS.get(p.getUUID());
        // A running timed flight is replaced by Airflight rather than ended. Only a second
        // Airflight cast lands.
        if (f == null || f.timed()) {
            startFlight(p, Skill.AIRFLIGHT, Long.MAX_VALUE);
            return true;
        }
        endFlight(p, f);
        // Turning Airflight off sets a 20-tick cooldown.
        SkillEffects.cooldownOverride = 20;
        return true;
    }

    private static void startFlight(ServerPlayer p, Skill skill, long until) {
        boolean timed = skill != Skill.AIRFLIGHT;
        // Any running flight is replaced, and its lasting effect is ended before the new one gets
        // an id.
        Flight old = FLIGHTS.remove(p.getUUID());
        if (old != null) Vfx.end(p.level(), old.lasting, p.position());
        int id = Vfx.nextId();
        Vfx.Kind kind = switch (skill) {
            case FLIGHT_RUN -> Vfx.Kind.P1B_FLIGHT_RUN;
            case CLOUDSTEP -> Vfx.Kind.P1B_CLOUDSTEP;
            default -> Vfx.Kind.P1B_AIRFLIGHT;
        };
        Vfx.at(p.level(), kind, p.position()).entity(p).id(id)
                .life(timed ? (int) (until - p.level().getGameTime()) : 12000).send();
        FLIGHTS.put(p.getUUID(), new Flight(skill, until, id));
        // Every flight also runs as a buff: timed ones for their duration, Airflight for 12000 ticks.
        Buffs.start(p, skill, timed ? (int) (until - p.level().getGameTime()) : 12000);
        p.getAbilities().mayfly = true;
        p.getAbilities().flying = true;
        // This reads the flight stored just above. Airflight gets max(0.05, 0.055) = 0.055, Flight
        // Run 0.1 and Cloudstep 0.035.
        p.getAbilities().setFlyingSpeed(SkillMovesB.airSpeed(p, 0.05F));
        p.onUpdateAbilities();
        SkillMoves.velocity(p, p.getDeltaMovement().add(0, skill == Skill.CLOUDSTEP ? 0.4 : 0.45, 0));
        SkillFx.cue(p.level(), p.position(), switch (skill) {
            case FLIGHT_RUN -> ModSounds.FLIGHT_RUN;
            case CLOUDSTEP -> ModSounds.CLOUDSTEP;
            default -> ModSounds.AIRFLIGHT_LIFT;
        }, 1.2F);
    }

    private static void endFlight(ServerPlayer p, Flight f) {
        FLIGHTS.remove(p.getUUID());
        Vfx.end(p.level(), f.lasting, p.position());
        Buffs.stop(p, f.skill);
        // Slow falling lasts 60 ticks when the flight ends in the air.
        if (!p.onGround()) SkillMoves.buff(p, MobEffects.SLOW_FALLING, 60, 0);
        // Ending mid-air grants a few seconds of slow falling.
    }

    private static void flight(ServerPlayer p, long now) {
        Flight f = FLIGHTS.get(p.getUUID());
        if (f == null) return;
        // Airflight's until is Long.MAX_VALUE, so only timed flights run out here.
        if (!p.isAlive() || p.isSpectator() || f.until <= now) {
            endFlight(p, f);
            return;
        }
        // Airflight ends once the player stands on the ground without flying; timed flights
        // switch flying back on every 5 ticks if it was turned off.
        if (!f.timed()) {
            if (p.onGround() && !p.getAbilities().flying) endFlight(p, f);
        } else if (!p.getAbilities().flying && now % 5 == 0) {
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
        }
    }

    // ===== voice =====

    static boolean voiceCannon(ServerPlayer p) {
        ServerLevel level = p.level();
        // No voice under water.
        if (p.isUnderWater()) {
            Skills.fail(p, Component.translatable("skill.pelvanor_tempest.no_air"));
            return false;
        }
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        Vfx.at(level, Vfx.Kind.P1B_VOICE_CANNON, eye).entity(p).dir(look).size(12).life(26).send();
        SkillFx.cue(level, eye, ModSounds.VOICE_CANNON, 3.5F);
        // After a short delay the blast hits the cone ahead and leaves a crater at the aim point
        // if that point is close enough.
        SkillEffects.every(4, age -> {
            // Before age 4 the effect waits. A dead caster ends it at once without firing.
            if (age < 4 || !p.isAlive()) return age >= 4 || !p.isAlive();
            for (LivingEntity e : SkillFx.cone(p, 12, 30)) {
                SkillFx.hurt(p, e, 8f, Skill.VOICE_CANNON);
                SkillFx.push(e, p.position(), 1.4, 0.35);
            }
            Vec3 ground = SkillFx.aimPoint(p, 7);
            // The crater needs the aim point within 9 blocks of the caster's feet.
            if (ground.distanceTo(p.position()) < 9)
                WorldScars.carve(level, ground, 1.2, WorldScars.Style.CRATER, p, Skill.VOICE_CANNON);
            return true;
        });
        return true;
    }

    // ===== self =====

    /** Flight Run: a short, fast timed flight. */
    static boolean flightRun(ServerPlayer p) {
        startFlight(p, Skill.FLIGHT_RUN, p.level().getGameTime() + 120); // ~6s
        return true;
    }

    /** Small Form: a toggle that shrinks the player. */
    static boolean smallForm(ServerPlayer p) {
        ServerLevel level = p.level();
        boolean on = Buffs.active(p, Skill.SMALL_FORM);
        Vfx.at(level, Vfx.Kind.P1B_SMALL_FORM, p.position()).entity(p).param(on ? 1 : 0).life(14).send();
        SkillFx.cue(level, p.position(), ModSounds.SMALL_FORM, 1f, on ? 1.15f : 0.9f);
        if (on) {
            Buffs.stop(p, Skill.SMALL_FORM);
            SkillEffects.cooldownOverride = 20;
            return true;
        }
        int ticks = 72000; // an hour
        // -20% size, attack damage and max health.
        Buffs.add(p, Skill.SMALL_FORM, 0, Attributes.SCALE, -0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, ticks);
        Buffs.add(p, Skill.SMALL_FORM, 1, Attributes.ATTACK_DAMAGE, -0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, ticks);
        Buffs.add(p, Skill.SMALL_FORM, 2, Attributes.MAX_HEALTH, -0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, ticks);
        // The max health cut comes first. With 20 max and full health, max becomes 16 and health
        // is clamped from 20 to 16.
        if (p.getHealth() > p.getMaxHealth()) p.setHealth(p.getMaxHealth());
        return true;
    }

    // ===== attack =====

    /** Wind Cutter: a piercing air blade that hurts up to 2 targets along its path. */
    static boolean windCutter(ServerPlayer p) {
        ServerLevel level = p.level();
        Vec3 look = p.getLookAngle();
        int[] cut = {0};
        SkillEffects.bolt(p, p.getEyePosition().add(look.scale(0.6)), look.scale(3.2), 30, 0.45, true,
                Vfx.Kind.P1B_WIND_CUTTER, Skill.WIND_CUTTER.color,
                (e, pos) -> {
                    // cut is an array so the hit callback can count. A call with no entity, or
                    // after two hits, does nothing.
                    if (e == null || cut[0] >= 2) return;
                    cut[0]++;
                    SkillFx.hurt(p, e, 7f, Skill.WIND_CUTTER);
                    // hit flash on the struck target
                    Vfx.at(level, Vfx.Kind.P1B_WIND_CUTTER, pos)
                            .entity(e).param(-1).dir(look).life(10).send();
                });
        SkillFx.cue(level, p.position(), ModSounds.WIND_CUTTER, 1.2F);
        return true;
    }

    /** Escape: moves the player back to the oldest safe spot of the last five seconds in this level. */
    static boolean escape(ServerPlayer p) {
        ServerLevel level = p.level();
        var trail = TRAILS.get(p.getUUID());
        Spot back = null;
        // Spots run oldest first, so the first one that passes is the farthest back in time.
        if (trail != null) for (Spot s : trail) {
            if (s.level != level) continue;
            if (level.getGameTime() - s.time > ESCAPE_BACK) continue;
            if (!safe(p, s.pos)) continue;
            back = s;
            break;
        }
        // A spot under one block away (squared distance below 1.0) counts as no escape.
        if (back == null || back.pos.distanceToSqr(p.position()) < 1.0) {
            Skills.fail(p, Component.translatable("skill.pelvanor_tempest.no_escape"));
            return false;
        }
        Vec3 from = p.position();
        Vfx.at(level, Vfx.Kind.P1B_ESCAPE, from).entity(p).param(0).life(14).send();
        p.teleportTo(back.pos.x, back.pos.y, back.pos.z);
        p.resetFallDistance();
        Vfx.at(level, Vfx.Kind.P1B_ESCAPE, back.pos).entity(p).param(1).life(16).send();
        SkillFx.cue(level, from, ModSounds.ESCAPE_FOLD, 1f);
        SkillFx.cue(level, back.pos, ModSounds.ESCAPE_FOLD, 1f, 1.2f);
        // mobs targeting the player lose track unless they can still see them
        for (var m : level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(40),
                m -> m.getTarget() == p))
            if (!m.hasLineOfSight(p)) m.setTarget(null);
        return true;
    }

    private static boolean safe(ServerPlayer p, Vec3 at) {
        // The player's hitbox in its current pose must fit at the spot, and the spot must lie
        // strictly above the world floor.
        return p.level().noCollision(p, p.getDimensions(p.getPose()).makeBoundingBox(at))
                && at.y > p.level().getMinY();
    }

    /** Tornado Blade: a tornado forms at the aim point and holds for three seconds, pulling in and cutting whatever is inside. */
    static boolean tornadoBlade(ServerPlayer p) {
        ServerLevel level = p.level();
        Vec3 at = SkillFx.aimPoint(p, 24);
        Vec3 hand = p.getEyePosition().add(SkillFx.horizontalLook(p).scale(0.6)).add(0, -0.3, 0);
        int flight = 8;
        // the blade travels from the hand to the aim point before the tornado forms
        Vfx.at(level, Vfx.Kind.P1B_TORNADO, hand).entity(p)
                .dir(at.subtract(hand)).param(0).life(flight).send();
        SkillFx.cue(level, p.position(), ModSounds.WIND_GUST, 1.2F, 0.8F);
        SkillEffects.every(flight + 60, age -> {
            if (age == flight) {
                Vfx.at(level, Vfx.Kind.P1B_TORNADO, at).entity(p).size(4).param(1).life(60).send();
                SkillFx.cue(level, at, ModSounds.TORNADO_BLADE, 3F);
            }
            // Pulses come at ages 8, 14, 20 and so on, every 6 ticks once the tornado has formed.
            if (age < flight || (age - flight) % 6 != 0) return false;
            for (LivingEntity e : SkillFx.around(p, at.add(0, 1.5, 0), 4, false)) {
                // pull toward the axis, swirl around it and lift
                Vec3 in = at.subtract(e.position());
                // The tangent is the pull vector turned a quarter turn in the horizontal plane. An
                // entity 3 blocks east of the axis gives in = (-3, 0, 0) and v = (-0.36, 0.18,
                // -0.25). The pull grows with distance while the swirl stays 0.25.
                Vec3 tangent = new Vec3(-in.z, 0, in.x);
                Vec3 v = new Vec3(in.x, 0, in.z).scale(0.12)
                        .add(tangent.lengthSqr() > 1E-4 ? tangent.normalize().scale(0.25) : Vec3.ZERO)
                        .add(0, 0.18, 0);
                SkillMoves.velocity(e, v);
                Hurts.letThrough(e);
                SkillFx.hurt(p, e, 2.4f, Skill.TORNADO_BLADE);
            }
            return false;
        });
        return true;
    }

    /** Mana Bullet: a short charge, then a magicule ball is thrown. */
    static boolean manaBullet(ServerPlayer p) {
        ServerLevel level = p.level();
        // the bullet gathers for a few ticks before it is thrown
        int hold = 4;
        Vfx.at(level, Vfx.Kind.P1B_MANA_BULLET, p.getEyePosition())
                .entity(p).param(-2).life(hold).send();
        SkillEffects.every(hold, age -> {
            if (!p.isAlive()) return true;
            if (age < hold) return false;
            throwBullet(p);
            return true;
        });
        SkillFx.cue(level, p.position(), ModSounds.MANA_BULLET, 0.6F, 0.8F);
        return true;
    }

    private static void throwBullet(ServerPlayer p) {
        ServerLevel level = p.level();
        Vec3 look = p.getLookAngle();
        SkillEffects.bolt(p, p.getEyePosition().add(look.scale(0.7)).add(0, -0.25, 0), look.scale(1.8), 20, 0.5, false,
                Vfx.Kind.P1B_MANA_BULLET, Skill.MANA_BULLET.color,
                (e, pos) -> {
                    // impact flash
                    Vfx.at(level, Vfx.Kind.P1B_MANA_BULLET, pos).entity(e).param(-1)
                            .dir(look).life(12).send();
                    SkillFx.cue(level, pos, ModSounds.MANA_BULLET, 1F, 0.8F);
                    // The flash and sound play on any impact, but damage is dealt only when an
                    // entity is hit.
                    if (e == null) return;
                    SkillFx.hurt(p, e, 7f, Skill.MANA_BULLET);
                    SkillFx.push(e, p.position(), 0.5, 0.15);
                });
        SkillFx.cue(level, p.position(), ModSounds.MANA_BULLET, 1.1F);
    }

    /** Leopard Fang Palm: a lunge forward, then a burning palm strike in front of the player. */
    static boolean leopardFangPalm(ServerPlayer p) {
        ServerLevel level = p.level();
        // the strike lands a few ticks into the lunge
        Vec3 f = SkillFx.horizontalLook(p);
        SkillMoves.velocity(p, f.scale(1.3).add(0, 0.12, 0));
        SkillFx.cue(level, p.position(), ModSounds.WIND_GUST, 0.8F, 1.2F);
        SkillEffects.every(4, age -> {
            if (!p.isAlive()) return true;
            if (age < 4) return false;
            // The strike point is taken at age 4, from where the lunge has carried the player and
            // where they now look.
            Vec3 hit = p.position().add(0, 1.1, 0).add(SkillFx.horizontalLook(p).scale(1.2));
            Vfx.at(level, Vfx.Kind.P1B_LEOPARD_PALM, hit).entity(p)
                    .dir(SkillFx.horizontalLook(p)).life(16).send();
            SkillFx.cue(level, hit, ModSounds.LEOPARD_PALM, 1.6F);
            for (LivingEntity e : SkillFx.around(p, hit, 1.8, false)) {
                SkillFx.hurt(p, e, 14f, Skill.LEOPARD_FANG_PALM);
                SkillBurn.ignite(e, 4F, SkillBurn.Style.ELEMENT);
                SkillFx.push(e, p.position(), 1.2, 0.3);
            }
            return true;
        });
        return true;
    }

    // ===== mind =====

    /** Snake Eye: slows, weakens and dizzies everything in a narrow cone ahead. */
    static boolean snakeEye(ServerPlayer p) {
        ServerLevel level = p.level();
        Vec3 eye = p.getEyePosition();
        // a cone in front like a look: 20 blocks, 15 degrees
        Vfx.at(level, Vfx.Kind.P1B_SNAKE_EYE, eye).entity(p).dir(p.getLookAngle()).size(20).param(0).life(30).send();
        SkillFx.cue(level, eye, ModSounds.SNAKE_EYE, 2F);
        for (LivingEntity e : SkillFx.cone(p, 20, 15)) {
            // Example: against a caster with 20 max health, a foe with more than 40 max health
            // gets 40 ticks instead of 80.
            int ticks = (e.getMaxHealth() > p.getMaxHealth() * 2 || SkillMoves.boss(e)) ? 40 : 80; // bosses and much stronger foes: half the time
            // Amplifiers count from zero, so this is Slowness III, then Weakness II. Nausea lasts
            // 40 ticks longer than both.
            SkillMoves.effect(e, MobEffects.SLOWNESS, ticks, 2, p);
            SkillMoves.effect(e, MobEffects.WEAKNESS, ticks, 1, p);
            SkillMoves.effect(e, MobEffects.NAUSEA, ticks + 40, 0, p);
            Vfx.at(level, Vfx.Kind.P1B_SNAKE_EYE, SkillMoves.center(e)).entity(e).param(1).life(ticks).send();
        }
        return true;
    }

    /** Mana Jamming: breaks channels of nearby players and grounds nearby fliers for four seconds. */
    static boolean manaJamming(ServerPlayer p) {
        ServerLevel level = p.level();
        Vfx.at(level, Vfx.Kind.P1B_MANA_JAMMING, p.position()).entity(p).size(12).life(30).send();
        SkillFx.cue(level, p.position(), ModSounds.MANA_JAMMING, 2F);
        long until = level.getGameTime() + 80;
        for (LivingEntity e : SkillFx.around(p, p.position().add(0, 1, 0), 12, false)) {
            // A mob counts as airborne whenever it is off the ground, so a jumping mob is jammed
            // too.
            boolean flier = e instanceof Player fp && (fp.getAbilities().flying || fp.isFallFlying())
                    || e.isFallFlying() || (e instanceof Mob m && (m.isNoGravity() || !m.onGround()));
            // any channelled skill is interrupted
            if (e instanceof ServerPlayer sp) Skills.cancelChannel(sp);
            if (!flier) continue;
            JAMMED.put(e.getId(), until);
            ground(e);
            Vfx.at(level, Vfx.Kind.P1B_MANA_JAMMING, SkillMoves.center(e))
                    .entity(e).param(1).life(80).send();
        }
        return true;
    }

    /**
     * Pulls an entity out of the air: players lose flying and elytra gliding; other airborne
     * entities keep 60% of their horizontal speed and are pushed down.
     */
    private static void ground(net.minecraft.world.entity.Entity e) {
        if (e instanceof ServerPlayer sp) {
            if (sp.getAbilities().flying) {
                sp.getAbilities().flying = false;
                sp.onUpdateAbilities();
            }
            if (sp.isFallFlying()) sp.stopFallFlying();
        } else if (e instanceof LivingEntity le && !le.onGround()) {
            var v = le.getDeltaMovement();
            // Example: v = (0.5, 0.1, 0) becomes (0.3, -0.35, 0). A fall already faster than -0.35
            // keeps its speed.
            SkillMoves.velocity(le, new Vec3(v.x * 0.6, Math.min(v.y, -0.35), v.z * 0.6));
        }
    }

    // ===== sight =====

    /**
     * Celestial Eye: night vision, removal of blindness and darkness, and glowing on invisible
     * creatures within 48 blocks while the buff lasts.
     */
    static boolean celestialEye(ServerPlayer p) {
        ServerLevel level = p.level();
        int ticks = 400; // 20 seconds
        SkillMoves.lasting(p, Skill.CELESTIAL_EYE,
                Vfx.at(level, Vfx.Kind.P1B_CELESTIAL_EYE, p.getEyePosition()).entity(p).life(ticks));
        Buffs.start(p, Skill.CELESTIAL_EYE, ticks);
        SkillFx.cue(level, p.position(), ModSounds.CELESTIAL_EYE, 1F);
        SkillMoves.buff(p, MobEffects.NIGHT_VISION, ticks, 0);
        SkillEffects.every(ticks, age -> {
            // The loop stops early once the buff is gone.
            if (!p.isAlive() || !Buffs.active(p, Skill.CELESTIAL_EYE)) return true;
            p.removeEffect(MobEffects.BLINDNESS);
            p.removeEffect(MobEffects.DARKNESS);
            // Glowing lasts 30 ticks and is renewed every 20 (ages 1, 21, 41 and so on), so it
            // does not lapse between refreshes.
            if (age % 20 == 1) for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().inflate(48), e -> e != p && e.isInvisible()))
                e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 30, 0, false, false, false));
            return false;
        });
        return true;
    }

    // ===== air =====

    /** Air Shut: silences the target for four seconds while draining its air and hurting it. */
    static boolean airShut(ServerPlayer p) {
        ServerLevel level = p.level();
        LivingEntity t = SkillFx.lookTarget(p, 20, 0.8);
        if (t == null) {
            Skills.fail(p, Component.translatable("skill.pelvanor_tempest.no_target"));
            return false;
        }
        int ticks = 80;
        // This is the mark silenced() checks, so a silenced player is refused only voice skills.
        SILENCED.put(t.getId(), level.getGameTime() + ticks);
        Vfx.at(level, Vfx.Kind.P1B_AIR_SHUT, t.getEyePosition()).entity(t).target(p).life(ticks).send();
        SkillFx.cue(level, t.position(), ModSounds.AIR_SHUT, 1.5F);
        SkillEffects.every(ticks, age -> {
            if (!t.isAlive() || !p.isAlive()) return true;
            // air drains every tick; every half second a small hit
            t.setAirSupply(Math.max(-20, t.getAirSupply() - 15));
            if (age % 10 == 0) {
                Hurts.letThrough(t);
                SkillFx.hurt(p, t, 2f, Skill.AIR_SHUT);
            }
            return false;
        });
        return true;
    }

    // ===== gaze =====

    /**
     * Charm: a non-boss mob is charmed for the caster; any other target is slowed and
     * briefly held in place. Bosses cannot be charmed.
     */
    static boolean charm(ServerPlayer p) {
        ServerLevel level = p.level();
        LivingEntity t = SkillFx.lookTarget(p, 16, 0.6);
        if (t == null || SkillMoves.boss(t)) {
            Skills.fail(p, Component.translatable("skill.pelvanor_tempest.no_target"));
            return false;
        }
        // Players get 40 ticks and everything else 240. Players and any other non-Mob living
        // target take the else branch below.
        int ticks = t instanceof Player ? 40 : 240;
        Vfx.at(level, Vfx.Kind.P1B_CHARM, t.getEyePosition()).entity(t).target(p).life(ticks).send();
        SkillFx.cue(level, p.position(), ModSounds.CHARM_GAZE, 1.2F);
        if (t instanceof Mob m) {
            Summons.charm(p, m, ticks);
        } else {
            SkillMoves.effect(t, MobEffects.SLOWNESS, ticks, 3, p);
            PARALYZED.put(t.getId(), level.getGameTime() + 10); // held in place for half a second
        }
        return true;
    }

    /** Paralyze: a close-range hold — two seconds for normal targets, half a second for bosses. */
    static boolean paralyze(ServerPlayer p) {
        ServerLevel level = p.level();
        LivingEntity t = SkillFx.lookTarget(p, 6, 0.8); // close range only
        if (t == null) {
            Skills.fail(p, Component.translatable("skill.pelvanor_tempest.no_target"));
            return false;
        }
        int ticks = SkillMoves.boss(t) ? 10 : 40;
        // the caster steps toward a target that is not already right in front
        Vec3 to = t.position().subtract(p.position());
        // 2.5 is a squared distance, about 1.58 blocks.
        if (to.horizontalDistanceSqr() > 2.5) {
            Vec3 flat = new Vec3(to.x, 0, to.z);
            SkillMoves.velocity(p, flat.normalize().scale(0.6).add(0, 0.1, 0));
        }
        PARALYZED.put(t.getId(), level.getGameTime() + ticks);
        // Amplifier 6 is Slowness VII. The visual lasts 8 ticks longer than the hold.
        SkillMoves.effect(t, MobEffects.SLOWNESS, ticks, 6, p);
        Vfx.at(level, Vfx.Kind.P1B_PARALYZE, SkillMoves.center(t)).entity(t).target(p).life(ticks + 8).send();
        SkillFx.cue(level, t.position(), ModSounds.PARALYZE, 1.2F);
        return true;
    }

    /** Blood Raise: raises the newest fresh nearby kill as an ally — we remember the last kills close at hand. */
    static boolean bloodRaise(ServerPlayer p) {
        ServerLevel level = p.level();
        var list = KILLS.get(p.getUUID());
        Kill kill = null;
        if (list != null) {
            // Newest first: the most recent kill within 200 ticks and 24 blocks wins. Stale or
            // distant entries are skipped but kept.
            Iterator<Kill> it = list.descendingIterator();
            while (it.hasNext()) {
                Kill k = it.next();
                if (k.level != level) continue;
                if (level.getGameTime() - k.time > FRESH) continue;
                if (k.pos.distanceToSqr(p.position()) >= 24 * 24) continue;
                kill = k;
                // The kill is removed before spawning, so a failed spawn still uses it up, and no
                // body can be raised twice.
                it.remove();
                break;
            }
        }
        if (kill == null) {
            Skills.fail(p, Component.translatable("skill.pelvanor_tempest.no_body"));
            return false;
        }
        Kill found = kill;
        // The cast holds because only kills of Mob entities are recorded.
        Mob kin = Summons.spawn(p, (net.minecraft.world.entity.EntityType<Mob>) found.type, found.pos, 800,
                m -> m.setYRot(found.yaw));
        if (kin == null) {
            // the summon could not be spawned
            Skills.fail(p, Component.translatable("skill.pelvanor_tempest.no_body"));
            return false;
        }
        SkillMoves.rise(kin, found.pos, 14);
        p.setHealth(Math.max(1f, p.getHealth() - 4f)); // costs the caster 4 health, never below 1
        Vfx.at(level, Vfx.Kind.P1B_BLOOD_RAISE, found.pos).entity(kin).target(p).life(40).send();
        SkillFx.cue(level, found.pos, ModSounds.BLOOD_RAISE, 2F);
        return true;
    }

    // ===== rush =====

    /** Thundering Rush: a charge forward that strikes everything in its path once and cracks the ground behind it. */
    static boolean thunderingRush(ServerPlayer p) {
        ServerLevel level = p.level();
        Vec3 f = SkillFx.horizontalLook(p);
        Vfx.at(level, Vfx.Kind.P1B_RUSH, p.position()).entity(p).dir(f).life(30).send();
        SkillFx.cue(level, p.position(), ModSounds.THUNDERING_RUSH, 2.5F);
        Set<Integer> struck = new HashSet<>();
        SkillEffects.every(30, age -> {
            if (!p.isAlive()) return true;
            // Vertical speed is capped at zero, so the rush cannot climb.
            SkillMoves.velocity(p, new Vec3(f.x * 0.85, Math.min(0, p.getDeltaMovement().y), f.z * 0.85));
            p.resetFallDistance();
            // each entity in front is hit at most once per rush
            for (LivingEntity e : SkillFx.around(p, p.position().add(0, 1, 0).add(f.scale(1.0)), 1.6, false)) {
                // struck lasts for the whole rush, so each entity takes the 9-damage hit at most
                // once.
                if (!struck.add(e.getId())) continue;
                SkillFx.hurt(p, e, 9f, Skill.THUNDERING_RUSH);
                SkillFx.push(e, p.position(), 1.1, 0.55);
            }
            // every 6 ticks: a crater underfoot and a light hit on bystanders not yet struck
            if (age % 6 == 0) {
                WorldScars.carve(level, p.position(), 1.0, WorldScars.Style.CRATER, p, Skill.THUNDERING_RUSH);
                for (LivingEntity e : SkillFx.around(p, p.position(), 3, false)) {
                    // Bystanders are never added to struck, so they can take the 3-damage hit
                    // every sixth tick.
                    if (struck.contains(e.getId())) continue;
                    SkillFx.hurt(p, e, 3F, Skill.THUNDERING_RUSH);
                    SkillFx.push(e, p.position(), 0.5, 0.3);
                }
            }
            return false;
        });
        return true;
    }

    // ===== howl =====

    /** Moonfall Howl: frightens nearby mobs, then strikes up to six foes one after another. */
    static boolean moonfallHowl(ServerPlayer p) {
        ServerLevel level = p.level();
        Vec3 c = p.position();
        List<LivingEntity> foes = new ArrayList<>(SkillFx.around(p, c, 20F, true));
        // fear first, then the strikes
        Vfx.at(level, Vfx.Kind.P1B_MOONFALL, c).entity(p).size(20).param(0).life(60).send();
        SkillFx.cue(level, c, ModSounds.MOONFALL_HOWL, 4F);
        for (LivingEntity e : foes)
            if (e instanceof Mob m && !SkillMoves.boss(m)) SkillMoves.fear(m, c, 100);
        // from tick 14 on, one marked foe every 5 ticks; dead ones are skipped
        List<LivingEntity> marked = foes.subList(0, Math.min(6, foes.size()));
        SkillEffects.every(14 + 5 * marked.size(), age -> {
            if (!p.isAlive()) return true;
            // Foe k is marked at age 14 + 5k. With six foes the marks land at 14, 19, 24, 29, 34
            // and 39, and the effect lasts 44 ticks. Each hit follows its mark by 3 ticks.
            int k = (age - 14) / 5;
            if (age < 14 || (age - 14) % 5 != 0 || k >= marked.size()) return false;
            LivingEntity foe = marked.get(k);
            if (!foe.isAlive()) return false;
            Vfx.at(level, Vfx.Kind.P1B_MOONFALL, foe.position()).entity(foe)
                    .param(1).life(20).send();
            SkillEffects.every(3, elapsed -> {
                if (elapsed < 3) return false;
                if (foe.isAlive()) {
                    SkillFx.hurt(p, foe, 10f, Skill.MOONFALL_HOWL);
                    SkillMoves.effect(foe, MobEffects.SLOWNESS, 60, 1, p);
                }
                return true;
            });
            return false;
        });
        return true;
    }

    // ===== mobility =====

    /** Cloudstep: a slow ten-second timed flight. */
    static boolean cloudstep(ServerPlayer p) {
        startFlight(p, Skill.CLOUDSTEP, p.level().getGameTime() + 200);
        return true;
    }

    // ===== mount =====

    /**
     * Pegasus Knight: summons a tamed pegasus next to the player and mounts it. If the player
     * already owns one, it is recalled and healed instead, with a longer cooldown.
     */
    static boolean pegasusKnight(ServerPlayer p) {
        ServerLevel level = p.level();
        Pegasus mount = null;
        // Only the first live pegasus the player owns in this level is used.
        for (Pegasus m : level.getEntities(ModEntities.PEGASUS, m -> m.isAlive() && m.isOwnedBy(p))) {
            mount = m;
            break;
        }
        // Casting while riding one's own pegasus fails.
        if (mount != null && p.getVehicle() == mount) {
            Skills.fail(p, Component.translatable("skill.pelvanor_tempest.pegasus_knight.riding"));
            return false;
        }
        Vec3 at = p.position().add(SkillFx.horizontalLook(p).scale(2));
        // If the spot two blocks ahead is blocked, the pegasus appears at the player's own
        // position, which is not checked.
        if (!level.noCollision(ModEntities.PEGASUS.getSpawnAABB(at.x, at.y, at.z))) at = p.position();
        if (mount == null) {
            mount = ModEntities.PEGASUS.create(level, EntitySpawnReason.MOB_SUMMONED);
            if (mount == null) return false;
            mount.snapTo(at.x, at.y, at.z, p.getYRot(), 0);
            mount.tame(p);
            mount.setHealth(mount.getMaxHealth());
            level.addFreshEntity(mount);
        } else {
            // recall: drop riders, move beside the player, heal and renew
            mount.ejectPassengers();
            if (mount.isPassenger()) mount.stopRiding();
            mount.snapTo(at.x, at.y, at.z, p.getYRot(), 0);
            mount.heal(mount.getMaxHealth());
            mount.renew();
            SkillEffects.cooldownOverride = 100;
        }
        Vfx.at(level, Vfx.Kind.P1B_PEGASUS, at).entity(mount).target(p).life(30).send();
        SkillFx.cue(level, at, ModSounds.PEGASUS_CALL, 2.5F);
        // mount up after 8 ticks if the player is free and close enough
        Pegasus ride = mount;
        SkillEffects.every(8, age -> {
            if (age < 8) return false;
            // 36 is six blocks squared. Mounting is skipped if the player is already riding
            // something or has moved away.
            if (p.isAlive() && ride.isAlive() && p.getVehicle() == null && p.distanceToSqr(ride) < 36)
                p.startRiding(ride);
            return true;
        });
        return true;
    }

    /**
     * Drops all state held here, including active flights, stances and marks.
     */
    static void clear() {
        STANCES.clear();
        FLIGHTS.clear();
        TRAILS.clear();
        KILLS.clear();
        SILENCED.clear();
        JAMMED.clear();
        PARALYZED.clear();
    }
}
