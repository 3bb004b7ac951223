/*
 * Implements the server side of many skill casts. Each static caster takes the casting
 * ServerPlayer and returns true when the cast went ahead, or false after Skills.fail. Casters send
 * Vfx cues and sounds, choose victims and allies through SkillFx.around, SkillFx.cone, lookTarget
 * and friends, then apply damage, effects, motion and attribute buffs. Delayed or lasting parts
 * run through SkillEffects.every, whose callback gets the tick age and returns true to stop. Three
 * static collections carry state across casts: overlay display UUIDs, panic end ticks of feared
 * mobs, and sustained visual ids per player and skill; clear() empties all three, and register()
 * installs the hook that culls stray overlays.
 */
package com.pelvanor.tempest.skill;

import com.mojang.math.Transformation;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.combat.Hurts;
import com.pelvanor.tempest.vfx.Vfx;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.tag.convention.v2.ConventionalBlockTags;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Brightness;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** Hand-built animation casters — the rest of the catalogue. */
final class SkillMoves {

    private SkillMoves() {}
    static final String PARTNER_TAG = "tempest_partner";

    /** Ore-sense overlay blocks — tagged so they can't outlive the server. */
    private static final String ORE_TAG = "tempest_ore_sense";
    /**
     * UUIDs of ore overlay displays spawned by oreSense and not yet removed. The set lives only in
     * memory, so a tagged overlay that loads later without a matching entry is discarded by the
     * hook in register(). This covers, for example, an overlay saved before a server stop.
     */
    private static final java.util.Set<java.util.UUID> LIVE_DISPLAYS = new java.util.HashSet<>();

    private static final int BLACK_LIGHTNING_GATHER = 6;
    private static final int BEELZEBUB_GATHER = 8;
    private static final int THROW_WINDUP = 3;
    private static final int SPATIAL_OPEN = 4;
    private static final int ULTRASOUND_BREATH = 5;
    private static final int STEALTH_SINK = 5;
    private static final int VORTEX_GATHER = 3;
    private static final int DRAGON_FEAR_GATHER = 6;

    /**
     * Must run once at start-up. The hook fires for entities loaded into a server level and
     * ignores anything without the overlay tag. It discards tagged displays whose UUID is absent
     * from LIVE_DISPLAYS, so only overlays created and still tracked in this session survive a
     * load.
     */
    static void register() {
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (!entity.entityTags().contains(ORE_TAG)) return;
            if (!LIVE_DISPLAYS.contains(entity.getUUID())) entity.discard();
        });
    }

    /**
     * Drops all static state at once. After this, any overlay still in a level is no longer listed
     * and will be discarded the next time it loads. Feared mobs read as calm, and sustained
     * visuals can no longer be found by endLasting; they simply run out their own life.
     */
    static void clear() { LIVE_DISPLAYS.clear(); FEARED.clear(); LASTING.clear(); }

    /** Mobs currently feared → the game tick their panic ends at. */
    private static final java.util.Map<net.minecraft.world.entity.Mob, Long> FEARED = new java.util.WeakHashMap<>();

    /**
     * True only while the stored end tick is still ahead of the level's game time. A mob that was
     * never feared, or whose entry the weak map has dropped, reads as not feared. Example: feared
     * at tick 1000 for 80 ticks, it is feared through tick 1079 and calm from 1080.
     */
    static boolean feared(net.minecraft.world.entity.Mob mob) {
        Long until = FEARED.get(mob);
        return until != null && until > mob.level().getGameTime();
    }

    /** Lasting auras (berserk, iron wall, …) keyed by player and skill, so
     *  ending the effect fades exactly the sustain it started. */
    private static final java.util.Map<java.util.UUID, java.util.EnumMap<Skill, Integer>> LASTING =
            new java.util.HashMap<>();

    /** Start a lasting visual tied to a buff; any earlier one for the same
     *  skill is ended. */
    static void lasting(ServerPlayer p, Skill skill,
                        com.pelvanor.tempest.vfx.Vfx.Cue cue) {
        // A fresh id is taken and attached before sending, so this sustained cue can later be
        // ended by that id alone.
        int id = com.pelvanor.tempest.vfx.Vfx.nextId();
        cue.id(id).send();
        // put returns the id previously stored for this player and skill, if any, and the
        // per-player EnumMap is created lazily on the first call. The new cue is already sent
        // before the old one is ended, so a recast swaps visuals without a gap instead of layering
        // a second aura.
        Integer old = LASTING.computeIfAbsent(p.getUUID(),
                u -> new java.util.EnumMap<>(Skill.class)).put(skill, id);
        if (old != null) com.pelvanor.tempest.vfx.Vfx.end(p.level(), old, p.position());
    }

    /**
     * Ends one skill's sustained cue for this player and forgets it. With no entry for the player
     * or the skill, nothing is sent, so it can be called after the visual was already replaced or
     * cleared.
     */
    static void endLasting(ServerPlayer p, Skill skill) {
        var mine = LASTING.get(p.getUUID());
        Integer id = mine == null ? null : mine.remove(skill);
        if (id != null) com.pelvanor.tempest.vfx.Vfx.end(p.level(), id, p.position());
    }

    /**
     * Ends every sustained cue of the player. The whole per-player map is removed first, so a
     * later lasting call starts from an empty map.
     */
    static void endAllLasting(ServerPlayer p) {
        var mine = LASTING.remove(p.getUUID());
        if (mine != null) for (int id : mine.values())
            com.pelvanor.tempest.vfx.Vfx.end(p.level(), id, p.position());
    }

    /**
     * Drops the player's entries without sending any end cue, unlike endAllLasting; those visuals
     * are left to expire on their own life.
     */
    static void forgetLasting(java.util.UUID player) { LASTING.remove(player); }

    /**
     * Collects allies in a true sphere: the box query is trimmed by squared distance to living
     * entities within the radius. The caster, any non-spectator player, pets tamed by the caster
     * and anything Summons.isAlly accepts all count. The caster is included whenever inside the
     * radius, so callers that want only others skip e == p. An empty list comes back when nothing
     * qualifies.
     */
    static java.util.List<LivingEntity> friends(ServerPlayer p, Vec3 center, double radius) {
        java.util.List<LivingEntity> out = new java.util.ArrayList<>();
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(center, center).inflate(radius),
                candidate -> candidate.isAlive() && candidate.distanceToSqr(center) <= radius * radius)) {
            if (e == p || (e instanceof Player other && !other.isSpectator())
                    || (e instanceof net.minecraft.world.entity.TamableAnimal pet && pet.isOwnedBy(p))
                    || Summons.isAlly(p, e)) out.add(e);
        }
        return out;
    }

    /**
     * Undead either by the vanilla entity-type tag or by carrying the UNDEAD perk through
     * Reincarnation, so entities outside the tag can still count. Holy and regeneration effects
     * below use this to split undead from the living.
     */
    static boolean undead(LivingEntity e) {
        return e.is(net.minecraft.tags.EntityTypeTags.UNDEAD)
                || com.pelvanor.tempest.species.Reincarnation.has(e, com.pelvanor.tempest.species.Species.Perk.UNDEAD);
    }

    /** Vanilla bosses and the mod's own bosses. */
    static boolean boss(LivingEntity e) {
        // Matches four vanilla types by exact type, or any TempestBoss instance. devourable,
        // temptation and hurl use it to keep these targets out.
        net.minecraft.world.entity.EntityType<?> type = e.getType();
        return type == net.minecraft.world.entity.EntityTypes.WITHER
                || type == net.minecraft.world.entity.EntityTypes.ENDER_DRAGON
                || type == net.minecraft.world.entity.EntityTypes.WARDEN
                || type == net.minecraft.world.entity.EntityTypes.ELDER_GUARDIAN
                || e instanceof com.pelvanor.tempest.boss.TempestBoss;
    }

    /** Harmful effect attributed to its source. */
    static void effect(LivingEntity e, Holder<MobEffect> effect, int ticks,
                       int amplifier, net.minecraft.world.entity.@Nullable Entity source) {
        // MobEffectInstance with ambient off, particles hidden and the icon shown. Passing the
        // source attributes the effect to the caster.
        e.addEffect(new MobEffectInstance(effect, ticks, amplifier, false, false, true), source);
    }

    static void buff(LivingEntity e, Holder<MobEffect> effect, int ticks, int amplifier) {
        // Beneficial counterpart: ambient on, particles hidden, icon shown, and no source entity.
        e.addEffect(new MobEffectInstance(effect, ticks, amplifier, true, false, true));
    }

    /** Mark a mob as panicked: stop attacking and run away for {@code ticks};
     *  existing fear simply refreshes. */
    static void fear(net.minecraft.world.entity.Mob mob, Vec3 from, int ticks) {
        // An absolute end tick lets feared() answer without a timer, and a later fear just
        // overwrites it. Clearing the target drops the mob's current attack before it starts
        // running.
        FEARED.put(mob, mob.level().getGameTime() + ticks);
        mob.setTarget(null);
        // The flee task lasts as long as the fear but stops early if the mob dies. It repaths on
        // ages 1, 11, 21 and so on rather than every tick, which gives navigation time to move.
        SkillEffects.every(ticks, age -> {
            if (!mob.isAlive()) return true;
            // Only pathfinding mobs are sent running. Other mobs are still marked feared and lose
            // their target, but they are not moved.
            if (age % 10 == 1 && mob instanceof net.minecraft.world.entity.PathfinderMob runner) {
                Vec3 away = runner.position().subtract(from);
                // The direction is flattened to the horizontal and normalised. A mob within 0.01
                // blocks of the source flees along +X instead, which avoids normalising a
                // near-zero vector.
                away = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0)
                        : new Vec3(away.x, 0, away.z).normalize();
                // A point 8 blocks away, recomputed from the mob's current position on each
                // repath, at speed modifier 1.45. Example: a mob 3 blocks east of the source heads
                // for a point 11 blocks east of it.
                Vec3 dest = runner.position().add(away.scale(8));
                runner.getNavigation().moveTo(dest.x, dest.y, dest.z, 1.45);
            }
            return false;
        });
    }

    /** Summons rise through the floor: they start hidden underground and are
     *  eased up to the surface over {@code ticks}, frozen and invulnerable. */
    static void rise(net.minecraft.world.entity.Mob mob, Vec3 at, int ticks) {
        // Buried 0.3 blocks deeper than the mob is tall, so even the top of its box starts under
        // the surface. A 1.8-tall mob starts 2.1 below.
        double depth = mob.getBbHeight() + 0.3;
        // AI off, invulnerable and noPhysics, so it cannot act, be hurt or collide with the ground
        // while being moved through it. All three are restored on the final tick.
        mob.setNoAi(true);
        mob.setPermanentlyInvulnerable(true);
        mob.noPhysics = true;
        mob.setPos(at.x, at.y - depth, at.z);
        SkillEffects.every(ticks, age -> {
            if (!mob.isAlive()) return true;
            // k runs from 0 to 1 over the rise. The first 30% lifts linearly to 15% of the depth,
            // and the rest follows a smoothstep to full height. Example: at k = 0.65, x = 0.5,
            // smoothstep is 0.5 and e = 0.575, so a 2.1-deep mob sits 0.89 below.
            double k = Math.min(1.0, age / (double) ticks);
            // Ease out of the earth, ease in at full height.
            double x = Math.max(0, (k - 0.3) / 0.7);
            double e = k < 0.3 ? 0.15 * k / 0.3 : 0.15 + 0.85 * x * x * (3 - 2 * x);
            mob.setPos(at.x, at.y - depth * (1.0 - e), at.z);
            // Released once age reaches the rise length; from then on the mob stands at its final
            // height with AI and physics back.
            if (age >= ticks) {
                mob.noPhysics = false;
                mob.setPermanentlyInvulnerable(false);
                mob.setNoAi(false);
            }
            return false;
        });
    }

    // ---- Engine cues ---------------------------------------------------------

    static Vec3 center(net.minecraft.world.entity.Entity e) {
        // Bounding-box centre, used instead of position (the feet) wherever a cue, a pull or a
        // distance test should aim at the middle of the body.
        return e.getBoundingBox().getCenter();
    }

    /** Set an entity's motion and flag it for sync. */
    static void velocity(net.minecraft.world.entity.Entity e, Vec3 v) {
        // Casters route their motion changes through here, so the sync flags always travel with
        // the new vector.
        e.setDeltaMovement(v);
        e.needsSync = true;
        // Players move themselves client-side; send them the new velocity too.
        if (e instanceof Player) e.syncVelocity = true;
    }

    /**
     * Uniform point in a disc of the given radius around c, raised by a random amount up to
     * height. Taking the square root of the random radius spreads points evenly by area; without
     * it they would bunch near the centre. With height 0 the point stays level with c.
     */
    static Vec3 randomIn(ServerPlayer p, Vec3 c, double radius, double height) {
        double a = p.getRandom().nextDouble() * Math.PI * 2;
        double r = Math.sqrt(p.getRandom().nextDouble()) * radius;
        return c.add(Math.cos(a) * r, p.getRandom().nextDouble() * height, Math.sin(a) * r);
    }

    // ---- Divine attributes -----------------------------------------------------

    /** Heals the caster and friends within 6 blocks and cures poison and
     *  wither. Scales with power and support mastery. */
    static boolean heal(ServerPlayer p) {
        ServerLevel l = p.level();
        // With power 1 and a support multiplier of 1, the caster regains 6 health and each other
        // friend 70% of that, 4.2.
        float amount = 6f * SkillFx.power(p)
                * Mastery.support(Mastery.castingRank(p));
        Vfx.at(l, Vfx.Kind.HEAL, p.position()).entity(p).size(6).life(30).send();
        for (LivingEntity e : friends(p, p.position(), 6)) {
            e.heal(e == p ? amount : amount * 0.7f);
            e.removeEffect(MobEffects.POISON);
            e.removeEffect(MobEffects.WITHER);
            if (e != p) Vfx.at(l, Vfx.Kind.HEAL_TARGET, e.position()).entity(e).life(24).send();
        }
        SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.HOLY_HEAL, 1.2f);
        return true;
    }

    /** Holy field at the cast point: foes inside are slowed and weakened,
     *  undead among them are smitten, and living friends regenerate. */
    static boolean holyField(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 c = p.position();
        // The field stays at the cast point c, and leaving it does not drag it along.
        Vfx.at(l, Vfx.Kind.HOLY_FIELD, c).size(8).life(200).send();
        SkillFx.cue(l, c, com.pelvanor.tempest.ModSounds.HOLY_FIELD, 3f);
        // Pulses every 10 ticks for 200 ticks. Slowness and weakness last 25 ticks, longer than
        // the gap between pulses, so they stay on while a foe remains inside. Undead are smitten
        // only when age is divisible by 20, for 3 damage each.
        SkillEffects.every(200, age -> {
            if (age % 10 == 0) {
                for (LivingEntity e : SkillFx.around(p, c, 8, true)) {
                    effect(e, MobEffects.SLOWNESS, 25, 1, p);
                    effect(e, MobEffects.WEAKNESS, 25, 1, p);
                    if (undead(e) && age % 20 == 0) {
                        SkillFx.hurt(p, e, 3f, Skill.HOLY_FIELD);
                        Vfx.at(l, Vfx.Kind.HOLY_SMITE, center(e)).entity(e)
                                .dir(c.add(0, 10.8, 0).subtract(center(e))).life(14).send();
                        SkillFx.cue(l, center(e), com.pelvanor.tempest.ModSounds.HOLY_SMITE, 0.8f);
                    }
                }
                // The field sustains you and your allies; undead only burn.
                for (LivingEntity ally : friends(p, c, 8))
                    if (!undead(ally)) buff(ally, MobEffects.REGENERATION, 30, 0);
            }
            // A fade sound one tick before the 200-tick field cue ends.
            if (age == 199)
                SkillFx.sound(l, c, com.pelvanor.tempest.PelvanorTempest.SOUND_FADE, 1.5f, 1.1f);
            return false;
        });
        return true;
    }

    // ---- Great sage ------------------------------------------------------------

    /** Predator: swallows a weakened target in reach, or devours water in
     *  view and learns from it; anything stronger resists. */
    static boolean predator(ServerPlayer p) {
        // Living targets within 5 blocks are tried first. Only when none is in view does the cast
        // fall back to water, and with neither it fails.
        ServerLevel l = p.level();
        // Living targets first.
        LivingEntity target = SkillFx.lookTarget(p, 5.0, 0.5);
        if (target == null) {
            // Otherwise water within reach.
            Vec3 eye = p.getEyePosition();
            // A 5-block ray along the look that stops on block outlines or on water sources;
            // flowing water does not stop it.
            BlockHitResult water = l.clip(new ClipContext(eye, eye.add(p.getLookAngle().scale(5)),
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, p));
            if (water.getType() == HitResult.Type.BLOCK && !l.getFluidState(water.getBlockPos()).is(FluidTags.WATER)) {
                // A hit right at the edge of a neighbouring water source
                // counts as that source.
                BlockPos past = water.getBlockPos().relative(
                        Direction.getApproximateNearest(p.getLookAngle().x, 0, p.getLookAngle().z));
                // The neighbour is picked by the horizontal look axis. The hit point must lie
                // within 0.6 blocks of that block (squared distance below 0.36) for the hit to
                // count as that source.
                if (l.getFluidState(past).isSourceOfType(net.minecraft.world.level.material.Fluids.WATER)
                        && new net.minecraft.world.phys.AABB(past).distanceToSqr(water.getLocation()) < 0.36) {
                    // The hit is rewritten to point at the water block, so the check below treats
                    // it as a water hit.
                    water = new BlockHitResult(water.getLocation(), water.getDirection(), past, false);
                }
            }
            // Success needs no creature: the caster drinks the water visually and may learn a
            // water skill.
            if (water.getType() == HitResult.Type.BLOCK && l.getFluidState(water.getBlockPos()).is(FluidTags.WATER)) {
                Vfx.at(l, Vfx.Kind.DEVOUR_WATER, water.getLocation()).target(p).life(14).send();
                SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.DEVOUR, 1.0f);
                SkillFx.cue(l, water.getLocation(), com.pelvanor.tempest.ModSounds.WATER_SPLASH, 0.6f);
                // Water teaches WATER_BLADE first; HYDRAULIC_PROPULSION is tried only when that
                // call returns false. The analysis message appears only for a learn call that
                // returned true, and the cast succeeds even when nothing new is learned.
                if (Skills.learn(p, Skill.WATER_BLADE))
                    analysis(p, Skill.WATER_BLADE, net.minecraft.network.chat.Component.translatable("block.minecraft.water"));
                else if (Skills.learn(p, Skill.HYDRAULIC_PROPULSION))
                    analysis(p, Skill.HYDRAULIC_PROPULSION, net.minecraft.network.chat.Component.translatable("block.minecraft.water"));
                return true;
            }
            Skills.fail(p, net.minecraft.network.chat.Component.translatable("skill.pelvanor_tempest.no_target"));
            return false;
        }
        // Fraction 0.3 means at or below 30% of maximum health, unless the caster's power
        // threshold is higher.
        if (!devourable(p, target, 0.3f)) {
            Skills.fail(p, net.minecraft.network.chat.Component.translatable(
                    "skill.pelvanor_tempest.predator.resists", target.getDisplayName()));
            return false;
        }
        swallow(p, target, Skill.PREDATOR);
        return true;
    }

    /**
     * Decides whether a living target can be eaten. TempestBoss instances decide for themselves,
     * and players, NPCs and other bosses never can. Everyone else qualifies at or below the larger
     * of 6 × power and maxHealth × fraction. With power 1 and fraction 0.3, a 20-health mob needs
     * 6 or less and a 100-health mob 30 or less.
     */
    static boolean devourable(ServerPlayer p, LivingEntity t, float fraction) {
        if (t instanceof com.pelvanor.tempest.boss.TempestBoss b) return b.devourableBy(p);
        if (t instanceof Player || t instanceof net.minecraft.world.entity.npc.Npc || boss(t)) return false;
        return t.getHealth() <= Math.max(6f * SkillFx.power(p), t.getMaxHealth() * fraction);
    }

    /**
     * Default form, pulling the prey into the caster.
     */
    static void swallow(ServerPlayer p, LivingEntity prey, Skill skill) {
        swallow(p, prey, skill, null);
    }

    /** Swallow animation. {@code into} overrides the point the prey is
     *  pulled to; without it the prey is drawn into the caster. */
    static void swallow(ServerPlayer p, LivingEntity prey, Skill skill, @Nullable Vec3 into) {
        ServerLevel l = p.level();
        // A fixed modifier id, so removing and re-adding it each tick replaces the shrink instead
        // of stacking it.
        Identifier shrink = com.pelvanor.tempest.PelvanorTempest.id("predator_swallow");
        Vec3 start = prey.position();
        // AI is switched off for the pull, so a mob does not walk against the forced positions.
        if (prey instanceof net.minecraft.world.entity.Mob mob) mob.setNoAi(true);
        SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.DEVOUR, 1.2f);
        // The DEVOUR cue is sent only for a pull into the caster; with an override point no such
        // cue is sent here.
        if (into == null) Vfx.at(l, Vfx.Kind.DEVOUR, start).entity(prey).target(p).life(9).send();
        // Runs nine ticks. Position and shrink are updated every tick and the prey is devoured
        // once age reaches 8; if it dies first, the task stops without devouring.
        SkillEffects.every(9, age -> {
            if (!prey.isAlive()) return true;
            // t = age / 8, capped at 1, and the pull uses t², so it starts slow and speeds up. At
            // age 4, t = 0.5: the prey has covered 25% of the way and is shrunk by 42.5%.
            float t = Math.min(1f, age / 8f);
            // The pull accelerates.
            Vec3 to = into != null ? into : p.position().add(0, p.getBbHeight() * 0.3, 0);
            Vec3 pos = start.lerp(to, t * t);
            prey.setPos(pos.x, pos.y, pos.z);
            AttributeInstance scale = prey.getAttribute(Attributes.SCALE);
            if (scale != null) {
                scale.removeModifier(shrink);
                // -0.85 × t with ADD_MULTIPLIED_TOTAL leaves the prey at 15% size by t = 1. An
                // entity without a SCALE attribute is still moved but not shrunk.
                scale.addTransientModifier(new AttributeModifier(shrink, -0.85 * t,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
            if (age < 8) return false;
            devoured(p, prey, skill);
            return true;
        });
    }

    /**
     * Max health, type and name are read before the killing blow, so they stay available once the
     * prey has died.
     */
    private static void devoured(ServerPlayer p, LivingEntity prey, Skill skill) {
        ServerLevel l = p.level();
        float maxHp = prey.getMaxHealth();
        net.minecraft.world.entity.EntityType<?> type = prey.getType();
        Component name = prey.getDisplayName();
        // An overwhelming 100000 damage from the skill's source.
        prey.hurtServer(l, SkillFx.source(p, skill), 100000);
        // It heals, feeds and refills magicules a little.
        p.heal(Math.min(10f, maxHp * 0.3f));
        p.getFoodData().eat(4, 0.6f);
        // Magicules rise by half the prey's max health, clamped to the caster's maximum; a
        // 20-health prey adds 10.
        p.setAttached(Skills.MAGICULES,
                Math.min(Skills.maxMagicules(p), Skills.magicules(p) + maxHp * 0.5f));
        com.pelvanor.tempest.species.Evolution.gainFrom(p, prey, 1.0);
        Vfx.at(l, Vfx.Kind.GULP, center(p)).entity(p).life(10).send();
        SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.GULP, 1.0f);
        // SkillEffects.PREY maps the prey's entity type to a skill it can teach. With no entry, or
        // when learn returns false, no analysis is shown.
        Skill learned = com.pelvanor.tempest.skill.SkillEffects.PREY.get(type);
        if (learned != null && Skills.learn(p, learned)) analysis(p, learned, name);
    }

    /**
     * Chat line in aqua italics naming the source, the skill kind and the skill, followed by a
     * notice sound. Callers reach it only after a learn call returned true.
     */
    private static void analysis(ServerPlayer p, Skill learned, Component from) {
        p.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                "skill.pelvanor_tempest.predator.analysis", from,
                net.minecraft.network.chat.Component.translatable(learned.kind.nameKey()),
                Skills.name(learned)).withStyle(net.minecraft.ChatFormatting.AQUA, net.minecraft.ChatFormatting.ITALIC));
        SkillFx.sound(p.level(), p.position(), com.pelvanor.tempest.ModSounds.SAGE_NOTICE, 1f, 1f);
    }

    // ---- Black lightning ---------------------------------------------------

    static boolean blackLightning(ServerPlayer p) {
        ServerLevel l = p.level();
        // The strike point is fixed at cast time, so turning during the charge does not move it.
        Vec3 at = SkillFx.aimPoint(p, 40);
        // Charge the sky; the bolt arrives after a beat.
        Vfx.at(l, Vfx.Kind.BLACK_LIGHTNING, at).entity(p).size(3.5).param(1).life(46).send();
        SkillFx.sound(l, at, com.pelvanor.tempest.ModSounds.BLACK_LIGHTNING_CHARGE, 2f, 1f);
        // The bolt lands at age 6; if the caster has died by then, the task ends and nothing
        // strikes.
        SkillEffects.every(6, age -> {
            if (!p.isAlive()) return true;
            if (age < 6) return false;
            // The cast form uses radius 3.5, 12 damage and the circle sound. strikeBlack is the
            // entry point for callers that pick their own values.
            blackLightningHits(p, at, 3.5, 12f, Skill.BLACK_LIGHTNING, true);
            return true;
        });
        return true;
    }

    /** A black-lightning strike. {@code circle} draws the big double ring. */
    static void strikeBlack(ServerPlayer p, Vec3 at, double radius, float damage,
                            Skill skill, boolean circle) {
        // No delay here: visual, scar and hits happen in the same call.
        Vfx.at(p.level(), Vfx.Kind.BLACK_LIGHTNING, at).size(radius)
                .param(circle ? 1 : 0).life(40).send();
        blackLightningHits(p, at, radius, damage, skill, circle);
    }

    /**
     * Shared by the delayed cast and strikeBlack. The circle form plays the louder sound, the
     * scorch scar covers 70% of the radius, and every harmable entity in range is hurt and knocked
     * back.
     */
    private static void blackLightningHits(ServerPlayer p, Vec3 at, double radius,
                                           float damage, Skill skill, boolean circle) {
        ServerLevel l = p.level();
        SkillFx.cue(l, at, circle ? com.pelvanor.tempest.ModSounds.BLACK_LIGHTNING
                : com.pelvanor.tempest.ModSounds.LIGHTNING_STRIKE, circle ? 4f : 2.5f);
        com.pelvanor.tempest.world.WorldScars.carve(l, at, radius * 0.7,
                com.pelvanor.tempest.world.WorldScars.Style.SCORCH, p, skill);
        for (LivingEntity e : SkillFx.around(p, at, radius, false)) {
            SkillFx.hurt(p, e, damage, skill);
            SkillFx.push(e, at, 0.4, 0.35);
        }
    }

    // ---- Beelzebub ----------------------------------------------------------

    static boolean beelzebub(ServerPlayer p) {
        ServerLevel l = p.level();
        // Look flattened to the horizontal. When looking almost straight up or down there is no
        // usable direction, so the maw opens on the caster instead of 5 blocks ahead.
        Vec3 look = p.getLookAngle().multiply(1, 0, 1);
        Vec3 c = look.lengthSqr() < 1.0E-4 ? p.position() : p.position().add(look.normalize().scale(5));
        Vfx.at(l, Vfx.Kind.BEELZEBUB, c).entity(p).size(9).param(8).life(30).send();
        SkillFx.sound(l, c, com.pelvanor.tempest.ModSounds.VOID_CHARGE, 2f, 1f);
        // After 8 ticks, every foe within 9 blocks of the maw, fixed at cast, is either swallowed
        // or hurt and pulled.
        SkillEffects.every(8, age -> {
            if (!p.isAlive()) return true;
            if (age < 8) return false;
            SkillFx.cue(l, c, com.pelvanor.tempest.ModSounds.BEELZEBUB, 4f);
            for (LivingEntity e : SkillFx.around(p, c, 9, false)) {
                // Half health (fraction 0.5) is the bar here, more lenient than Predator's 30%.
                // Swallowed prey is drawn to a point 2.6 blocks above the maw.
                if (devourable(p, e, 0.5f)) {
                    swallow(p, e, Skill.BEELZEBUB, c.add(0, 2.6, 0));
                } else {
                    SkillFx.hurt(p, e, 8f, Skill.BEELZEBUB);
                    // Foes that resist take 8 damage and are flung toward the maw at speed 0.9
                    // with 0.2 lift. One already at the centre is not moved.
                    Vec3 to = c.subtract(e.position());
                    if (to.lengthSqr() > 1.0E-4) velocity(e, to.normalize().scale(0.9).add(0, 0.2, 0));
                    Vfx.at(l, Vfx.Kind.DARK_TENDRIL, c).entity(e).life(16).send();
                }
            }
            return true;
        });
        return true;
    }

    // ---- Water techniques ------------------------------------------------------

    /** A water blade fired after a short wind-up; it douses what it hits. */
    static boolean waterBlade(ServerPlayer p) {
        ServerLevel l = p.level();
        // Wind-up cue with a zero direction for the 3 ticks before the shot.
        Vfx.at(l, Vfx.Kind.WATER_BLADE, p.getEyePosition()).entity(p).dir(Vec3.ZERO).life(3).send();
        SkillFx.cue(l, p.getEyePosition(), com.pelvanor.tempest.ModSounds.WATER_SPLASH, 0.4f, 1.4f);
        SkillEffects.every(3, age -> {
            if (!p.isAlive()) return true;
            if (age < 3) return false;
            // Eye and look are read when the blade fires, not at cast, so the player can re-aim
            // during the wind-up.
            Vec3 eye = p.getEyePosition();
            Vec3 dir = p.getLookAngle();
            SkillFx.cue(l, eye, com.pelvanor.tempest.ModSounds.WATER_SLASH, 1f);
            // Launched 0.6 blocks ahead and 0.2 below the eye at 2.8 times the look. The callback
            // gets the entity hit, or null, and the impact point. The splash and sound play either
            // way; damage, push and extinguishing apply only to an entity.
            SkillEffects.bolt(p, eye.add(dir.scale(0.6)).subtract(0, 0.2, 0), dir.scale(2.8),
                    26, 0.3, true, Vfx.Kind.WATER_BLADE, 0, (e, pos) -> {
                        if (e != null) {
                            SkillFx.hurt(p, e, 7f, Skill.WATER_BLADE);
                            SkillFx.push(e, p.position(), 0.5, 0.15);
                            e.clearFire();
                        }
                        Vfx.at(l, Vfx.Kind.WATER_IMPACT, pos).dir(dir).life(16).send();
                        SkillFx.cue(l, pos, com.pelvanor.tempest.ModSounds.WATER_SPLASH, 0.8f);
                    });
            return true;
        });
        return true;
    }

    static boolean stickyThread(ServerPlayer p) {
        ServerLevel l = p.level();
        SkillEffects.every(3, age -> {
            if (!p.isAlive()) return true;
            if (age < 3) return false;
            Vec3 eye = p.getEyePosition();
            Vec3 dir = p.getLookAngle();
            SkillFx.cue(l, eye, com.pelvanor.tempest.ModSounds.THREAD_SHOT, 1f);
            SkillEffects.bolt(p, eye.add(dir.scale(0.6)), dir.scale(2.4), 20, 0.35, false, Vfx.Kind.STICKY_THREAD, 0, (e, pos) -> {
                if (e == null) return;
                SkillFx.hurt(p, e, 2f, Skill.STICKY_THREAD);
                effect(e, MobEffects.SLOWNESS, 100, 3, p);
                effect(e, MobEffects.WEAKNESS, 100, 0, p);
                Vfx.at(l, Vfx.Kind.WEB_WRAP, e.position()).entity(e).life(100).send();
            });
            return true;
        });
        return true;
    }

    // ---- Thunderclap motion ------------------------------------------------------

    static boolean spatialMotion(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 eye = p.getEyePosition();
        Vec3 dir = p.getLookAngle();
        // A 14-block block ray. On a miss the full 14 is tried; on a hit the search starts 0.8
        // blocks short of the wall, so the body does not end up in it.
        BlockHitResult hit = SkillFx.blockHit(p, 14);
        double dist = hit.getType() == HitResult.Type.MISS ? 14 : hit.getLocation().distanceTo(eye) - 0.8;
        Vec3 dest = null;
        // Step back from the blind point until the body fits.
        for (double d = dist; d >= 2; d -= 0.5) {
            // Feet position for each candidate along the eye ray, found by dropping the eye
            // height. Candidates step back 0.5 at a time down to 2: a wall at 6.3 tries 5.5, then
            // 5.0, 4.5 and so on.
            Vec3 feet = eye.add(dir.scale(d)).subtract(0, p.getEyeHeight(), 0);
            // The player's current box, shifted to the candidate, must be free of collisions.
            if (l.noCollision(p, p.getBoundingBox().move(feet.subtract(p.position())))) {
                dest = feet;
                break;
            }
        }
        // With no free spot at least 2 blocks out, the cast fails before any cue is sent.
        if (dest == null) {
            Skills.fail(p, net.minecraft.network.chat.Component.translatable("skill.pelvanor_tempest.no_room"));
            return false;
        }
        // The departure point is where the player IS; capture both before
        // anything flickers.
        Vec3 from = p.position();
        Vec3 to = dest;
        Vfx.at(l, Vfx.Kind.SPATIAL_RIFT, from).entity(p).dir(to.subtract(from)).life(26).send();
        SkillFx.cue(l, from, com.pelvanor.tempest.ModSounds.SPATIAL_WARP, 0.5f, 1.5f);
        // Teleports after 4 ticks if the caster is still alive. from and to were fixed earlier, so
        // the destination does not follow the look. Resetting fall distance keeps a downward blink
        // from ending in fall damage.
        SkillEffects.every(4, age -> {
            if (!p.isAlive()) return true;
            if (age < 4) return false;
            p.teleportTo(to.x, to.y, to.z);
            p.resetFallDistance();
            SkillFx.cue(l, from, com.pelvanor.tempest.ModSounds.SPATIAL_WARP, 1f);
            SkillFx.cue(l, to, com.pelvanor.tempest.ModSounds.SPATIAL_WARP, 1f);
            return true;
        });
        return true;
    }

    static boolean ultrasound(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 eye = p.getEyePosition();
        Vec3 dir = p.getLookAngle();
        // Cue half a block ahead of the eye in the look direction; the damage comes 5 ticks later.
        Vfx.at(l, Vfx.Kind.ULTRASOUND, eye.add(dir.scale(0.5))).entity(p).dir(dir).size(10).life(17).send();
        SkillFx.sound(l, eye, com.pelvanor.tempest.ModSounds.LIFE_DRAIN, 0.7f, 1.5f);
        SkillEffects.every(5, age -> {
            if (!p.isAlive()) return true;
            if (age < 5) return false;
            SkillFx.cue(l, p.getEyePosition(), com.pelvanor.tempest.ModSounds.ULTRASOUND, 1.5f);
            // Foes in SkillFx.cone(p, 10, 40), taken when the blast fires, each get 5 damage,
            // slowness II for 60 ticks, nausea for 100 and a push away from the caster.
            for (LivingEntity e : SkillFx.cone(p, 10, 40)) {
                SkillFx.hurt(p, e, 5f, Skill.ULTRASOUND);
                effect(e, MobEffects.SLOWNESS, 60, 1, p);
                effect(e, MobEffects.NAUSEA, 100, 0, p);
                SkillFx.push(e, p.position(), 0.8, 0.2);
            }
            return true;
        });
        return true;
    }

    // ---- Lightning motion ----------------------------------------------------

    static boolean stealth(ServerPlayer p) {
        ServerLevel l = p.level();
        // Tracked as a buff for its whole duration.
        Buffs.start(p, Skill.STEALTH, 205);
        Vfx.at(l, Vfx.Kind.SMOKE_VANISH, p.position()).entity(p).life(30).send();
        SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.SHADOW_SINK, 0.9f);
        // After a 5-tick sink the caster turns invisible for 200 ticks, so 5 + 200 matches the
        // 205-tick buff. Mobs within 32 blocks whose target is the caster drop it once, at that
        // moment.
        SkillEffects.every(5, age -> {
            if (!p.isAlive()) return true;
            if (age < 5) return false;
            p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 200, 0, false, false, true));
            for (net.minecraft.world.entity.Mob m : l.getEntitiesOfClass(
                    net.minecraft.world.entity.Mob.class, p.getBoundingBox().inflate(32),
                    mob -> mob.getTarget() == p)) m.setTarget(null);
            return true;
        });
        return true;
    }

    /** Your tamed Tempest Wolf, if you own one. */
    static com.pelvanor.tempest.entity.@Nullable TempestWolf partner(ServerPlayer p) {
        // Returns the first live Tempest Wolf owned by the caster that this level's query yields,
        // or null; wolves in other levels are not searched.
        for (com.pelvanor.tempest.entity.TempestWolf w : p.level().getEntities(
                com.pelvanor.tempest.entity.ModEntities.TEMPEST_WOLF,
                tamed -> tamed.isAlive() && tamed.isOwnedBy(p))) return w;
        return null;
    }

    /**
     * Order matters: stray plain partner wolves are cleared first, then the cast stops if the
     * caster already rides the partner, and only then is the existing wolf recalled or a new one
     * created.
     */
    static boolean goblinRider(ServerPlayer p) {
        ServerLevel l = p.level();
        // Spawn spot 2.2 blocks ahead; if the wolf's spawn box would collide there, it appears on
        // the caster instead.
        Vec3 dir = SkillFx.horizontalLook(p);
        Vec3 at = p.position().add(dir.scale(2.2));
        if (!l.noCollision(com.pelvanor.tempest.entity.ModEntities.TEMPEST_WOLF
                .getSpawnAABB(at.x, at.y, at.z))) at = p.position();
        // Dispose of any plain partner-tagged wolves of ours.
        for (net.minecraft.world.entity.animal.wolf.Wolf old : l.getEntities(
                net.minecraft.world.entity.EntityTypes.WOLF,
                w -> w.isAlive() && w.entityTags().contains("tempest_partner") && w.isOwnedBy(p))) {
            // Plain wolves that carry the partner tag and are owned by the caster are removed with
            // a smoke cue.
            Vfx.at(l, Vfx.Kind.SMOKE_VANISH, old.position()).life(24).send();
            old.discard();
        }
        com.pelvanor.tempest.entity.TempestWolf wolf = partner(p);
        // Already riding the partner: say so instead of recalling it.
        if (wolf != null && p.getVehicle() == wolf) {
            Skills.fail(p, net.minecraft.network.chat.Component
                    .translatable("skill.pelvanor_tempest.goblin_rider.riding"));
            return false;
        }
        if (wolf != null) {
            // Call it over instead of duplicating.
            Vfx.at(l, Vfx.Kind.SMOKE_VANISH, wolf.position()).life(24).send();
            // Riders are ejected and the wolf is dismounted before snapTo moves it, so no vehicle
            // link travels with the recall.
            wolf.ejectPassengers();
            if (wolf.isPassenger()) wolf.stopRiding();
            wolf.snapTo(at.x, at.y, at.z, p.getYRot(), 0);
            // Clear both sit flags so it stands up and fights again, heal it,
            // and use a shorter cooldown than a fresh summon.
            wolf.setOrderedToSit(false);
            wolf.setInSittingPose(false);
            wolf.heal(wolf.getMaxHealth());
            SkillEffects.cooldownOverride = 100;
        } else {
            // First summon: a new tamed wolf, plus a hint that it can be ridden.
            wolf = com.pelvanor.tempest.entity.ModEntities.TEMPEST_WOLF
                    .create(l, net.minecraft.world.entity.EntitySpawnReason.MOB_SUMMONED);
            // A null from create means nothing was made; the cast fails with no message and no
            // cue.
            if (wolf == null) return false;
            wolf.snapTo(at.x, at.y, at.z, p.getYRot(), 0);
            wolf.setYHeadRot(p.getYRot());
            // Tamed to the caster before being added, so partner() finds it on the next cast and a
            // recall happens instead of a second wolf.
            wolf.tame(p);
            wolf.setHealth(wolf.getMaxHealth());
            l.addFreshEntity(wolf);
            p.sendSystemMessage(net.minecraft.network.chat.Component
                    .translatable("skill.pelvanor_tempest.goblin_rider.hint")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        // The summon cue and the delayed rise sound play for both a recall and a fresh wolf.
        Vfx.at(l, Vfx.Kind.SHADOW_SUMMON, at).entity(wolf).life(30).send();
        SkillFx.cueLater(l, 4, at, com.pelvanor.tempest.ModSounds.SHADOW_RISE, 1.5f);
        return true;
    }

    private static Holder<net.minecraft.world.entity.animal.wolf.WolfVariant> variant(ServerLevel l, ResourceKey<net.minecraft.world.entity.animal.wolf.WolfVariant> key) {
        return l.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.WOLF_VARIANT).getOrThrow(key);
    }

    // ---- Flame divine beast ----------------------------------------------------

    private static void base(LivingEntity e, Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
                             double value) {
        AttributeInstance instance = e.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    static boolean berserk(ServerPlayer p) {
        ServerLevel l = p.level();
        Buffs.start(p, Skill.BERSERK, 400);
        buff(p, MobEffects.STRENGTH, 400, 1);
        buff(p, MobEffects.SPEED, 400, 0);
        lasting(p, Skill.BERSERK, Vfx.at(l, Vfx.Kind.AURA, p.position()).entity(p).seed(0).life(400));
        SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.AURA_SURGE, 1.2f);
        SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.BEAST_GROWL, 1.2f, 1.1f);
        return true;
    }

    static boolean ironWall(ServerPlayer p) {
        ServerLevel l = p.level();
        buff(p, MobEffects.RESISTANCE, 200, 1);
        Buffs.add(p, Skill.IRON_WALL, 0,
                Attributes.KNOCKBACK_RESISTANCE, 1.0, AttributeModifier.Operation.ADD_VALUE, 200);
        lasting(p, Skill.IRON_WALL, Vfx.at(l, Vfx.Kind.IRON_WALL, center(p)).entity(p).size(1.4).life(200));
        for (LivingEntity ally : friends(p, p.position(), 5)) {
            if (ally == p) continue;
            buff(ally, MobEffects.RESISTANCE, 200, 0);
            Vfx.at(l, Vfx.Kind.IRON_WALL, center(ally)).entity(ally).size(1.1).life(30).send();
        }
        SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.IRON_WALL, 1.2f);
        return true;
    }

    /**
     * Drain aura for 120 ticks around the caster's current position, pulsing on ages 1, 11, 21 and
     * so on. Each harmable entity within 6 takes 1.5, and the caster heals half the health
     * actually lost plus a little food. Example: two foes each losing 1.5 give a total of 3 and
     * heal 1.5.
     */
    static boolean starved(ServerPlayer p) {
        ServerLevel l = p.level();
        SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.STARVED, 1.5f);
        Vfx.at(l, Vfx.Kind.STARVED, p.position()).entity(p).size(6).life(120).send();
        SkillEffects.every(120, age -> {
            if (!p.isAlive()) return true;
            if (age % 10 == 1) {
                float total = 0;
                for (LivingEntity e : SkillFx.around(p, p.position(), 6, false)) {
                    float before = e.getHealth();
                    if (SkillFx.hurt(p, e, 1.5f, Skill.STARVED))
                        total += Math.max(0, before - e.getHealth());  // what landed, not what was swung
                    Vfx.at(l, Vfx.Kind.LIFE_DRAIN, center(e)).entity(e).target(p)
                            .color(0xC0503A).life(14).send();
                }
                if (total > 0) {
                    p.heal(total * 0.5f);
                    p.getFoodData().eat(1, 0.2f);
                    SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.LIFE_DRAIN, 0.6f);
                }
            }
            return false;
        });
        return true;
    }

    static boolean chaosEater(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 c = p.position().add(SkillFx.horizontalLook(p).scale(4)).add(0, 0.1, 0);
        SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.CHAOS_EATER, 1.8f);
        Vfx.at(l, Vfx.Kind.CHAOS_EATER, c).entity(p).size(4.5).life(100).send();
        SkillEffects.every(100, age -> {
            if (age % 10 == 0) for (LivingEntity e : SkillFx.around(p, c, 4.5, false)) {
                effect(e, MobEffects.WITHER, 60, 1, p);
                effect(e, MobEffects.POISON, 60, 0, p);
                effect(e, MobEffects.WEAKNESS, 60, 0, p);
                SkillFx.hurt(p, e, 1f, Skill.CHAOS_EATER);
                p.heal(0.5f);
            }
            return false;
        });
        return true;
    }

    /**
     * A dash along the horizontal look. The first 3 ticks are a wind-up; at age 3 the caster is
     * launched at twice the look. From then on each tick sweeps 1.9 blocks around a point 0.9
     * above the feet, and the set of entity ids lets each foe be struck only once per cast.
     */
    static boolean vortexCrash(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 dir = SkillFx.horizontalLook(p);
        SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.WATER_SLASH, 0.7f, 0.8f);
        Vfx.at(l, Vfx.Kind.VORTEX_CRASH, p.position()).entity(p).dir(dir).life(13).send();
        java.util.Set<Integer> hit = new java.util.HashSet<>();
        SkillEffects.every(13, age -> {
            if (age < 3) return !p.isAlive();
            if (age == 3) {
                velocity(p, new Vec3(dir.x * 2, 0.15, dir.z * 2));
                SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.WATER_VORTEX, 1.5f);
            }
            // Reset on every dash tick, so landing from the dash causes no fall damage.
            p.resetFallDistance();
            Vec3 c = p.position();
            for (LivingEntity e : SkillFx.around(p, c.add(0, 0.9, 0), 1.9, false))
                if (hit.add(e.getId())) {
                    SkillFx.hurt(p, e, 6f, Skill.VORTEX_CRASH);
                    SkillFx.push(e, c, 1, 0.35);
                    Vfx.at(l, Vfx.Kind.WATER_IMPACT, center(e)).dir(dir).life(16).send();
                    SkillFx.cue(l, center(e), com.pelvanor.tempest.ModSounds.WATER_SPLASH, 0.8f);
                }
            // Ends early only if the caster dies.
            return !p.isAlive();
        });
        return true;
    }

    // ---- Wicked dragon ---------------------------------------------------------

    static boolean dragonBreath(ServerPlayer p) {
        ServerLevel l = p.level();
        SkillFx.cue(l, p.getEyePosition(), com.pelvanor.tempest.ModSounds.DRAGON_BREATH, 2f);
        Vfx.at(l, Vfx.Kind.DRAGON_BREATH, p.getEyePosition()).entity(p).life(24).send();
        // The breath lasts 24 ticks. Every fourth age, foes in SkillFx.cone(p, 7, 25), re-aimed
        // with the current look, take 2.5 damage and black-flame burning. The burn scar is carved
        // once, at age 12, 7 blocks along the aim.
        SkillEffects.every(24, age -> {
            if (!p.isAlive()) return true;
            if (age == 12)
                com.pelvanor.tempest.world.WorldScars.carve(l, SkillFx.aimPoint(p, 7), 3,
                        com.pelvanor.tempest.world.WorldScars.Style.BURN, p, Skill.DRAGON_BREATH);
            if (age % 4 == 0) for (LivingEntity e : SkillFx.cone(p, 7, 25)) {
                SkillFx.hurt(p, e, 2.5f, Skill.DRAGON_BREATH);
                com.pelvanor.tempest.skill.SkillBurn.ignite(e, 4, com.pelvanor.tempest.skill.SkillBurn.Style.BLACK_FLAME);
            }
            return false;
        });
        return true;
    }

    /**
     * The wave front moves out from the fixed cast point along the fixed horizontal look. Its
     * distance is d = 1 + 0.6 × age, so 1 block at age 0 and 7 at age 10.
     */
    static boolean tidalWave(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 dir = SkillFx.horizontalLook(p);
        Vec3 origin = p.position();
        SkillFx.cue(l, origin.add(dir.scale(3)), com.pelvanor.tempest.ModSounds.TIDAL_WAVE, 3f);
        Vfx.at(l, Vfx.Kind.TIDAL_WAVE, origin).dir(dir).size(3.5).life(22).send();
        java.util.Set<Integer> hit = new java.util.HashSet<>();
        SkillEffects.every(22, age -> {
            double d = 1 + age * 0.6;
            Vec3 front = origin.add(dir.scale(d));
            // Candidates come from a 3.9-block sphere around a point 1 block above the front, then
            // are filtered by distance along the wave direction.
            for (LivingEntity e : SkillFx.around(p, front.add(0, 1, 0), 3.9, false)) {
                // Only things at the wave front are hit, each once.
                double along = e.position().subtract(origin).dot(dir);
                // An entity is hit when it is within 1.6 blocks of the front along the axis and
                // its id is not yet in the set. At d = 7, an entity 6 blocks along is hit and one
                // 9 blocks along is not yet.
                if (Math.abs(along - d) < 1.6 && hit.add(e.getId())) {
                    SkillFx.hurt(p, e, 8f, Skill.TIDAL_WAVE);
                    velocity(e, dir.scale(1.4).add(0, 0.45, 0));
                    e.clearFire();
                }
            }
            if (age == 12) SkillFx.cue(l, front, com.pelvanor.tempest.ModSounds.WATER_SPLASH, 1.5f, 0.7f);
            return false;
        });
        return true;
    }

    // ---- White dragon ------------------------------------------------------------

    static boolean dragonDive(ServerPlayer p) {
        ServerLevel l = p.level();
        boolean grounded = p.onGround();
        Vec3 look = p.getLookAngle();
        // A grounded cast first leaps up at 1.3 with a little forward drift; an airborne cast
        // dives straight away.
        if (grounded) velocity(p, new Vec3(look.x * 0.4, 1.3, look.z * 0.4));
        // Drop out of ability flight so the dive is driven by velocity.
        if (p.getAbilities().flying) { p.getAbilities().flying = false; p.onUpdateAbilities(); }
        SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.DRAGON_ROAR, 1.5f, 1.15f);
        int trail = Vfx.nextId();
        Vfx.at(l, Vfx.Kind.DIVE_TRAIL, p.position()).entity(p).id(trail).life(72).send();
        // Ten ticks of rising before the dive when cast from the ground, none when airborne.
        int rise = grounded ? 10 : 0;
        // A one-element array so the lambda can read a target fixed at cast: the aim point up to
        // 30 blocks away.
        Vec3[] target = {SkillFx.aimPoint(p, 30)};
        SkillEffects.every(70, age -> {
            if (!p.isAlive()) return true;
            // Reset on every tick, rise included, so the dive itself causes no fall damage.
            p.resetFallDistance();
            if (age <= rise) return false;
            if (age == rise + 1) SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.WIND_GUST, 1.5f, 0.8f);
            // Re-steer toward the target every tick once the dive begins.
            Vec3 to = target[0].subtract(p.position());
            // The dive ends on arriving within 1.6 blocks, on touching ground more than 2 ticks
            // after the rise, or at age 69 at the latest.
            if (to.length() < 1.6 || (p.onGround() && age > rise + 2) || age >= 69) {
                Vec3 c = p.position();
                // Impact deals 10 damage and a push to everything within 4.5 of where the caster
                // actually is, not of the aim point. The trail is then ended and the caster
                // stopped.
                for (LivingEntity e : SkillFx.around(p, c, 4.5, false)) {
                    SkillFx.hurt(p, e, 10f, Skill.DRAGON_DIVE);
                    SkillFx.push(e, c, 1, 0.6);
                }
                Vfx.end(l, trail, c);
                Vfx.at(l, Vfx.Kind.DIVE_IMPACT, c).size(4.5).life(30).send();
                SkillFx.cue(l, c, com.pelvanor.tempest.ModSounds.QUAKE_SLAM, 3f);
                velocity(p, Vec3.ZERO);
                return true;
            }
            // Otherwise speed is set to 1.7 straight at the target each tick, so the path bends
            // back if the caster is knocked aside.
            velocity(p, to.normalize().scale(1.7));
            return false;
        });
        return true;
    }

    static boolean dragonFear(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 c = p.position();
        Vfx.at(l, Vfx.Kind.DRAGON_FEAR, c).entity(p).dir(SkillFx.horizontalLook(p)).size(12).life(50).send();
        SkillFx.cue(l, c, com.pelvanor.tempest.ModSounds.HEARTBEAT, 2f, 0.9f);
        SkillEffects.every(6, age -> {
            if (!p.isAlive()) return true;
            if (age < 6) return false;
            Vec3 at = p.position();
            SkillFx.cue(l, at, com.pelvanor.tempest.ModSounds.DRAGON_FEAR, 4f);
            for (LivingEntity e : SkillFx.around(p, at, 12, true)) {
                effect(e, MobEffects.SLOWNESS, 100, 2, p);
                effect(e, MobEffects.WEAKNESS, 100, 1, p);
                if (e instanceof net.minecraft.world.entity.Mob m) fear(m, at, 80);
            }
            buff(p, MobEffects.STRENGTH, 300, 0);
            buff(p, MobEffects.RESISTANCE, 300, 0);
            return true;
        });
        return true;
    }

    // ---- Black flame dragon ----------------------------------------------------

    static boolean blackFlame(ServerPlayer p) {
        ServerLevel l = p.level();
        SkillFx.cue(l, p.getEyePosition(), com.pelvanor.tempest.ModSounds.FLAME_CAST, 0.6f, 0.75f);
        Vfx.at(l, Vfx.Kind.BLACK_FLAME, p.getEyePosition()).entity(p).param(-1).life(5).send();
        // The shot fires at age 5 along the current look. Its callback ignores which entity was
        // hit and always detonates a 2.6-radius, 8-damage burst at the impact point.
        SkillEffects.every(5, age -> {
            if (!p.isAlive()) return true;
            if (age < 5) return false;
            Vec3 eye = p.getEyePosition();
            Vec3 dir = p.getLookAngle();
            SkillEffects.bolt(p, eye.add(dir.scale(0.8)), dir.scale(1.6), 32, 0.4, false,
                    Vfx.Kind.BLACK_FLAME, 0, (e, pos) -> blackFlameBurst(p, pos, 2.6, 8f, Skill.BLACK_FLAME));
            SkillFx.cue(l, eye, com.pelvanor.tempest.ModSounds.FLAME_CAST, 1.2f);
            return true;
        });
        return true;
    }

    /** A black-flame detonation: scorches the ground and burns everything in range. */
    static void blackFlameBurst(ServerPlayer p, Vec3 pos, double radius, float damage, Skill skill) {
        // The scar covers 60% of the blast radius. Every harmable entity inside takes the damage
        // and is ignited through SkillBurn with 5f in the black-flame style.
        ServerLevel l = p.level();
        Vfx.at(l, Vfx.Kind.BLACK_FLAME_BURST, pos).size(radius).life(34).send();
        SkillFx.cue(l, pos, com.pelvanor.tempest.ModSounds.BLACK_FLAME_BURST, 1.8f);
        com.pelvanor.tempest.world.WorldScars.carve(l, pos, radius * 0.6,
                com.pelvanor.tempest.world.WorldScars.Style.SCORCH, p, skill);
        for (LivingEntity e : SkillFx.around(p, pos, radius, false)) {
            SkillFx.hurt(p, e, damage, skill);
            com.pelvanor.tempest.skill.SkillBurn.ignite(e, 5f,
                    com.pelvanor.tempest.skill.SkillBurn.Style.BLACK_FLAME);
        }
    }

    static boolean oboro(ServerPlayer p) {
        ServerLevel l = p.level();
        // Target within 12 blocks of the look; without one the cast fails before any movement.
        LivingEntity t = SkillFx.lookTarget(p, 12, 0.6);
        if (t == null) {
            Skills.fail(p, net.minecraft.network.chat.Component.translatable("skill.pelvanor_tempest.no_target"));
            return false;
        }
        // A short blink to just in front of the target, then a flurry of cuts.
        Vec3 flat = new Vec3(t.getX() - p.getX(), 0, t.getZ() - p.getZ());
        // Horizontal direction from caster to target. When both share a column, the caster's own
        // horizontal look is used instead.
        flat = flat.lengthSqr() < 1.0E-4 ? SkillFx.horizontalLook(p) : flat.normalize();
        // The blink point lies half the target's width plus 0.9 short of its feet, on the caster's
        // side: 1.2 blocks for a 0.6-wide target.
        Vec3 dest = t.position().subtract(flat.scale(t.getBbWidth() / 2 + 0.9));
        Vec3 from = p.position();
        // The blink is skipped when already within a block of the spot or when the caster's box
        // would collide there. The cuts still happen either way.
        if (from.distanceTo(dest) > 1 && l.noCollision(p, p.getBoundingBox().move(dest.subtract(from)))) {
            // Dash trail from the vacated spot to the new one.
            com.pelvanor.tempest.vfx.Vfx.at(l, com.pelvanor.tempest.vfx.Vfx.Kind.OBORO_DASH, from)
                    .entity(p).dir(dest.subtract(from)).life(10).send();
            // Yaw faces the target in Minecraft's convention, where yaw 0 looks along +Z. Example:
            // a target due +X gives atan2(-1, 0), or -90°.
            float yaw = (float) Math.toDegrees(Math.atan2(-flat.x, flat.z));
            p.teleportTo(l, dest.x, dest.y, dest.z, java.util.Set.of(), yaw, p.getXRot(), false);
        }
        com.pelvanor.tempest.skill.SkillFx.sound(l, p.position(),
                com.pelvanor.tempest.PelvanorTempest.SOUND_IAI, 1.2f, 1.1f);
        // A cut every other tick while the target lives, each one louder in
        // pitch; the last one adds a wind-blade crack.
        SkillEffects.every(16, age -> {
            // Cuts land on odd ages 1 to 15, eight in all, while the target lives. Each deals 40%
            // of the caster's attack damage, at least 1.5, and letThrough is called right after.
            // Pitch rises 0.04 per age, from 0.94 on the first cut to 1.5 on the last, and param
            // age / 2 numbers the cuts 0 to 7.
            if (age % 2 == 1 && t.isAlive()) {
                float attack = (float) p.getAttributeValue(Attributes.ATTACK_DAMAGE);
                SkillFx.hurt(p, t, Math.max(1.5f, attack * 0.4f), Skill.OBORO);
                Hurts.letThrough(t);
                Vec3 c = center(t);
                com.pelvanor.tempest.vfx.Vfx.at(l, com.pelvanor.tempest.vfx.Vfx.Kind.OBORO_CUT, c)
                        .entity(t).param(age / 2).life(8).send();
                com.pelvanor.tempest.skill.SkillFx.sound(l, c,
                        com.pelvanor.tempest.PelvanorTempest.SOUND_SLASH, 1.0f, 0.9f + age * 0.04f);
                if (age == 15) SkillFx.cue(l, c, com.pelvanor.tempest.ModSounds.WIND_BLADE, 1.5f, 0.8f);
            }
            // The task ends as soon as the target dies.
            return !t.isAlive();
        });
        return true;
    }

    static boolean hellFlare(ServerPlayer p) {
        ServerLevel l = p.level();
        // A pillar of black flame at the aim point, with a final blast.
        Vec3 c = SkillFx.aimPoint(p, 32);
        com.pelvanor.tempest.skill.SkillFx.sound(l, p.position(),
                com.pelvanor.tempest.ModSounds.HELL_FLARE_CHARGE, 1.5f, 1.0f);
        Vfx.at(l, Vfx.Kind.HELL_FLARE, c).entity(p).size(4.2).life(70).send();
        SkillEffects.every(70, age -> {
            if (age < 12) return false;     // a moment to move out
            if (age == 12)
                com.pelvanor.tempest.skill.SkillFx.cue(l, c, com.pelvanor.tempest.ModSounds.HELL_FLARE, 5f);
            // From age 15, damage pulses every 5 ticks within 4.4 of a point 1 block above the
            // base. Each pulse deals 5 damage, calls letThrough and ignites with 6f black flame.
            if (age % 5 == 0) for (LivingEntity e : SkillFx.around(p, c.add(0, 1, 0), 4.4, false)) {
                SkillFx.hurt(p, e, 5f, Skill.HELL_FLARE);
                Hurts.letThrough(e);
                com.pelvanor.tempest.skill.SkillBurn.ignite(e, 6f,
                        com.pelvanor.tempest.skill.SkillBurn.Style.BLACK_FLAME);
                // The column sucks everything inward: hold it at the base as
                // it burns.
                Vec3 in = c.subtract(e.position());
                // Entities more than 1 block from the base are dragged at speed 0.15; closer ones
                // are left as they are.
                if (in.lengthSqr() > 1) velocity(e, in.normalize().scale(0.15));
            }
            // Final blast at age 66, shortly before the 70-tick cue ends: a melt scar of radius
            // 4.4 and 10 damage within 4.8. Here letThrough runs before the hit.
            if (age == 66) {
                com.pelvanor.tempest.skill.SkillFx.cue(l, c, com.pelvanor.tempest.ModSounds.HELL_FLARE_END, 5f);
                com.pelvanor.tempest.world.WorldScars.carve(l, c, 4.4,
                        com.pelvanor.tempest.world.WorldScars.Style.MELT, p, Skill.HELL_FLARE);
                for (LivingEntity e : SkillFx.around(p, c, 4.8, false)) {
                    Hurts.letThrough(e);
                    SkillFx.hurt(p, e, 10f, Skill.HELL_FLARE);
                }
            }
            return false;
        });
        return true;
    }

    // ---- Black wolf -------------------------------------------------------------

    static boolean coercion(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 c = p.position();
        com.pelvanor.tempest.skill.SkillFx.sound(l, c, com.pelvanor.tempest.PelvanorTempest.SOUND_HOWL, 2f, 1f);
        com.pelvanor.tempest.skill.SkillFx.cueLater(l, 4, c,
                com.pelvanor.tempest.ModSounds.SHOCKWAVE, 2f);
        Vfx.at(l, Vfx.Kind.HOWL, c).entity(p).size(10).life(18).send();
        for (LivingEntity e : SkillFx.around(p, c, 10, true)) {
            effect(e, MobEffects.WEAKNESS, 120, 0, p);
            effect(e, MobEffects.SLOWNESS, 120, 0, p);
            if (e instanceof net.minecraft.world.entity.Mob m) fear(m, c, 40);
        }
        for (LivingEntity ally : friends(p, c, 10))
            buff(ally, MobEffects.STRENGTH, 160, 0);
        return true;
    }

    static boolean deathStorm(ServerPlayer p) {
        ServerLevel l = p.level();
        com.pelvanor.tempest.skill.SkillFx.sound(l, p.position(), com.pelvanor.tempest.PelvanorTempest.SOUND_HOWL, 2f, 0.8f);
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.DEATH_STORM, 4f);
        Vfx.at(l, Vfx.Kind.DEATH_STORM, p.position()).entity(p).size(12).life(62).send();
        SkillEffects.every(62, age -> {
            if (!p.isAlive()) return true;
            // The storm drags foes inward and strikes a random one of them.
            Vec3 c = p.position();
            // Foes are gathered again every tick around the caster's current position.
            java.util.List<LivingEntity> foes = SkillFx.around(p, c, 12, false);
            for (LivingEntity e : foes) {
                Vec3 in = c.subtract(e.position());
                // Only foes more than 2 blocks out (squared length over 4) get the 0.1 horizontal
                // nudge inward each tick.
                if (in.lengthSqr() > 4) e.push(in.normalize().scale(0.1).x, 0, in.normalize().scale(0.1).z);
            }
            // Strikes every 6 ticks from age 12, so ages 12, 18 up to 60 give nine strikes. Each
            // picks a random foe's position, or a random point within 10 blocks when none is near,
            // and hits everything within 2.5 for 8.
            if (age % 6 == 0 && age >= 12) {
                Vec3 at = foes.isEmpty() ? randomIn(p, c, 10, 0) : foes.get(p.getRandom().nextInt(foes.size())).position();
                com.pelvanor.tempest.skill.SkillFx.cue(l, at, com.pelvanor.tempest.ModSounds.WIND_BLADE, 1.5f, 0.8f);
                for (LivingEntity e : SkillFx.around(p, at, 2.5, false)) {
                    SkillFx.hurt(p, e, 8f, Skill.DEATH_STORM);
                    SkillFx.push(e, at, 0.4, 0.35);
                }
            }
            return false;
        });
        return true;
    }

    // ---- Gluttony -----------------------------------------------------------------

    static boolean oreSense(ServerPlayer p) {
        ServerLevel l = p.level();
        BlockPos center = p.blockPosition();
        // Scans a 25 × 25 × 25 cube (r = 12 each way), 15,625 blocks, around the caster's block.
        int r = 12;
        java.util.List<BlockPos> found = new java.util.ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, r, r)))
            if (l.getBlockState(pos).is(ConventionalBlockTags.ORES))
                found.add(pos.immutable());
        // Nearest first by squared distance, so the 48-display cap below keeps the closest ores.
        found.sort(java.util.Comparator.comparingDouble(ore -> ore.distSqr(center)));
        // A sense pulse ringing at the player first, then the finds light up.
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(),
                com.pelvanor.tempest.ModSounds.SENSE_PULSE, 1.2f, 0.85f);
        Vfx.at(l, Vfx.Kind.SONAR, p.position()).size(r).color(0x7FE0FF)
                .life(20).send();

        // Glowing block displays over the nearest ores, owned by the caster
        // and tagged so they are discarded if they outlive this session.
        java.util.List<Display.BlockDisplay> shown = new java.util.ArrayList<>();
        for (BlockPos pos : found.subList(0, Math.min(48, found.size()))) {
            BlockState state = l.getBlockState(pos);
            Display.BlockDisplay d = new Display.BlockDisplay(
                    net.minecraft.world.entity.EntityTypes.BLOCK_DISPLAY, l);
            d.setBlockState(state);
            d.setPos(pos.getX(), pos.getY(), pos.getZ());
            // Scales the block to 0.96 and shifts it by 0.02 on each axis, centring it in the
            // ore's cell just inside the real block faces.
            d.setTransformation(new Transformation(new Vector3f(0.02f),
                    new Quaternionf(), new Vector3f(0.96f), new Quaternionf()));
            d.setGlowingTag(true);
            d.setGlowColorOverride(oreColor(state));
            d.setBrightnessOverride(new Brightness(15, 15));  // fullbright, day or cave
            d.setViewRange(2.0f);
            d.addTag(ORE_TAG);
            // A second tag records the caster's UUID string.
            d.addTag("tempest_owner:" + p.getStringUUID());
            // Recorded before addFreshEntity, so the load hook from register() finds the UUID and
            // keeps the display instead of discarding it.
            LIVE_DISPLAYS.add(d.getUUID());
            l.addFreshEntity(d);
            shown.add(d);
        }
        // Reports the number of displays shown, capped at 48, not of all ores found.
        p.sendOverlayMessage(Component.translatable("skill.pelvanor_tempest.ore_sense.found", shown.size())
                .withColor(0x7FE0FF));

        // Remove the displays when the sense ends.
        SkillEffects.every(240, age -> {
            // Nothing happens until age 240. Then each display is dropped from LIVE_DISPLAYS and
            // discarded.
            if (age < 240) return false;
            for (Display.BlockDisplay display : shown) {
                LIVE_DISPLAYS.remove(display.getUUID());
                display.discard();
            }
            return true;
        });
        return true;
    }

    /** A glow colour per ore family; anything else glows white. */
    private static int oreColor(BlockState s) {
        // Checked in order, and the first matching tag wins, so a block in several ore tags takes
        // the earliest colour.
        if (s.is(ConventionalBlockTags.DIAMOND_ORES)) return 0x5FF0FF;
        if (s.is(ConventionalBlockTags.EMERALD_ORES)) return 0x3FE870;
        if (s.is(ConventionalBlockTags.GOLD_ORES)) return 0xFFD23A;
        if (s.is(ConventionalBlockTags.IRON_ORES)) return 0xE8B08A;
        if (s.is(ConventionalBlockTags.COPPER_ORES)) return 0xE8793A;
        if (s.is(ConventionalBlockTags.REDSTONE_ORES)) return 0xFF2A2A;
        if (s.is(ConventionalBlockTags.LAPIS_ORES)) return 0x3A5AFF;
        if (s.is(ConventionalBlockTags.QUARTZ_ORES)) return 0xF0E8E0;
        if (s.is(ConventionalBlockTags.NETHERITE_SCRAP_ORES)) return 0xB0705A;
        if (s.is(ConventionalBlockTags.COAL_ORES)) return 0x808080;
        return 0xFFFFFF;
    }

    /**
     * Repairs damaged items in both hands and the four armour slots. Items that cannot take damage
     * or are undamaged are skipped and not counted; with none repaired, the cast fails.
     */
    static boolean masterSmith(ServerPlayer p) {
        ServerLevel l = p.level();
        int repaired = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD,
                EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = p.getItemBySlot(slot);
            if (!stack.isDamageableItem() || !stack.isDamaged()) continue;
            // Repair is 30% of maximum durability, rounded, at least 1, and the result is clamped
            // at zero. Example: max damage 250 and damage 200 gives a fix of 75, leaving damage
            // 125.
            int fix = Math.max(1, Math.round(stack.getMaxDamage() * 0.3f));
            stack.setDamageValue(Math.max(0, stack.getDamageValue() - fix));
            repaired++;
        }
        if (repaired == 0) {
            Skills.fail(p, net.minecraft.network.chat.Component.translatable("skill.pelvanor_tempest.master_smith.nothing"));
            return false;
        }
        Vfx.at(l, Vfx.Kind.FORGE, p.position()).entity(p).life(16).send();
        SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.FORGE, 1.2f);
        p.sendOverlayMessage(net.minecraft.network.chat.Component
                .translatable("skill.pelvanor_tempest.master_smith.done", repaired)
                .withColor(0xFFC060));
        return true;
    }

    // ---- The Hero's Declaration ----------------------------------------------------

    static boolean heroMajesty(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 c = p.position();
        com.pelvanor.tempest.skill.SkillFx.cue(l, c, com.pelvanor.tempest.ModSounds.HERO_MAJESTY, 4f);
        Vfx.at(l, Vfx.Kind.MAJESTY, c).entity(p).size(14).life(60).send();
        // After a short beat, foes in range are weighed down, pushed back and feared.
        SkillEffects.every(8, tick -> {
            if (tick < 8) return false;
            if (!p.isAlive()) return true;
            for (LivingEntity e : SkillFx.around(p, c, 14, true)) {
                effect(e, MobEffects.SLOWNESS, 40, 4, p);
                effect(e, MobEffects.WEAKNESS, 200, 1, p);
                SkillFx.push(e, c, 0.5, 0.05);
                if (e instanceof net.minecraft.world.entity.Mob m) fear(m, c, 60);
            }
            return true;
        });
        for (LivingEntity ally : friends(p, c, 14)) {
            buff(ally, MobEffects.STRENGTH, 400, 1);
            buff(ally, MobEffects.RESISTANCE, 400, 0);
            if (!undead(ally)) buff(ally, MobEffects.REGENERATION, 200, 0);
        }
        return true;
    }

    // ---- Spirit archery -------------------------------------------------------------

    static boolean spiritArrow(ServerPlayer p) {
        ServerLevel l = p.level();
        // Three arrows from a spirit bow, in a narrow spread.
        Vfx.at(l, Vfx.Kind.LIGHT_ARROW, p.getEyePosition()).entity(p).param(-1).life(6).send();
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.BOW_DRAW, 1f);
        // Fires at age 6, or ends without firing if the caster is dead.
        SkillEffects.every(6, tick -> {
            if (tick < 6 || !p.isAlive()) return !p.isAlive();
            Vec3 eye = p.getEyePosition();
            // Each arrow is its own bolt with its own impact.
            for (int i = -1; i <= 1; i++) {
                // Yaw offsets of -4, 0 and 4 degrees around the current look, with pitch
                // unchanged. Each bolt starts 0.8 ahead of the eye at 3 times its direction. A hit
                // deals 8, makes the target glow for 100 ticks and nudges it back; the impact cue
                // plays on hits and misses alike.
                Vec3 dir = Vec3.directionFromRotation(p.getXRot(), p.getYRot() + (float) (i * 4));
                SkillEffects.bolt(p, eye.add(dir.scale(0.8)), dir.scale(3), 48, 0.35, false,
                        Vfx.Kind.LIGHT_ARROW, 0xB8F0A0, (e, pos) -> {
                            if (e != null) {
                                SkillFx.hurt(p, e, 8f, Skill.SPIRIT_ARROW);
                                Hurts.letThrough(e);
                                effect(e, MobEffects.GLOWING, 100, 0, p);
                                SkillFx.push(e, p.position(), 0.3, 0.1);
                            }
                            Vfx.at(l, Vfx.Kind.ARROW_HIT, pos).entity(e).color(0xB8F0A0).life(10).send();
                            com.pelvanor.tempest.skill.SkillFx.cue(l, pos, com.pelvanor.tempest.ModSounds.SPIRIT_HIT, 0.7f);
                        });
            }
            com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.SPIRIT_ARROW, 1.2f);
            return true;
        });
        return true;
    }

    /**
     * Instant dash at 1.7 times the horizontal look, with lift 0.45 from the ground or 0.25 in the
     * air. The fall reset and 40 ticks of slow falling soften the landing.
     */
    static boolean windStep(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 dir = SkillFx.horizontalLook(p);
        double up = p.onGround() ? 0.45 : 0.25;
        velocity(p, new Vec3(dir.x * 1.7, up, dir.z * 1.7));
        p.resetFallDistance();
        // A short glide after the step.
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false, true));
        Vfx.at(l, Vfx.Kind.WIND_DASH, p.position()).entity(p).dir(dir).life(12).send();
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.WIND_GUST, 1.2f, 1.1f);
        return true;
    }

    static boolean arrowStorm(ServerPlayer p) {
        ServerLevel l = p.level();
        // Arrows of light raining down on a small area.
        Vec3 c = SkillFx.aimPoint(p, 40);
        Vfx.at(l, Vfx.Kind.ARROW_RAIN, c).size(4).life(52).send();
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.BOW_DRAW, 1f, 0.9f);
        com.pelvanor.tempest.skill.SkillFx.cue(l, c, com.pelvanor.tempest.ModSounds.SPIRIT_RAIN, 3f);
        SkillEffects.every(46, age -> {
            // After a 6-tick delay, two arrows each tick start 15.5 blocks above the aim point, at
            // random spots in a disc of radius 4.
            if (age < 6) return false;
            for (int k = 0; k < 2; k++) {
                Vec3 at = randomIn(p, c.add(0, 15.5, 0), 4, 0);
                // Slight scatter off the vertical.
                Vec3 vel = new Vec3(p.getRandom().nextGaussian() * 0.04, -1.00,
                        p.getRandom().nextGaussian() * 0.04).normalize().scale(2.6);
                SkillEffects.bolt(p, at, vel, 22, 0.45, false, Vfx.Kind.LIGHT_ARROW, 0x9FE08A, (e, pos) -> {
                    // Only an entity takes the 8 damage; the hit cue plays wherever the arrow
                    // stops.
                    if (e != null) SkillFx.hurt(p, e, 8f, Skill.ARROW_STORM);
                    Vfx.at(l, Vfx.Kind.ARROW_HIT, pos).entity(e).color(0x9FE08A).life(10).send();
                });
            }
            return false;
        });
        return true;
    }

    // ---- Beast master ----------------------------------------------------------------

    static boolean beastification(ServerPlayer p) {
        // Four modifiers under indices 0 to 3 of the same skill, each for 400 ticks: +15% of base
        // scale, +3 attack damage, +20% of base movement speed and +0.1 jump strength. The caster
        // also heals 8 at once.
        ServerLevel l = p.level();
        // Bigger, stronger, faster and springier for the duration.
        Buffs.add(p, Skill.BEASTIFICATION, 0, Attributes.SCALE,
                0.15, AttributeModifier.Operation.ADD_MULTIPLIED_BASE, 400);
        Buffs.add(p, Skill.BEASTIFICATION, 1, Attributes.ATTACK_DAMAGE,
                3, AttributeModifier.Operation.ADD_VALUE, 400);
        Buffs.add(p, Skill.BEASTIFICATION, 2, Attributes.MOVEMENT_SPEED,
                0.2, AttributeModifier.Operation.ADD_MULTIPLIED_BASE, 400);
        Buffs.add(p, Skill.BEASTIFICATION, 3, Attributes.JUMP_STRENGTH,
                0.1, AttributeModifier.Operation.ADD_VALUE, 400);
        p.heal(8f);
        Vfx.at(l, Vfx.Kind.BEAST_SURGE, p.position()).entity(p).life(20).send();
        // A sustained aura for the whole buff.
        lasting(p, Skill.BEASTIFICATION, Vfx.at(l, Vfx.Kind.AURA, p.position()).entity(p).seed(1).life(400));
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.AURA_SURGE, 1.2f, 0.9f);
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.BEAST_GROWL, 1.5f);
        com.pelvanor.tempest.skill.SkillFx.cueLater(l, 6, p.position(),
                com.pelvanor.tempest.ModSounds.SHOCKWAVE, 1.2f, 1.2f);
        return true;
    }

    /** A roar beam along the look direction up to the first wall (40 blocks
     *  at most); everything near the line is hit, and a wall hit leaves a crater. */
    static boolean lionRoar(ServerPlayer p) {
        ServerLevel l = p.level();
        Vfx.at(l, Vfx.Kind.ROAR_BEAM, p.getEyePosition()).entity(p).param(-1).life(10).send();
        // A deep beast roar at the cast point itself.
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.BEAST_GROWL, 1.5f, 0.85f);
        SkillEffects.every(10, age -> {
            if (!p.isAlive()) return true;
            if (age < 10) return false;
            // Direction and start are read when the roar fires, 10 ticks after cast.
            Vec3 dir = p.getLookAngle();
            Vec3 from = p.getEyePosition().add(dir.scale(0.6));
            // Collider ray without fluids, 40 blocks from 0.6 ahead of the eye. The beam ends on
            // the first solid block or at full length.
            BlockHitResult wall = l.clip(new ClipContext(from, from.add(dir.scale(40)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            Vec3 end = wall.getType() == HitResult.Type.MISS ? from.add(dir.scale(40)) : wall.getLocation();
            double length = end.distanceTo(from);
            // Broad phase takes harmable entities in the segment's box grown by 2.5. The narrow
            // test then needs the centre within 1.2 plus half the entity's width of the segment:
            // 1.5 for a 0.6-wide mob.
            for (LivingEntity e : l.getEntitiesOfClass(LivingEntity.class,
                    new AABB(from, end).inflate(2.5), candidate -> SkillFx.harmableInArea(p, candidate))) {
                if (segmentDistance(center(e), from, end) > 1.2 + e.getBbWidth() / 2) continue;
                SkillFx.hurt(p, e, 18f, Skill.LION_ROAR);
                SkillFx.push(e, p.position(), 1.2, 0.3);
            }
            // The cue's size is the real length, so the beam visibly stops at the wall.
            Vfx.at(l, Vfx.Kind.ROAR_BEAM, from).dir(dir).size(length).entity(p).life(18).send();
            SkillFx.cue(l, from, com.pelvanor.tempest.ModSounds.BEAST_ROAR, 5f);
            if (wall.getType() != HitResult.Type.MISS) {
                SkillFx.cue(l, end, com.pelvanor.tempest.ModSounds.QUAKE_SLAM, 2f);
                com.pelvanor.tempest.world.WorldScars.carve(l, end, 2.5,
                        com.pelvanor.tempest.world.WorldScars.Style.CRATER, p, Skill.LION_ROAR);
            }
            return true;
        });
        return true;
    }

    static boolean beastClaw(ServerPlayer p) {
        ServerLevel l = p.level();
        // A hop of 0.45 that keeps the current horizontal motion.
        velocity(p, new Vec3(p.getDeltaMovement().x, 0.45, p.getDeltaMovement().z));
        p.resetFallDistance();
        // A hop and a growl, then the claws come down.
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.BEAST_GROWL, 1f, 1.2f);
        Vfx.at(l, Vfx.Kind.BEAST_CLAW, p.position()).entity(p)
                .dir(SkillFx.horizontalLook(p)).param(1).life(12).send();
        SkillEffects.every(4, age -> {
            if (!p.isAlive()) return true;
            if (age < 4) return false;
            // The claws fall at age 4 around the caster's current body centre.
            Vec3 c = center(p);
            Vec3 look = SkillFx.horizontalLook(p);
            int color = Skill.BEAST_CLAW.color;
            // Six short claw lines spread around the body.
            for (int k = 0; k < 6; k++) {
                // Six lines at 30°, 90°, 150°, 210°, 270° and 330° from the horizontal look, so
                // none points straight ahead. Their impact callback is empty.
                Vec3 out = SkillFx.rotateY(look, Math.PI / 6 + k * Math.PI / 3);
                SkillEffects.bolt(p, c.add(out.scale(0.6)), out.scale(1.1), 3, 0.3, true,
                        Vfx.Kind.BEAST_CLAW, color, (e, pos) -> {});
            }
            // Everything within 3.5 takes 10 and a push. The per-foe claw cue sweeps along the
            // tangent (out.z, -out.x) of the direction to the foe, or along the look for a foe
            // right under the caster.
            for (LivingEntity e : SkillFx.around(p, c, 3.5, false)) {
                SkillFx.hurt(p, e, 10f, Skill.BEAST_CLAW);
                SkillFx.push(e, c, 0.8, 0.25);
                Vec3 out = new Vec3(e.getX() - c.x, 0, e.getZ() - c.z);
                Vec3 sweep = out.lengthSqr() < 1.0E-4 ? look
                        : new Vec3(out.z, 0, -out.x).normalize();  // tangential claw arc over the foe
                Vfx.at(l, Vfx.Kind.BEAST_CLAW, center(e)).entity(e).dir(sweep)
                        .param(2).life(12).send();
            }
            Vec3 dir = p.getLookAngle();
            // A separate forward slash deals 8 on an entity hit, so a foe ahead within 3.5 can
            // take both hits.
            SkillEffects.bolt(p, c.add(dir.scale(0.8)), dir.scale(1.6), 10, 0.6, true,
                    Vfx.Kind.BEAST_CLAW, color, (e, pos) -> { if (e != null) SkillFx.hurt(p, e, 8f, Skill.BEAST_CLAW); });
            com.pelvanor.tempest.skill.SkillFx.sound(l, c, PelvanorTempest.SOUND_SLASH, 1.2f, 0.7f);
            com.pelvanor.tempest.skill.SkillFx.cue(l, c, com.pelvanor.tempest.ModSounds.HEAVY_SWING, 1.2f);
            com.pelvanor.tempest.skill.SkillFx.cue(l, c, com.pelvanor.tempest.ModSounds.CLAW_RAKE, 1.2f);
            return true;
        });
        return true;
    }

    /**
     * Instant ring around the caster: 2 damage and a push of 1.6 outward with 0.5 up for foes
     * within 6. The caster rises at 0.9 unless sneaking, which keeps them on the ground while
     * still blowing foes back.
     */
    static boolean gale(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 c = p.position();
        for (LivingEntity e : SkillFx.around(p, c, 6, false)) {
            SkillFx.hurt(p, e, 2f, Skill.GALE);
            SkillFx.push(e, c, 1.6, 0.5);
        }
        // Launch upward unless sneaking.
        if (!p.isShiftKeyDown()) {
            velocity(p, new Vec3(p.getDeltaMovement().x, 0.9, p.getDeltaMovement().z));
            p.resetFallDistance();
        }
        Vfx.at(l, Vfx.Kind.GALE, c).entity(p).size(6).life(20).send();
        SkillFx.cue(l, c, com.pelvanor.tempest.ModSounds.WIND_GUST, 1.5f, 0.8f);
        SkillFx.cue(l, c, com.pelvanor.tempest.ModSounds.SHOCKWAVE, 1f, 1.3f);
        return true;
    }

    static boolean featherStorm(ServerPlayer p) {
        ServerLevel l = p.level();
        Vfx.at(l, Vfx.Kind.FEATHER, p.getEyePosition()).entity(p).param(-1).life(4).send();
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.WING_FLAP, 1f);
        SkillEffects.every(4, tick -> {
            if (!p.isAlive()) return true;
            if (tick < 4) return false;
            Vec3 eye = p.getEyePosition();
            Vec3 look = p.getLookAngle();
            // A fan of seven feathers, each its own bolt.
            for (int i = -3; i <= 3; i++) {
                // Seven feathers from -18° to +18° in 6° steps around the look taken at firing
                // time, 4 ticks after cast.
                Vec3 dir = SkillFx.rotateY(look, Math.toRadians(i * 6));
                SkillEffects.bolt(p, eye.add(dir.scale(0.5)), dir.scale(2.2), 22, 0.3, false,
                        Vfx.Kind.FEATHER, 0xC3A8F0, (e, pos) -> {
                            if (e != null) {
                                SkillFx.hurt(p, e, 4f, Skill.FEATHER_STORM);
                                Hurts.letThrough(e);
                                SkillFx.push(e, p.position(), 0.3, 0.1);
                            }
                            // param 1 marks a miss and 0 a hit.
                            Vfx.at(l, Vfx.Kind.FEATHER_HIT, pos).param(e == null ? 1 : 0).life(12).send();
                        });
            }
            com.pelvanor.tempest.skill.SkillFx.cue(l, eye, com.pelvanor.tempest.ModSounds.WIND_GUST, 1f, 1.2f);
            com.pelvanor.tempest.skill.SkillFx.cue(l, eye, com.pelvanor.tempest.ModSounds.WIND_BLADE, 1.2f);
            return true;
        });
        return true;
    }

    /**
     * The funnel stays at an aim point up to 30 blocks away and acts from age 10 to the end of its
     * 100 ticks.
     */
    static boolean skyTempest(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 c = SkillFx.aimPoint(p, 30);
        com.pelvanor.tempest.skill.SkillFx.cue(l, c, com.pelvanor.tempest.ModSounds.TORNADO, 3f);
        Vfx.at(l, Vfx.Kind.TORNADO, c).size(5.5).life(100).send();
        SkillEffects.every(100, age -> {
            if (age < 10) return false;
            for (LivingEntity e : SkillFx.around(p, c.add(0, 3, 0), 5.5, false)) {
                // The inward vector is not normalised, so the pull grows with distance: 4 blocks
                // out gives 0.48. It is added to a 0.3 swirl along the tangent and 0.22 lift, and
                // the sum replaces the entity's motion each tick.
                Vec3 in = new Vec3(c.x - e.getX(), 0, c.z - e.getZ());
                Vec3 tangent = new Vec3(-in.z, 0, in.x);
                Vec3 v = in.scale(0.12).add(tangent.lengthSqr() > 1.0E-4 ? tangent.normalize().scale(0.3) : Vec3.ZERO)
                        .add(0, 0.22, 0);
                // On the last tick the funnel flings everything outward.
                if (age >= 99) v = in.lengthSqr() > 1.0E-4 ? in.normalize().scale(-1.5).add(0, 0.6, 0) : new Vec3(0, 0.8, 0);
                // From age 99 the motion becomes a 1.5 outward fling with 0.6 lift, or straight up
                // at 0.8 for an entity on the axis.
                velocity(e, v);
                // 2 damage only on every tenth age.
                if (age % 10 == 0) SkillFx.hurt(p, e, 2f, Skill.SKY_TEMPEST);
            }
            return false;
        });
        return true;
    }

    // ---- Vampire ----------------------------------------------------------------

    static boolean bloodDrain(ServerPlayer p) {
        ServerLevel l = p.level();
        // Target within 5 blocks. The heal equals the health actually lost, so whatever reduced
        // the hit reduces the heal too, down to zero.
        LivingEntity t = SkillFx.lookTarget(p, 5, 0.5);
        if (t == null) {
            Skills.fail(p, net.minecraft.network.chat.Component.translatable("skill.pelvanor_tempest.no_target"));
            return false;
        }
        float before = t.getHealth();
        SkillFx.hurt(p, t, 6f, Skill.BLOOD_DRAIN);
        float landed = Math.max(0, before - t.getHealth());  // heal only what actually landed
        p.heal(landed);
        Vfx.at(l, Vfx.Kind.BLOOD_DRAIN, center(t)).entity(t).target(p).life(16).send();
        com.pelvanor.tempest.skill.SkillFx.cue(l, t.position(), com.pelvanor.tempest.ModSounds.BLOOD_DRAIN, 1.2f);
        return true;
    }

    /**
     * The buff, a +40% speed modifier and the mist visual all last 80 ticks. Invisibility starts 5
     * ticks in for 75, so it ends with them. Mobs within 24 that target the caster drop it at that
     * moment.
     */
    static boolean mistForm(ServerPlayer p) {
        ServerLevel l = p.level();
        // Tracked as a buff for its whole duration.
        Buffs.start(p, Skill.MIST_FORM, 80);
        Buffs.add(p, Skill.MIST_FORM, 0, Attributes.MOVEMENT_SPEED,
                0.4, AttributeModifier.Operation.ADD_MULTIPLIED_BASE, 80);
        // After a beat: invisible, and mobs lose track of the caster.
        SkillEffects.every(5, tick -> {
            if (tick < 5 || !p.isAlive()) return !p.isAlive();
            p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 75, 0, false, false, true));
            com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.BAT_BURST, 1.2f);
            for (net.minecraft.world.entity.Mob m : l.getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                    p.getBoundingBox().inflate(24), mob -> mob.getTarget() == p)) m.setTarget(null);
            return true;
        });
        // A sustained mist for the whole stand.
        lasting(p, Skill.MIST_FORM, Vfx.at(l, Vfx.Kind.MIST_FORM, p.position()).entity(p).life(80));
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.HEARTBEAT, 0.8f, 1.2f);
        return true;
    }

    /**
     * Night vision lasts 160 ticks; the drain runs for 120. Every 10 ticks each foe within 10 of
     * the caster's current position takes 2.5, and the caster heals half the health those foes
     * actually lost.
     */
    static boolean bloodMoon(ServerPlayer p) {
        ServerLevel l = p.level();
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.BLOOD_MOON, 4f);
        p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 160, 0, false, false, true));
        Vfx.at(l, Vfx.Kind.BLOOD_MOON, p.position()).entity(p).life(120).send();
        SkillEffects.every(120, age -> {
            if (!p.isAlive()) return true;
            if (age % 10 == 0) {
                float total = 0;
                for (LivingEntity e : SkillFx.around(p, p.position(), 10, false)) {
                    float before = e.getHealth();
                    SkillFx.hurt(p, e, 2.5f, Skill.BLOOD_MOON);
                    total += Math.max(0, before - e.getHealth());
                    Vfx.at(l, Vfx.Kind.LIFE_DRAIN, center(e)).entity(e).target(p)
                            .color(0xC0203C).life(14).send();
                }
                if (total > 0) p.heal(total * 0.5f);
                if (total > 0) com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(),
                        com.pelvanor.tempest.ModSounds.LIFE_DRAIN, 0.6f);
            }
            return false;
        });
        return true;
    }

    // ---- Undead Duke ---------------------------------------------------------------

    static boolean raiseDead(ServerPlayer p) {
        // Fails once 6 or more bone soldiers are out; below that, three more are raised, so with 5
        // out the count reaches 8.
        ServerLevel l = p.level();
        if (Summons.count(p, com.pelvanor.tempest.entity.ModEntities.BONE_SOLDIER) >= 6) {
            Skills.fail(p, net.minecraft.network.chat.Component.translatable("skill.pelvanor_tempest.too_many"));
            return false;
        }
        // Three soldiers, each rising out of its own breaking grave.
        Vec3 dir = SkillFx.horizontalLook(p);
        for (int i = -1; i <= 1; i++) {
            // Spots 2.2 blocks out at -0.9, 0 and 0.9 radians (about ±52°) from the horizontal
            // look. A blocked spot falls back to the caster's feet, so several soldiers can share
            // it.
            Vec3 at = p.position().add(SkillFx.rotateY(dir, i * 0.9).scale(2.2));
            if (!l.noCollision(com.pelvanor.tempest.entity.ModEntities.BONE_SOLDIER.getSpawnAABB(at.x, at.y, at.z)))
                at = p.position();
            Vfx.at(l, Vfx.Kind.GRAVE_RISE, at).life(30).send();
            Vfx.at(l, Vfx.Kind.GRAVE_BREAK, at).life(24).send();
            // Spawned below the surface by the type's height plus 0.3, then handed to rise(),
            // which eases it up over 22 ticks.
            net.minecraft.world.entity.Mob raised = Summons.spawn(p,
                    com.pelvanor.tempest.entity.ModEntities.BONE_SOLDIER,
                    at.subtract(0, com.pelvanor.tempest.entity.ModEntities.BONE_SOLDIER.getHeight() + 0.3, 0), 800, null);
            if (raised != null) rise(raised, at, 22);
        }
        Vfx.at(l, Vfx.Kind.GRAVE_BREAK, p.position()).param(1).size(6).life(40).send();
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.GRAVE_RISE, 2f);
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.SOUL_WAIL, 1.2f);
        return true;
    }

    /**
     * The cloud stays at the cast point for 160 ticks. Every 10 ticks, foes within 6 get slowness
     * and weakness for 40, and wither as well unless undead.
     */
    static boolean miasma(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 c = p.position();
        com.pelvanor.tempest.skill.SkillFx.cue(l, c, com.pelvanor.tempest.ModSounds.MIASMA, 1.5f);
        Vfx.at(l, Vfx.Kind.MIASMA, c).size(6).life(160).send();
        SkillEffects.every(160, age -> {
            if (age % 10 == 0) for (LivingEntity e : SkillFx.around(p, c, 6, false)) {
                if (!undead(e)) effect(e, MobEffects.WITHER, 40, 0, p);
                effect(e, MobEffects.SLOWNESS, 40, 0, p);
                effect(e, MobEffects.WEAKNESS, 40, 0, p);
            }
            return false;
        });
        return true;
    }

    /**
     * One paladin at a time. The lookup here only sets the 200-tick cooldown override. A second
     * lookup at age 6 decides between recalling (teleport and full heal) and summoning, so a
     * paladin that died in between is replaced.
     */
    static boolean deathPaladin(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 dir = SkillFx.horizontalLook(p);
        Vec3 at = p.position().add(dir.scale(2.2));
        if (!l.noCollision(com.pelvanor.tempest.entity.ModEntities.DEATH_PALADIN.getSpawnAABB(at.x, at.y, at.z)))
            at = p.position();
        // Only one paladin: recasting recalls and heals the existing one.
        net.minecraft.world.entity.Mob paladin = Summons.find(p,
                com.pelvanor.tempest.entity.ModEntities.DEATH_PALADIN);
        Vfx.at(l, Vfx.Kind.SOUL_PILLAR, at).life(40).send();
        com.pelvanor.tempest.skill.SkillFx.cue(l, at, com.pelvanor.tempest.ModSounds.SOUL_WAIL, 1.2f, 0.8f);
        // A recall gets a shorter cooldown than a fresh summon.
        if (paladin != null) SkillEffects.cooldownOverride = 200;
        Vec3 spot = at;
        SkillEffects.every(6, tick -> {
            if (tick < 6 || !p.isAlive()) return !p.isAlive();
            com.pelvanor.tempest.skill.SkillFx.cue(l, spot, com.pelvanor.tempest.ModSounds.SOUL_PILLAR, 3f);
            // The live paladin answers the pillar before any new one is drawn.
            net.minecraft.world.entity.Mob again = Summons.find(p,
                    com.pelvanor.tempest.entity.ModEntities.DEATH_PALADIN);
            if (again != null) {
                again.snapTo(spot.x, spot.y, spot.z, p.getYRot(), 0);
                again.heal(again.getMaxHealth());
                return true;
            }
            net.minecraft.world.entity.Mob raised = Summons.spawn(p,
                    com.pelvanor.tempest.entity.ModEntities.DEATH_PALADIN, spot, 1200, null);
            // Rises out of the pillar.
            if (raised != null) rise(raised, spot, 14);
            return true;
        });
        return true;
    }

    // ---- Treant ------------------------------------------------------

    static boolean entangle(ServerPlayer p) {
        ServerLevel l = p.level();
        // Roots at the aim point up to 24 blocks away, fixed at cast.
        Vec3 c = SkillFx.aimPoint(p, 24);
        // Roots claw up from the ground first, THEN snap shut.
        Vfx.at(l, Vfx.Kind.VINES, c).size(3.5).life(66).send();
        com.pelvanor.tempest.skill.SkillFx.sound(l, c, com.pelvanor.tempest.ModSounds.QUAKE_CHARGE, 1.2f, 1.1f);
        java.util.List<LivingEntity> caught = new java.util.ArrayList<>();
        SkillEffects.every(66, age -> {
            if (age == 6) {
                // The snap shut is the hit itself.
                com.pelvanor.tempest.skill.SkillFx.cue(l, c, com.pelvanor.tempest.ModSounds.VINES, 1.8f);
                for (LivingEntity e : SkillFx.around(p, c, 3.5, false)) {
                    caught.add(e);
                    SkillFx.hurt(p, e, 3f, Skill.ENTANGLE);
                    effect(e, MobEffects.SLOWNESS, 60, 6, p);
                    effect(e, MobEffects.WEAKNESS, 60, 0, p);
                    Vfx.at(l, Vfx.Kind.VINE_WRAP, e.position()).entity(e).life(60).send();
                }
            }
            // Hold the caught in place for the rest of the effect.
            for (LivingEntity e : caught)
                if (e.isAlive()) velocity(e, new Vec3(0, Math.min(0, e.getDeltaMovement().y), 0));
            return false;
        });
        return true;
    }

    /**
     * The heal is 8 × power × support multiplier, given in full to every friend, caster included.
     * Then up to 16 bonemealable blocks in an 11 × 3 × 11 box are grown, with grass blocks
     * skipped. Only growCrop calls that return true count toward the cap.
     */
    static boolean blessing(ServerPlayer p) {
        ServerLevel l = p.level();
        float amount = 8f * SkillFx.power(p)
                * Mastery.support(Mastery.castingRank(p));
        Vfx.at(l, Vfx.Kind.BLOSSOM, p.position()).entity(p).size(8).life(40).send();
        for (LivingEntity e : friends(p, p.position(), 8)) {
            e.heal(amount);
            if (!undead(e)) buff(e, MobEffects.REGENERATION, 200, 0);
            if (e != p) Vfx.at(l, Vfx.Kind.HEAL_TARGET, e.position()).entity(e)
                    .color(0x9AE070).life(24).send();
        }
        int grown = 0;
        BlockPos center = p.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-5, -1, -5), center.offset(5, 1, 5))) {
            if (grown >= 16) break;
            BlockState state = l.getBlockState(pos);
            if (state.getBlock() instanceof net.minecraft.world.level.block.BonemealableBlock
                    && !state.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                    && net.minecraft.world.item.BoneMealItem.growCrop(
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BONE_MEAL),
                    l, pos.immutable()))
                grown++;
        }
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.NATURE_BLOOM, 1.5f);
        return true;
    }

    // ---- Fairy -------------------------------------------------------------

    static boolean aerialBlade(ServerPlayer p) {
        // Five blades at -20°, -10°, 0°, 10° and 20° from the look, all launched at cast with no
        // delay. Impact cues play only on entity hits.
        ServerLevel l = p.level();
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        for (int i = -2; i <= 2; i++) {
            Vec3 dir = SkillFx.rotateY(look, Math.toRadians(i * 10));
            SkillEffects.bolt(p, eye.add(dir.scale(0.6)), dir.scale(2.4), 24, 0.5, true, Vfx.Kind.WIND_BLADE,
                    0xB8F0C8, (e, pos) -> {
                        if (e != null) {
                            SkillFx.hurt(p, e, 8f, Skill.AERIAL_BLADE);
                            Hurts.letThrough(e);
                            SkillFx.push(e, p.position(), 0.4, 0.1);
                            Vfx.at(l, Vfx.Kind.LEAF_CUT, pos).entity(e).color(0xB8F0C8).life(12).send();
                            com.pelvanor.tempest.skill.SkillFx.cue(l, pos, com.pelvanor.tempest.ModSounds.WIND_BLADE, 0.6f, 1.2f);
                        }
                    });
        }
        com.pelvanor.tempest.skill.SkillFx.cue(l, eye, com.pelvanor.tempest.ModSounds.WIND_GUST, 1f, 1.1f);
        com.pelvanor.tempest.skill.SkillFx.cue(l, eye, com.pelvanor.tempest.ModSounds.WIND_BLADE, 1.3f);
        return true;
    }

    static boolean fairyDust(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 c = p.position();
        for (LivingEntity e : SkillFx.around(p, c, 6, false)) {
            SkillFx.hurt(p, e, 2f, Skill.FAIRY_DUST);
            effect(e, MobEffects.LEVITATION, 40, 1, p);
            effect(e, MobEffects.GLOWING, 100, 0, p);
        }
        for (LivingEntity ally : friends(p, c, 6)) {
            buff(ally, MobEffects.SLOW_FALLING, 200, 0);
            buff(ally, MobEffects.SPEED, 100, 0);
        }
        Vfx.at(l, Vfx.Kind.FAIRY_DUST, c).size(6).life(30).send();
        com.pelvanor.tempest.skill.SkillFx.cue(l, c, com.pelvanor.tempest.ModSounds.FAIRY_DUST, 1.2f);
        return true;
    }

    /**
     * A 40-tick channel to the respawn point from a fixed start. Straying more than 2 blocks
     * (squared distance over 4) ends the visual and fails the cast on that tick.
     */
    static boolean labyrinth(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 start = p.position();
        int visual = Vfx.nextId();
        Vfx.at(l, Vfx.Kind.LABYRINTH, start).entity(p).id(visual).life(40).send();
        com.pelvanor.tempest.skill.SkillFx.cue(l, start, com.pelvanor.tempest.ModSounds.LABYRINTH, 1.5f);
        p.sendOverlayMessage(Component.translatable("skill.pelvanor_tempest.labyrinth.opening")
                .withColor(0xFFC0F0));
        SkillEffects.every(40, age -> {
            if (!p.isAlive()) return true;
            // Moving away breaks the channel.
            if (p.position().distanceToSqr(start) > 4.0) {
                Vfx.end(l, visual, p.position());
                Skills.fail(p, Component.translatable("skill.pelvanor_tempest.labyrinth.broken"));
                return true;
            }
            if (age == 40) {
                // Send the caster to their respawn point.
                var home = p.findRespawnPositionAndUseSpawnBlock(false,
                        net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING);
                // After the teleport, level and position are read from the player again because
                // the respawn point may lie in another dimension.
                p.teleport(home);
                Vfx.at(p.level(), Vfx.Kind.LABYRINTH_ARRIVE, p.position()).life(20).send();
                com.pelvanor.tempest.skill.SkillFx.cue(p.level(), p.position(),
                        com.pelvanor.tempest.ModSounds.SPATIAL_WARP, 1.2f);
                com.pelvanor.tempest.skill.SkillFx.cue(p.level(), p.position(),
                        com.pelvanor.tempest.ModSounds.FAIRY_DUST, 1);
            }
            return false;
        });
        return true;
    }

    /**
     * Orbs fire every 12 ticks for 240, each time at the first entry of SkillFx.around within 16
     * of the caster's current position.
     */
    static boolean elementalBarrage(ServerPlayer p) {
        ServerLevel l = p.level();
        SkillFx.cue(l, p.position(), ModSounds.FAIRY_DUST, 1.2f, 0.8f);
        Vfx.at(l, Vfx.Kind.ELEMENT_ORBS, p.position()).entity(p).life(240).send();
        // Four orbiting elements take turns firing at the first foe in range.
        SkillEffects.every(240, age -> {
            if (!p.isAlive()) return true;
            if (age % 12 == 0) {
                // k cycles the element: age 12 gives 1, 24 gives 2, 36 gives 3 and 48 gives 0.
                // Element 0 ignites, 1 pushes and extinguishes, 2 levitates for 20 ticks, and 3
                // slows.
                int k = age / 12 % 4;
                java.util.List<LivingEntity> foes = SkillFx.around(p, p.position(), 16, true);
                if (!foes.isEmpty()) {
                    LivingEntity t = foes.get(0);
                    // The orbit has radius 1.5 at angle age × 0.12 plus a quarter turn per
                    // element, 1.7 up with a small bob, so each element fires from its own quarter
                    // of the circle.
                    double a = age * 0.12 + k * Math.PI / 2;
                    Vec3 orb = p.position()
                            .add(Math.cos(a) * 1.5, 1.7 + Math.sin(age * 0.1 + k) * 0.15, Math.sin(a) * 1.5);
                    Vfx.at(l, Vfx.Kind.ELEMENT_SHOT, orb).entity(t).seed(k).life(8).send();
                    SkillFx.hurt(p, t, 4f, Skill.ELEMENTAL_BARRAGE);
                    Hurts.letThrough(t);
                    switch (k) {
                        case 0 -> SkillBurn.ignite(t, 3f, SkillBurn.Style.ELEMENT);
                        case 1 -> {
                            SkillFx.push(t, p.position(), 0.8, 0.2);
                            t.clearFire();
                        }
                        case 2 -> effect(t, MobEffects.LEVITATION, 20, 0, p);
                        default -> effect(t, MobEffects.SLOWNESS, 40, 1, p);
                    }
                    SkillFx.cue(l, center(t), ModSounds.ELEMENT_SHOT, 1f);
                }
            }
            return false;
        });
        return true;
    }

    /**
     * Walks SkillFx.cone(p, 12, 40) in the order returned and keeps the first four hostile,
     * non-boss mobs.
     */
    static boolean temptation(ServerPlayer p) {
        ServerLevel l = p.level();
        // Up to four hostile, non-boss mobs in front of the caster.
        java.util.List<Mob> charmed = new java.util.ArrayList<>();
        for (LivingEntity e : SkillFx.cone(p, 12, 40)) {
            if (charmed.size() >= 4) break;
            if (e instanceof Mob m && e instanceof Enemy && !boss(e)) charmed.add(m);
        }
        if (charmed.isEmpty()) {
            Skills.fail(p, Component.translatable("skill.pelvanor_tempest.no_target"));
            return false;
        }
        Vfx.at(l, Vfx.Kind.CHARM, p.position()).entity(p).param(1).life(16).send();
        for (Mob m : charmed)
            Vfx.at(l, Vfx.Kind.CHARM, m.position()).entity(m).target(p).life(306).send();
        SkillEffects.every(6, age -> {
            if (age < 6) return false;
            // At age 6 the charm is applied only if the caster lives, and only to mobs still
            // alive.
            if (p.isAlive()) for (Mob m : charmed)
                if (m.isAlive()) Summons.charm(p, m, 300);
            return true;
        });
        SkillFx.cue(l, p.position(), ModSounds.CHARM, 1.5f);
        return true;
    }

    // ---- Crystal dragon -----------------------------------------------------

    static boolean gravityCollapse(ServerPlayer p) {
        ServerLevel l = p.level();
        // Centre 0.6 above the aim point, up to 32 blocks away, fixed at cast.
        Vec3 c = SkillFx.aimPoint(p, 32).add(0, 0.6, 0);
        Vfx.at(l, Vfx.Kind.GRAVITY, c).size(7.5).life(40).send();
        com.pelvanor.tempest.skill.SkillFx.sound(l, c, com.pelvanor.tempest.ModSounds.GRAVITY_CHARGE, 4f, 1f);
        SkillEffects.every(40, age -> {
            // Below age 30, foes within 7.5 are pulled toward the centre at 0.35, with the
            // vertical part cut to 60%. Foes within about 0.45 blocks of it are left alone.
            if (age < 30) {
                for (LivingEntity e : SkillFx.around(p, c, 7.5, false)) {
                    Vec3 to = c.subtract(center(e));
                    if (to.lengthSqr() > 0.2) velocity(e, to.normalize().scale(0.35).multiply(1, 0.6, 1));
                }
            }
            // At age 30 the smaller 3.8-block core is crushed: 14 damage and a downward slam, plus
            // a 3.5 crater.
            if (age == 30) {
                for (LivingEntity e : SkillFx.around(p, c, 3.8, false)) {
                    // The collapse: damage and slam down whatever was pulled in.
                    SkillFx.hurt(p, e, 14f, Skill.GRAVITY_COLLAPSE);
                    velocity(e, new Vec3(0, -1.2, 0));
                }
                com.pelvanor.tempest.skill.SkillFx.cue(l, c, com.pelvanor.tempest.ModSounds.GRAVITY_COLLAPSE, 5f);
                com.pelvanor.tempest.world.WorldScars.carve(l, c, 3.5,
                        com.pelvanor.tempest.world.WorldScars.Style.CRATER, p, Skill.GRAVITY_COLLAPSE);
            }
            return false;
        });
        return true;
    }

    /**
     * Muzzle (1.6 ahead of the eye) and direction are fixed at cast, and the beam fires at age 16.
     */
    static boolean nuclearCannon(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 dir = p.getLookAngle();
        Vec3 muzzle = p.getEyePosition().add(dir.scale(1.6));
        Vfx.at(l, Vfx.Kind.CANNON_CHARGE, muzzle).entity(p).dir(dir).life(16).send();
        com.pelvanor.tempest.skill.SkillFx.sound(l, p.position(), com.pelvanor.tempest.ModSounds.CANNON_CHARGE, 3f, 1f);
        SkillEffects.every(16, age -> {
            if (age == 16) fireCannon(p, muzzle, dir);
            return false;
        });
        return true;
    }

    /**
     * Two damage passes. Entities within 1.6 plus half their width of the beam take 25 and nuclear
     * burning; then everything within 4.5 of the end takes 12 and is pushed. An entity near the
     * end of the beam gets both, 37 in all.
     */
    static void fireCannon(ServerPlayer p, Vec3 muzzle, Vec3 dir) {
        ServerLevel l = p.level();
        // A long hitscan beam up to the first wall, exploding at its end.
        BlockHitResult hit = l.clip(new ClipContext(muzzle, muzzle.add(dir.scale(56)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // 56 blocks at most. The crater below is carved only when a block stopped the ray.
        Vec3 end = hit.getType() == HitResult.Type.MISS ? muzzle.add(dir.scale(56)) : hit.getLocation();
        Vfx.at(l, Vfx.Kind.CANNON_BEAM, muzzle).dir(dir).size(end.distanceTo(muzzle)).life(14).send();
        Vfx.at(l, Vfx.Kind.EXPLOSION, end).size(4.5).life(30).send();
        for (LivingEntity e : l.getEntitiesOfClass(LivingEntity.class, new AABB(muzzle, end).inflate(2.5),
                candidate -> SkillFx.harmableInArea(p, candidate))) {
            if (segmentDistance(center(e), muzzle, end) <= 1.6 + e.getBbWidth() / 2) {
                SkillFx.hurt(p, e, 25f, Skill.NUCLEAR_CANNON);
                // Anything the beam passes through keeps burning.
                com.pelvanor.tempest.skill.SkillBurn.ignite(e, 8f,
                        com.pelvanor.tempest.skill.SkillBurn.Style.NUCLEAR);
            }
        }
        // Impact blast.
        for (LivingEntity e : SkillFx.around(p, end, 4.5, false)) {
            Hurts.letThrough(e);
            SkillFx.hurt(p, e, 12f, Skill.NUCLEAR_CANNON);
            SkillFx.push(e, end, 1.2, 0.5);
        }
        com.pelvanor.tempest.skill.SkillFx.cue(l, muzzle, com.pelvanor.tempest.ModSounds.CANNON_FIRE, 5f);
        com.pelvanor.tempest.skill.SkillFx.cue(l, end, com.pelvanor.tempest.ModSounds.ULTIMATE_BOOM, 5f);
        // A wall hit leaves a crater.
        if (hit.getType() != HitResult.Type.MISS)
            com.pelvanor.tempest.world.WorldScars.carve(l, end, 4,
                    com.pelvanor.tempest.world.WorldScars.Style.CRATER, p, Skill.NUCLEAR_CANNON);
    }

    /**
     * Distance from p to segment ab. t is p's projection onto ab as a fraction, clamped to [0, 1],
     * so points past either end measure to that end. Example: a = (0,0,0), b = (10,0,0), p =
     * (12,3,0) gives t = 1.2, clamped to 1, so the closest point is b at √13 ≈ 3.61. A zero-length
     * segment divides by 1e-6, giving t = 0 and the distance to a.
     */
    static double segmentDistance(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double t = Math.max(0, Math.min(1, p.subtract(a).dot(ab) / Math.max(1.0E-6, ab.lengthSqr())));
        return p.distanceTo(a.add(ab.scale(t)));
    }

    // ---- Giant ----------------------------------------------

    static boolean earthshaker(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 c = p.position();
        // A short charge, then the ground detonates around the caster.
        com.pelvanor.tempest.skill.SkillFx.sound(l, c, com.pelvanor.tempest.ModSounds.QUAKE_CHARGE, 1.5f, 1f);
        Vfx.at(l, Vfx.Kind.QUAKE, c).entity(p).size(6).life(36).send();
        // The slam at age 6 is centred on the caster, or on the cast point if the caster has died.
        // Each foe within 6 takes 8, gets 0.65 added to its upward motion, a push with no extra
        // lift and slowness II for 40.
        SkillEffects.every(6, age -> {
            if (age < 6) return false;
            Vec3 at = p.isAlive() ? p.position() : c;
            com.pelvanor.tempest.skill.SkillFx.cue(l, at, com.pelvanor.tempest.ModSounds.QUAKE_SLAM, 3f);
            for (LivingEntity e : SkillFx.around(p, at, 6, false)) {
                SkillFx.hurt(p, e, 8f, Skill.EARTHSHAKER);
                velocity(e, e.getDeltaMovement().add(0, 0.65, 0));
                SkillFx.push(e, at, 0.5, 0);
                effect(e, MobEffects.SLOWNESS, 40, 1, p);
            }
            return true;
        });
        return true;
    }

    static boolean hurl(ServerPlayer p) {
        ServerLevel l = p.level();
        // Reaches a little past the player's interaction range.
        LivingEntity t = SkillFx.lookTarget(p, Math.max(4.5, p.entityInteractionRange() + 1.5), 0.5);
        if (t == null) {
            Skills.fail(p, net.minecraft.network.chat.Component.translatable("skill.pelvanor_tempest.no_target"));
            return false;
        }
        // Bosses are too heavy to throw.
        if (boss(t)) {
            Skills.fail(p, net.minecraft.network.chat.Component
                    .translatable("skill.pelvanor_tempest.hurl.heavy", t.getDisplayName()));
            return false;
        }
        Vec3 dir = p.getLookAngle();
        SkillFx.hurt(p, t, 3f, Skill.HURL);
        // Thrown at 2.2 times the look, with vertical speed at least 0.6, so looking straight down
        // still throws upward: -2.2 + 0.4 = -1.8 is raised to 0.6.
        velocity(t, new Vec3(dir.x * 2.2, Math.max(0.6, dir.y * 2.2 + 0.4), dir.z * 2.2));
        com.pelvanor.tempest.skill.SkillFx.cue(l, t.position(), com.pelvanor.tempest.ModSounds.HEAVY_SWING, 1.2f, 0.8f);
        com.pelvanor.tempest.skill.SkillFx.cue(l, t.position(),
                com.pelvanor.tempest.ModSounds.HEAVY_PUNCH, 1f, 1.2f);
        // Tumble trail while in flight; impact on landing.
        int trail = Vfx.nextId();
        Vfx.at(l, Vfx.Kind.HURL_TRAIL, t.position()).entity(t).id(trail).life(60).send();
        // Watches the flight for up to 60 ticks. After age 3, touching ground or a wall ends it
        // with a 6-damage impact; the wait keeps a target still on the floor at launch from
        // landing at once. If the target dies, the trail is ended and nothing more happens.
        SkillEffects.every(60, age -> {
            if (!t.isAlive()) { Vfx.end(l, trail, t.position()); return true; }
            if (age > 3 && (t.onGround() || t.horizontalCollision)) {
                Hurts.letThrough(t);
                SkillFx.hurt(p, t, 6f, Skill.HURL);
                Vfx.end(l, trail, t.position());
                Vfx.at(l, Vfx.Kind.HURL_IMPACT, t.position()).entity(t).size(2.2).life(22).send();
                com.pelvanor.tempest.skill.SkillFx.cue(l, t.position(), com.pelvanor.tempest.ModSounds.QUAKE_SLAM, 1.5f, 1.15f);
                return true;
            }
            return false;
        });
        return true;
    }

    /**
     * The aura starts at once and lasts the full 400 ticks. The buffs land after a 6-tick wind-up,
     * also for 400, so they outlast the aura by 6 ticks.
     */
    static boolean titanForm(ServerPlayer p) {
        ServerLevel l = p.level();
        int ticks = 400;
        // After a short wind-up the whole titan set applies at once.
        SkillEffects.every(6, age -> {
            if (age < 6 || !p.isAlive()) return !p.isAlive();
            // Scale +120% with ADD_MULTIPLIED_TOTAL, 2.2 times normal size. Also +6 attack, +2
            // reach for entities and blocks, full knockback resistance, +1 step height and +20 max
            // health, which the heal of 20 then fills.
            Buffs.add(p, Skill.TITAN_FORM, 0, Attributes.SCALE, 1.2,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, ticks);
            Buffs.add(p, Skill.TITAN_FORM, 1, Attributes.ATTACK_DAMAGE, 6, AttributeModifier.Operation.ADD_VALUE, ticks);
            Buffs.add(p, Skill.TITAN_FORM, 2, Attributes.ENTITY_INTERACTION_RANGE, 2, AttributeModifier.Operation.ADD_VALUE, ticks);
            Buffs.add(p, Skill.TITAN_FORM, 3, Attributes.BLOCK_INTERACTION_RANGE, 2, AttributeModifier.Operation.ADD_VALUE, ticks);
            Buffs.add(p, Skill.TITAN_FORM, 4, Attributes.KNOCKBACK_RESISTANCE, 1, AttributeModifier.Operation.ADD_VALUE, ticks);
            Buffs.add(p, Skill.TITAN_FORM, 5, Attributes.STEP_HEIGHT, 1, AttributeModifier.Operation.ADD_VALUE, ticks);
            Buffs.add(p, Skill.TITAN_FORM, 6, Attributes.MAX_HEALTH, 20, AttributeModifier.Operation.ADD_VALUE, ticks);
            p.heal(20);
            com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.TITAN, 3f);
            return true;
        });
        Vfx.at(l, Vfx.Kind.TITAN, p.position()).entity(p).life(30).send();
        // A sustained aura for the whole titan buff.
        lasting(p, Skill.TITAN_FORM, Vfx.at(l, Vfx.Kind.AURA, p.position()).entity(p).seed(2).life(ticks));
        com.pelvanor.tempest.skill.SkillFx.sound(l, p.position(), com.pelvanor.tempest.ModSounds.QUAKE_CHARGE, 1.5f, 1f);
        return true;
    }

    // ---- Fox -------------------------------------------------------------

    static boolean foxFire(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        // Foes around a point ahead of the caster are the homing targets.
        java.util.List<LivingEntity> targets = SkillFx.around(p, eye.add(look.scale(8)), 12, false);
        // Three flames, slightly spread, spread across the targets.
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        // right is horizontal and perpendicular to the look. Looking straight up or down makes it
        // near zero, so +X is used instead.
        right = right.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3[] starts = {eye.add(right.scale(-0.9)), eye.add(0, 0.7, 0), eye.add(right.scale(0.9))};
        for (int k = 0; k < 3; k++) {
            // Flames take targets round-robin. With two targets, flames 0 and 2 chase the first
            // and flame 1 the second; with none, all fly along the look.
            final LivingEntity t = targets.isEmpty() ? null : targets.get(k % targets.size());
            Vec3 start = starts[k];
            // Speed 0.9 toward the target plus a sideways offset of -0.35, 0 or 0.35 along right,
            // so the three fan out before homing(t, 0.2) steers them.
            Vec3 vel = (t == null ? look : center(t).subtract(start).normalize())
                    .scale(0.9).add(right.scale((k - 1) * 0.35));
            SkillEffects.bolt(p, start, vel, 32, 0.35, false, Vfx.Kind.FOX_FIRE, 0,
                    (e, pos) -> {
                        if (e != null) {
                            SkillFx.hurt(p, e, 6f, Skill.FOX_FIRE);
                            Hurts.letThrough(e);
                            com.pelvanor.tempest.skill.SkillBurn.ignite(e, 3f,
                                    com.pelvanor.tempest.skill.SkillBurn.Style.FOX);
                        }
                        Vfx.at(l, Vfx.Kind.FOX_FIRE_BURST, pos).life(16).send();
                        com.pelvanor.tempest.skill.SkillFx.cue(l, pos, com.pelvanor.tempest.ModSounds.FOX_BURST, 1);
                    }).homing(t, 0.2);
        }
        com.pelvanor.tempest.skill.SkillFx.cue(l, eye, com.pelvanor.tempest.ModSounds.FOX_FIRE, 1.2f);
        return true;
    }

    /**
     * The buff, +20% speed and the haze all last 120 ticks. The illusion packet carries the
     * caster's entity id and goes to the caster and to each other player tracking them; the
     * inequality check keeps the caster from receiving it twice.
     */
    static boolean mirage(ServerPlayer p) {
        ServerLevel l = p.level();
        // Tracked as a buff for its whole duration.
        Buffs.start(p, Skill.MIRAGE, 120);
        Buffs.add(p, Skill.MIRAGE, 0, Attributes.MOVEMENT_SPEED,
                0.2, AttributeModifier.Operation.ADD_MULTIPLIED_BASE, 120);
        // Tell the caster and everyone tracking them to show the illusion.
        var effect = new com.pelvanor.tempest.species.Reincarnation.IllusionS2C(p.getId());
        ServerPlayNetworking.send(p, effect);
        for (ServerPlayer other : PlayerLookup.tracking(p))
            if (other != p) ServerPlayNetworking.send(other, effect);
        // A haze that follows the caster for the whole stand.
        lasting(p, Skill.MIRAGE, Vfx.at(l, Vfx.Kind.MIRAGE, p.position()).entity(p).life(120));
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.ILLUSION, 1.2f);
        return true;
    }

    // ---- Tail beasts — thunder tiger / winged serpent / moon rabbit -----------------------

    static boolean tailBeasts(ServerPlayer p) {
        // The cap counts the three beast types together. With 3 or more out the cast fails;
        // otherwise one of each is added, so up to 5 can exist.
        ServerLevel l = p.level();
        int out = Summons.count(p,
                com.pelvanor.tempest.entity.ModEntities.THUNDER_TIGER)
                + Summons.count(p,
                com.pelvanor.tempest.entity.ModEntities.WINGED_SERPENT)
                + Summons.count(p,
                com.pelvanor.tempest.entity.ModEntities.MOON_RABBIT);
        if (out >= 3) {
            Skills.fail(p, net.minecraft.network.chat.Component.translatable("skill.pelvanor_tempest.too_many"));
            return false;
        }
        Vec3 dir = SkillFx.horizontalLook(p);
        // One of each beast in an arc in front of the caster; the serpent
        // appears a little higher.
        EntityType<?>[] legions = {com.pelvanor.tempest.entity.ModEntities.THUNDER_TIGER,
                com.pelvanor.tempest.entity.ModEntities.WINGED_SERPENT,
                com.pelvanor.tempest.entity.ModEntities.MOON_RABBIT};
        for (int k = 0; k < legions.length; k++) {
            @SuppressWarnings("unchecked")
            EntityType<? extends Mob> type = (EntityType<? extends Mob>) legions[k];
            // Spots 3 blocks out at -1.1, 0 and 1.1 radians from the horizontal look. A blocked
            // spot falls back to the caster, with the serpent still 1.5 up.
            Vec3 at = p.position().add(SkillFx.rotateY(dir, (k - 1) * 1.1).scale(3))
                    .add(0, k == 1 ? 1.5 : 0, 0);
            if (!l.noCollision(type.getSpawnAABB(at.x, at.y, at.z)))
                at = p.position().add(0, k == 1 ? 1.5 : 0, 0);
            Vfx.at(l, Vfx.Kind.TAIL_SUMMON, at).dir(p.position().add(0, 1, 0).subtract(at))
                    .param(k + 1).life(36).send();
            if (k == 0) com.pelvanor.tempest.skill.SkillFx.cueLater(l, 24, at,
                    com.pelvanor.tempest.ModSounds.LIGHTNING_STRIKE, 2.5f);
            if (k == 1) com.pelvanor.tempest.skill.SkillFx.cueLater(l, 24, at,
                    com.pelvanor.tempest.ModSounds.WIND_GUST, 1.5f);
            // Every beast gets 800 in Summons.spawn, and the tiger and serpent auras last the same
            // 800 ticks.
            net.minecraft.world.entity.Mob beast = Summons.spawn(p, type, at, 800, null);
            // The tiger and the serpent each carry a lasting aura; the rabbit none.
            if (beast != null && k == 0)
                Vfx.at(l, Vfx.Kind.AURA, at).entity(beast).seed(8).life(800).send();
            if (beast != null && k == 1)
                Vfx.at(l, Vfx.Kind.AURA, at).entity(beast).seed(9).life(800).send();
        }
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.SUMMON_RISE, 2.5f);
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.FOX_FIRE, 1f, 0.8f);
        return true;
    }

    static boolean venomSting(ServerPlayer p) {
        ServerLevel l = p.level();
        LivingEntity t = SkillFx.lookTarget(p, 7, 0.6);
        if (t == null) {
            Skills.fail(p, net.minecraft.network.chat.Component.translatable("skill.pelvanor_tempest.no_target"));
            return false;
        }
        // Lunge toward a target that is more than two blocks away.
        Vec3 to = t.position().subtract(p.position());
        // The lunge happens only beyond 2 blocks, at 35% of the distance capped at 1.6: 4 blocks
        // gives 1.4 and 6 gives 1.6. Vertical speed is 0.1 plus 30% of the lunge's own vertical
        // part.
        if (to.length() > 2) {
            Vec3 v = to.normalize().scale(Math.min(1.6, to.length() * 0.35));
            velocity(p, new Vec3(v.x, 0.1 + v.y * 0.3, v.z));
        }
        // Damage and poison II apply at once on cast, not when the lunge arrives.
        SkillFx.hurt(p, t, 5f, Skill.VENOM_STING);
        effect(t, MobEffects.POISON, 100, 1, p);
        Vfx.at(l, Vfx.Kind.STING, p.position()).entity(p).target(t).dir(to).life(10).send();
        Vfx.at(l, Vfx.Kind.VENOM_HIT, t.position()).entity(t).life(30).send();
        com.pelvanor.tempest.skill.SkillFx.cue(l, t.position(), com.pelvanor.tempest.ModSounds.WASP_STING, 1.2f, 0.9f);
        return true;
    }

    /**
     * +8 armour, +4 toughness and +0.5 knockback resistance for 500 ticks under indices 0 to 2.
     * The carapace is a lasting cue of the same length.
     */
    static boolean bodyArmor(ServerPlayer p) {
        ServerLevel l = p.level();
        Buffs.add(p, Skill.BODY_ARMOR, 0, Attributes.ARMOR, 8, AttributeModifier.Operation.ADD_VALUE, 500);
        Buffs.add(p, Skill.BODY_ARMOR, 1, Attributes.ARMOR_TOUGHNESS, 4, AttributeModifier.Operation.ADD_VALUE, 500);
        Buffs.add(p, Skill.BODY_ARMOR, 2, Attributes.KNOCKBACK_RESISTANCE, 0.5, AttributeModifier.Operation.ADD_VALUE, 500);
        // A carapace shell held for the whole buff.
        lasting(p, Skill.BODY_ARMOR, Vfx.at(l, Vfx.Kind.CARAPACE, center(p)).entity(p).life(500));
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.CARAPACE, 1.2f);
        return true;
    }

    static boolean waspSwarm(ServerPlayer p) {
        ServerLevel l = p.level();
        // Target the aimed foe, or else the first foe nearby.
        LivingEntity t = SkillFx.lookTarget(p, 24, 0.8);
        if (t == null) {
            java.util.List<LivingEntity> foes = SkillFx.around(p, p.position(), 16, true);
            t = foes.isEmpty() ? null : foes.get(0);
        }
        if (t == null) {
            Skills.fail(p, net.minecraft.network.chat.Component.translatable("skill.pelvanor_tempest.no_target"));
            return false;
        }
        final LivingEntity target = t;
        // Six wasps spawn behind the caster and attack the target.
        Vfx.at(l, Vfx.Kind.HIVE, p.position()).entity(p).life(30).send();
        // Wasps spawn at age 6 around a point 0.9 behind the caster at 85% of its height. Six
        // steps of 1.05 radians cover about a full turn, tracing an ellipse 0.6 wide and 0.5 tall.
        // Each wasp is aimed at the chosen foe only if that foe is still alive.
        SkillEffects.every(6, age -> {
            if (age < 6 || !p.isAlive()) return !p.isAlive();
            Vec3 back = SkillFx.horizontalLook(p).scale(-0.9);
            Vec3 comb = p.position().add(back.x, p.getBbHeight() * 0.85, back.z);
            for (int k = 0; k < 6; k++) {
                Vec3 at = comb.add(Math.cos(k * 1.05) * 0.6, Math.sin(k * 1.05) * 0.5, Math.sin(k * 1.05) * 0.6);
                com.pelvanor.tempest.entity.ArmyWasp wasp = Summons.spawn(p,
                        com.pelvanor.tempest.entity.ModEntities.ARMY_WASP, at, 300, null);
                if (wasp != null && target.isAlive()) wasp.setTarget(target);
            }
            com.pelvanor.tempest.skill.SkillFx.cue(l, comb, com.pelvanor.tempest.ModSounds.SWARM, 1.5f);
            return true;
        });
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.CARAPACE, 0.8f, 0.8f);
        return true;
    }

    /**
     * Calls SkillEffects.sendSense with 300 and plays a pulse; this cast has no failure case.
     */
    static boolean magicSense(ServerPlayer p) {
        ServerLevel l = p.level();
        com.pelvanor.tempest.skill.SkillEffects.sendSense(p, 300);
        Vfx.at(l, Vfx.Kind.MAGIC_SENSE, p.position()).entity(p).life(30).send();
        com.pelvanor.tempest.skill.SkillFx.cue(l, p.position(), com.pelvanor.tempest.ModSounds.SENSE_PULSE, 1f, 1.25f);
        return true;
    }
}
