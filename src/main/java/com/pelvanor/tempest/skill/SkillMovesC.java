package com.pelvanor.tempest.skill;

import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.combat.Hurts;
import com.pelvanor.tempest.entity.ModEntities;
import com.pelvanor.tempest.vfx.Vfx;
import com.pelvanor.tempest.world.WorldScars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Skill moves: crowd control, support, elemental attacks and summons. */
final class SkillMovesC {
    /**
     * Static holder, never instantiated.
     */
    private SkillMovesC() { }

    // ---------------------------------------------------------------------------------------------
    // Sleeping Magic
    // ---------------------------------------------------------------------------------------------
    /** Sleeping Magic: a cone of pollen puts those caught to sleep (slowness + weakness, and
     * blindness on players) until they're hurt; mobs drop their target and stand still, and bosses
     * cannot fall asleep. */
    static boolean sleepingMagic(ServerPlayer p) {
        ServerLevel l = p.level();
        // A base of 80 ticks, scaled by the support factor for the caster's rank and truncated to
        // whole ticks.
        int ticks = (int) (80 * Mastery.support(Mastery.castingRank(p)));
        Vfx.at(l, Vfx.Kind.P1C_SLEEP_POLLEN, p.getEyePosition())
                .entity(p).dir(p.getLookAngle()).size(6).life(24).send();
        SkillFx.cue(l, p.position(), ModSounds.SLEEP_POLLEN, 1.2f);
        for (LivingEntity e : SkillFx.cone(p, 6, 35)) {
            if (SkillMoves.boss(e)) continue; // strong will
            sleep(p, e, ticks);
        }
        return true;
    }

    private static void sleep(ServerPlayer p, LivingEntity e, int ticks) {
        ServerLevel l = p.level();
        Vfx.at(l, Vfx.Kind.P1C_SLEEPER, e.position()).entity(e).life(ticks).send();
        // Amplifier 9 is slowness and weakness level X.
        SkillMoves.effect(e, MobEffects.SLOWNESS, ticks, 9, p);
        SkillMoves.effect(e, MobEffects.WEAKNESS, ticks, 9, p);
        if (e instanceof Player) {
            // Players get at most 50 ticks of blindness, however long the sleep.
            SkillMoves.effect(e, MobEffects.BLINDNESS, Math.min(ticks, 50), 0, p);
        }
        // Health at cast. Any later drop of more than 0.01 wakes the sleeper, and healing never
        // does.
        float health = e.getHealth();
        // Returning true ends the repeat early.
        SkillEffects.every(ticks, age -> {
            if (!e.isAlive()) return true;
            if (e.getHealth() < health - 0.01f) {
                e.removeEffect(MobEffects.SLOWNESS);
                e.removeEffect(MobEffects.WEAKNESS);
                e.removeEffect(MobEffects.BLINDNESS);
                return true;
            }
            // Target and path are cleared every tick for the whole sleep, not once.
            if (e instanceof Mob m) {
                m.setTarget(null); // asleep: no target, no movement
                m.getNavigation().stop();
            }
            return false;
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Plant Whisper
    // ---------------------------------------------------------------------------------------------
    /** Plant Whisper: with a plant within 2 blocks, step to a spot beside the looked-at plant, then
     * a short sense pulse (100t). */
    static boolean plantWhisper(ServerPlayer p) {
        ServerLevel l = p.level();
        // Checks a 5×4×5 box: 2 blocks to each side, from one below the feet to two above.
        if (!nearPlant(l, p.blockPosition(), 2)) {
            Skills.fail(p, Component.translatable("skill.pelvanor_tempest.plant_whisper.no_plant"));
            return false;
        }
        BlockHitResult hit = SkillFx.blockHit(p, 48);
        if (hit.getType() == HitResult.Type.MISS || !plant(l.getBlockState(hit.getBlockPos()))) {
            Skills.fail(p, Component.translatable("skill.pelvanor_tempest.plant_whisper.no_way"));
            return false;
        }
        Vec3 to = standBeside(l, hit.getBlockPos(), p);
        if (to == null) {
            Skills.fail(p, Component.translatable("skill.pelvanor_tempest.plant_whisper.no_way"));
            return false;
        }
        Vec3 from = p.position();
        Vfx.at(l, Vfx.Kind.P1C_PLANT_STEP, from).dir(to.subtract(from)).entity(p).life(20).send();
        SkillFx.cue(l, from, ModSounds.PLANT_STEP, 1.2f);
        p.teleportTo(to.x, to.y, to.z);
        // Reset so the step isn't followed by damage from a fall begun before it.
        p.fallDistance = 0;
        Vfx.at(l, Vfx.Kind.P1C_PLANT_STEP, to).dir(from.subtract(to)).entity(p).param(1).life(20).send();
        SkillFx.cue(l, to, ModSounds.PLANT_STEP, 1.2f, 1.2f);
        SkillEffects.sendSense(p, 100);
        return true;
    }

    private static boolean plant(BlockState s) {
        return s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES) || s.is(BlockTags.FLOWERS)
                || s.is(BlockTags.SAPLINGS) || s.is(BlockTags.REPLACEABLE_BY_TREES) || s.is(BlockTags.CROPS);
    }

    private static boolean nearPlant(ServerLevel l, BlockPos at, int r) {
        for (BlockPos q : BlockPos.betweenClosed(at.offset(-r, -1, -r), at.offset(r, 2, r)))
            if (plant(l.getBlockState(q))) return true;
        return false;
    }

    /** A standable spot around the plant, searched starting from the caster's side of it. */
    private static Vec3 standBeside(ServerLevel l, BlockPos pos, ServerPlayer p) {
        Vec3 back = p.position().subtract(Vec3.atCenterOf(pos));
        back = new Vec3(back.x, 0, back.z);
        // A caster standing right over the plant's centre gives no direction, so +x is used.
        back = back.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : back.normalize();
        // Rings of radius 1 to 3, eight directions 45° apart, starting on the caster's side.
        // Rounding puts the diagonals on corner blocks: cos 45° ≈ 0.71 rounds to 1.
        for (int ring = 0; ring <= 2; ring++) for (int k = 0; k < 8; k++) {
            double a = Math.atan2(back.z, back.x) + k * Math.PI / 4;
            BlockPos col = pos.offset((int) Math.round(Math.cos(a) * (1 + ring)), 0,
                    (int) Math.round(Math.sin(a) * (1 + ring)));
            // Scans from 3 above down to 6 below and takes the highest spot with a solid-render
            // floor and collision-free feet and head blocks.
            for (int dy = 3; dy >= -6; dy--) {
                BlockPos feet = col.above(dy);
                if (l.getBlockState(feet.below()).isSolidRender()
                        && l.getBlockState(feet).getCollisionShape(l, feet).isEmpty()
                        && l.getBlockState(feet.above()).getCollisionShape(l, feet.above()).isEmpty())
                    return new Vec3(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
            }
        }
        // Null when none of the 24 columns has a standable spot.
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Wind Protect
    // ---------------------------------------------------------------------------------------------
    /** Wind Protect: a wind curtain on you and nearby friends — projectiles approaching them are
     * turned aside. */
    static boolean windProtect(ServerPlayer p) {
        ServerLevel l = p.level();
        int ticks = (int) (200 * Mastery.support(Mastery.castingRank(p)));
        // The guarded friends are fixed at cast.
        List<LivingEntity> guarded = SkillMoves.friends(p, p.position(), 6);
        for (LivingEntity f : guarded)
            Vfx.at(l, Vfx.Kind.P1C_WIND_CURTAIN, f.position()).entity(f).life(ticks).send();
        SkillFx.cue(l, p.position(), ModSounds.WIND_CURTAIN, 1.4f);
        // Ids of projectiles already turned aside, so each is bent once and not re-aimed on every
        // later tick while it flies past.
        Set<Integer> turned = new HashSet<>();
        SkillEffects.every(ticks, age -> {
            if (!p.isAlive()) return true;
            // Dead friends are skipped but stay in the list; the repeat ends only when the caster
            // dies or the time runs out.
            for (LivingEntity f : guarded) {
                if (!f.isAlive()) continue;
                Vec3 c = f.getBoundingBox().getCenter();
                for (Projectile shot : l.getEntitiesOfClass(Projectile.class,
                        f.getBoundingBox().inflate(2.6))) {
                    if (turned.contains(shot.getId())) continue;
                    Entity owner = shot.getOwner();
                    // Shots from the caster or a friend pass. Asking for friends within 0.1 of the
                    // owner tests whether the owner itself is one. Shots without an owner are
                    // turned.
                    if (owner != null && (owner == p
                            || SkillMoves.friends(p, owner.position(), 0.1).contains(owner))) continue;
                    Vec3 v = shot.getDeltaMovement();
                    Vec3 to = c.subtract(shot.position());
                    if (v.lengthSqr() < 1.0e-4 || v.dot(to) <= 0) continue; // not heading this way
                    // Re-aim: sideways of the flight line, away from the ally.
                    Vec3 side = v.cross(new Vec3(0, 1, 0));
                    side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
                    if (side.dot(to) > 0) side = side.scale(-1);
                    // The new velocity keeps 70% of the speed, all sideways, plus a 0.35 upward
                    // kick.
                    SkillMoves.velocity(shot, side.scale(v.length() * 0.7).add(0, 0.35, 0));
                    turned.add(shot.getId());
                    Vfx.at(l, Vfx.Kind.P1C_WIND_DEFLECT, shot.position()).dir(side).life(10).send();
                    SkillFx.cue(l, shot.position(), ModSounds.WIND_CURTAIN, 0.6f, 1.6f);
                }
            }
            return false;
        });
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Army Move
    // ---------------------------------------------------------------------------------------------
    /** Army Move: speed II + jump boost I on every friend within 16 blocks, a march banner over the
     * host. */
    static boolean armyMove(ServerPlayer p) {
        ServerLevel l = p.level();
        int ticks = (int) (300 * Mastery.support(Mastery.castingRank(p)));
        Vfx.at(l, Vfx.Kind.P1C_ARMY_MARCH, p.position()).entity(p).dir(SkillFx.horizontalLook(p))
                .param(1).size(16).life(30).send();
        for (LivingEntity f : SkillMoves.friends(p, p.position(), 16)) {
            SkillMoves.buff(f, MobEffects.SPEED, ticks, 1);
            SkillMoves.buff(f, MobEffects.JUMP_BOOST, ticks, 0);
            Vfx.at(l, Vfx.Kind.P1C_ARMY_MARCH, f.position()).entity(f).life(ticks).send();
        }
        SkillFx.cue(l, p.position(), ModSounds.ARMY_MARCH, 1.6f);
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Confusion
    // ---------------------------------------------------------------------------------------------
    /** Confusion: a sweet scent at a point — mobs in it switch to random targets or none and wander
     * at random; players get nausea. */
    static boolean confusion(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 at = SkillFx.aimPoint(p, 16);
        int ticks = (int) (120 * Mastery.support(Mastery.castingRank(p)));
        Vfx.at(l, Vfx.Kind.P1C_CONFUSION_SCENT, at).entity(p).size(5).life(ticks).send();
        SkillFx.cue(l, at, ModSounds.CONFUSION_SCENT, 1.3f);
        SkillEffects.every(ticks, age -> {
            // Acts every 10 ticks: age 1, 11, 21 and so on.
            if (age % 10 != 1) return false;
            List<LivingEntity> in = SkillFx.around(p, at, 5, false);
            for (LivingEntity e : in) {
                if (SkillMoves.boss(e)) continue;
                if (e instanceof Player) {
                    // The 100-tick nausea is reapplied every pass, so it outlasts the scent by up
                    // to 5s.
                    SkillMoves.effect(e, MobEffects.NAUSEA, 100, 0, p);
                } else if (e instanceof Mob m) {
                    // A new target each pass, or none (forget) — never a player.
                    LivingEntity other = null;
                    // Each non-player candidate replaces the pick with chance ½. Later ones in the
                    // list win more often, and with n candidates none is picked with chance ½ⁿ.
                    for (LivingEntity o : in)
                        if (o != e && !(o instanceof Player) && p.getRandom().nextFloat() < 0.5f) other = o;
                    m.setTarget(other);
                    // A mob left without a target always wanders; one with a target wanders half
                    // the time.
                    if (m instanceof PathfinderMob walker && (other == null || p.getRandom().nextBoolean())) {
                        Vec3 dest = SkillMoves.randomIn(p, at, 5, 0);
                        walker.getNavigation().moveTo(dest.x, dest.y, dest.z, 0.8);
                    }
                }
            }
            return false;
        });
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Spiritual Domination
    // ---------------------------------------------------------------------------------------------
    /** Spiritual Domination: a calming wave — mobs in range drop their target and stop, farther ones
     * a little later, until they're hurt. */
    static boolean spiritualDomination(ServerPlayer p) {
        ServerLevel l = p.level();
        int ticks = (int) (160 * Mastery.support(Mastery.castingRank(p)));
        Vfx.at(l, Vfx.Kind.P1C_CALM_WAVE, p.position()).entity(p).param(1).size(10).life(30).send();
        SkillFx.cue(l, p.position(), ModSounds.CALM_WAVE, 1.6f);
        for (LivingEntity e : SkillFx.around(p, p.position(), 10, true)) {
            if (SkillMoves.boss(e) || !(e instanceof Mob m)) continue;
            // The wave takes 1.1 ticks per block, at least 1 and at most 12. For example, 5 blocks
            // give 5 ticks, and 11 or more give 12.
            int delay = Math.max(1, (int) Math.min(12, e.distanceTo(p) * 1.1));
            float health = m.getHealth();
            Vfx.at(l, Vfx.Kind.P1C_CALM_WAVE, m.position()).entity(m).life(ticks + delay).send();
            // Runs delay extra ticks so each mob gets the full calm after the wave reaches it. A
            // hit ends it even before the wave arrives.
            SkillEffects.every(ticks + delay, age -> {
                if (!m.isAlive() || m.getHealth() < health - 0.01f) return true;
                if (age < delay) return false;
                m.setTarget(null);
                // The path is stopped once, as the wave arrives; the target is cleared every tick
                // after.
                if (age == delay) m.getNavigation().stop();
                return false;
            });
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Fireball (dark plasma)
    // ---------------------------------------------------------------------------------------------
    /** Fireball — dark plasma: a bolt that bursts for 8 in a 3-block blast, ignites and pushes. */
    static boolean fireball(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        // On impact: burn 8 in a 3-block bloom and scorch the ground.
        SkillEffects.bolt(p, eye.add(look.scale(0.7)), look.scale(1.3), 40, 0.3, false,
                Vfx.Kind.P1C_DARK_FIREBALL, 0, (e, pos) -> {
                    Vfx.at(l, Vfx.Kind.P1C_DARK_FIREBALL_BURST, pos).size(3).life(24).send();
                    WorldScars.carve(l, pos, 1.4, WorldScars.Style.SCORCH, p, Skill.FIREBALL);
                    SkillFx.cue(l, pos, ModSounds.DARK_FIREBALL_BURST, 2f);
                    for (LivingEntity t : SkillFx.around(p, pos, 3, false)) {
                        Hurts.letThrough(t);
                        SkillFx.hurt(p, t, 8f, Skill.FIREBALL);
                        SkillBurn.ignite(t, 3, SkillBurn.Style.ELEMENT);
                        SkillFx.push(t, pos, 0.5, 0.25);
                    }
                });
        SkillFx.cue(l, eye, ModSounds.DARK_FIREBALL, 1.2f);
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Material Creation (sword)
    // ---------------------------------------------------------------------------------------------
    /** Material Creation — sword: conjure a blade for a while. */
    static boolean materialCreation(ServerPlayer p) {
        return ConjuredBlade.conjure(p, 3600); // 3 min
    }

    // ---------------------------------------------------------------------------------------------
    // Earth-Soul Magic
    // ---------------------------------------------------------------------------------------------
    /** Earth-Soul Magic: stone spears erupt at the looked-at target (or aim point) after a short
     * delay — area damage, more on the target, upward knockback and a crater. */
    static boolean earthSoulMagic(ServerPlayer p) {
        ServerLevel l = p.level();
        LivingEntity t = SkillFx.lookTarget(p, 20, 0.6);
        // The spot is fixed at cast, so a target that moves in the next 6 ticks isn't followed. t
        // may be null.
        Vec3 at = t != null ? t.position() : SkillFx.aimPoint(p, 20);
        Vfx.at(l, Vfx.Kind.P1C_STONE_SPEARS, at).entity(t).size(1.6).life(34).send();
        SkillFx.cue(l, at, ModSounds.STONE_SPEARS, 1.8f);
        // The spears break the surface on the sixth tick.
        SkillEffects.every(8, age -> {
            // Returning true at age 6 ends the repeat, so the last ticks of the 8-tick span never
            // run.
            if (age < 6) return false;
            WorldScars.carve(l, at, 1.2, WorldScars.Style.CRATER, p, Skill.EARTH_SOUL_MAGIC);
            for (LivingEntity e : SkillFx.around(p, at, 2.2, false)) {
                Hurts.letThrough(e);
                // The looked-at target takes 13 and a 1.0 upward kick; everyone else takes 8 and
                // 0.6. With no target, all take the lower values.
                SkillFx.hurt(p, e, e == t ? 13f : 8f, Skill.EARTH_SOUL_MAGIC);
                SkillMoves.velocity(e, e.getDeltaMovement().add(0, e == t ? 1.0 : 0.6, 0)); // strong knockback
            }
            return true;
        });
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Beast Unification
    // ---------------------------------------------------------------------------------------------
    /** Beast Unification: absorb your summoned beasts — each kind present grants its own bonus for
     * 20s; the beasts are gone. */
    static boolean beastUnification(ServerPlayer p) {
        ServerLevel l = p.level();
        EntityType<?>[] legions = {ModEntities.THUNDER_TIGER, ModEntities.WINGED_SERPENT, ModEntities.MOON_RABBIT};
        int mask = 0;
        Vec3 chest = p.position().add(0, p.getBbHeight() * 0.6, 0); // the beasts are drawn into the chest
        for (int k = 0; k < legions.length; k++) {
            Mob beast = Summons.find(p, legions[k]);
            if (beast == null) continue;
            // Bit k marks legions[k]: 1 is thunder tiger, 2 winged serpent, 4 moon rabbit. The
            // chest VFX gets the whole mask, 1 to 7, as its size.
            mask |= 1 << k;
            Vfx.at(l, Vfx.Kind.P1C_BEAST_UNITY, beast.position()).entity(beast).target(p).param(k + 1)
                    .size(beast.getBbHeight()).life(16).send();
            // Found beasts are removed at once; when none is found, nothing is removed.
            beast.discard();
        }
        if (mask == 0) {
            Skills.fail(p, Component.translatable("skill.pelvanor_tempest.beast_unification.none"));
            return false;
        }
        int ticks = 400; // 20s
        Buffs.start(p, Skill.BEAST_UNIFICATION, ticks);
        // Beast kind → bonus: thunder tiger → attack damage + attack speed; winged serpent → movement
        // speed; moon rabbit → knockback + armor.
        if ((mask & 1) != 0) {
            // Modifier indices 0 to 4 are distinct, so all five bonuses can stand together.
            Buffs.add(p, Skill.BEAST_UNIFICATION, 0, Attributes.ATTACK_DAMAGE, 4,
                    AttributeModifier.Operation.ADD_VALUE, ticks);
            Buffs.add(p, Skill.BEAST_UNIFICATION, 1, Attributes.ATTACK_SPEED, 0.3,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE, ticks);
        }
        if ((mask & 2) != 0)
            Buffs.add(p, Skill.BEAST_UNIFICATION, 2, Attributes.MOVEMENT_SPEED, 0.25,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE, ticks);
        if ((mask & 4) != 0) {
            Buffs.add(p, Skill.BEAST_UNIFICATION, 3, Attributes.ATTACK_KNOCKBACK, 1.5,
                    AttributeModifier.Operation.ADD_VALUE, ticks);
            Buffs.add(p, Skill.BEAST_UNIFICATION, 4, Attributes.ARMOR, 4,
                    AttributeModifier.Operation.ADD_VALUE, ticks);
        }
        SkillMoves.lasting(p, Skill.BEAST_UNIFICATION,
                Vfx.at(l, Vfx.Kind.P1C_BEAST_UNITY, chest).entity(p).param(0).size(mask).life(ticks));
        SkillFx.cue(l, p.position(), ModSounds.BEAST_UNITY, 1.6f);
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Distortion Field
    // ---------------------------------------------------------------------------------------------
    /** Distortion Field: space warps around the skin — nearby projectiles are swallowed and all
     * damage is refused while it lasts (see allowDamage). */
    static boolean distortionField(ServerPlayer p) {
        ServerLevel l = p.level();
        int ticks = (int) (50 * Mastery.support(Mastery.castingRank(p)));
        Buffs.start(p, Skill.DISTORTION_FIELD, ticks);
        Vfx.at(l, Vfx.Kind.P1C_DISTORTION_SKIN, p.position()).entity(p).life(ticks).send();
        SkillFx.cue(l, p.position(), ModSounds.DISTORTION_FIELD, 1.4f);
        SkillEffects.every(ticks, age -> {
            if (!p.isAlive()) return true;
            // Projectiles that come close (other than your own) are removed.
            for (Projectile shot : l.getEntitiesOfClass(Projectile.class,
                    p.getBoundingBox().inflate(1.2))) {
                // Projectiles without an owner are removed too; only the caster's own are spared.
                if (shot.getOwner() == p) continue;
                Vfx.at(l, Vfx.Kind.P1C_DISTORTION_HIT, shot.position()).entity(p).life(10).send();
                SkillFx.cue(l, shot.position(), ModSounds.BARRIER_HIT, 0.8f, 1.4f);
                shot.discard();
            }
            return false;
        });
        return true;
    }

    /** Damage hook: under Distortion Field all damage is refused with a ripple; under Day and Night
     * Inversion holy skill damage is halved. */
    static boolean allowDamage(ServerPlayer player, DamageSource source, float amount) {
        if (Buffs.active(player, Skill.DISTORTION_FIELD)) {
            // The ripple shows where the warp took the hit — the attacker's side.
            Entity direct = source.getDirectEntity();
            // getSourcePosition can give null for damage without a source position; the player's
            // own centre is used instead below.
            Vec3 from = direct != null ? direct.getBoundingBox().getCenter() : source.getSourcePosition();
            // A beam holds still and bites every tick — ripple at most once a few ticks, or the VFX spams.
            long now = player.level().getGameTime();
            Long last = RIPPLED.get(player.getUUID());
            // A ripple at most every 4 ticks per player. A stored time later than now is treated
            // as stale, so the throttle can't stick.
            if (last == null || now - last >= 4 || now < last) {
                RIPPLED.put(player.getUUID(), now);
                Vfx.at(player.level(), Vfx.Kind.P1C_DISTORTION_HIT,
                        from != null ? from : player.getBoundingBox().getCenter()).entity(player).life(10).send();
                SkillFx.cue(player.level(), player.position(), ModSounds.BARRIER_HIT, 1f, 1.4f);
            }
            return false;
        }
        // DAY_NIGHT_INVERSION's halver: holy damage halved, not refused.
        if (!halving && Buffs.active(player, Skill.DAY_NIGHT_INVERSION)
                && source instanceof SkillDamageSource s && s.skill.kind == Skill.Kind.HOLY) {
            halving = true; // re-entry guard: hurtServer runs this very hook
            try {
                // hurtServer runs allowDamage again, and with halving set the inner call skips
                // this branch and returns true. So only the half-amount hit lands, and the false
                // returned below refuses the original full hit.
                player.hurtServer(player.level(), source, amount * 0.5f);
            } finally {
                halving = false;
            }
            return false;
        }
        return true;
    }

    /**
     * Game time of the last ripple per player UUID, read and written only in allowDamage.
     */
    private static final Map<UUID, Long> RIPPLED = new HashMap<>();
    /**
     * One flag shared by every player. It is true only while the nested hurtServer call runs, and
     * the finally block clears it even if that call throws.
     */
    private static boolean halving;

    // ---------------------------------------------------------------------------------------------
    // Godspeed (sound-speed dash)
    // ---------------------------------------------------------------------------------------------
    /** Godspeed: dash up to 20 blocks forward in four hops, striking everything along the path,
     * ending in a sonic boom that shoves those near the end point. */
    static boolean godspeed(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 look = p.getLookAngle();
        // Plan the path in half-block steps, stepping up a block where a wall greets you.
        Vec3 start = p.position();
        List<Vec3> path = new ArrayList<>();
        path.add(start);
        Vec3 cur = start;
        // The box is made relative to the feet, so box.move(pos) puts the caster's hitbox at any
        // candidate feet position.
        net.minecraft.world.phys.AABB box = p.getBoundingBox().move(start.scale(-1));
        for (int i = 0; i < 40; i++) { // 20 blocks max; a wall stops the dash early
            // Forty steps of 0.5 make the 20-block cap. The step uses the full look vector, so
            // looking up or down climbs or descends too.
            Vec3 next = cur.add(look.scale(0.5));
            if (!l.noCollision(p, box.move(next))) {
                // When blocked, first retry at the current height, dropping the vertical part of
                // the look, then one block up. If both collide, the path ends at cur.
                Vec3 level = new Vec3(next.x, cur.y, next.z);
                Vec3 up = level.add(0, 1, 0);
                if (l.noCollision(p, box.move(level))) next = level; // the level path first
                else if (l.noCollision(p, box.move(up))) next = up;  // over the step
                else break;
            }
            path.add(next);
            cur = next;
        }
        // Straight-line distance from the start to the last free point. Below 2 blocks the dash is
        // refused and nothing moves.
        double reach = cur.distanceTo(start);
        if (reach < 2) {
            Skills.fail(p, Component.translatable("skill.pelvanor_tempest.godspeed.blocked"));
            return false;
        }
        Vec3 end = cur;
        Vfx.at(l, Vfx.Kind.P1C_GODSPEED, start).entity(p).dir(end.subtract(start)).life(16).send();
        SkillFx.cue(l, start, ModSounds.SONIC_BOOM, 1.4f, 1.3f);
        Set<Integer> struck = new HashSet<>();
        int steps = 4;
        // Hops run while age is at most 4, and the sonic boom comes on the next age, which also
        // ends the repeat.
        SkillEffects.every(steps + 1, age -> {
            if (!p.isAlive()) return true;
            if (age <= steps) {
                // Integer division splits the path into four hops ending at a quarter, half, three
                // quarters and the end. For example, 41 points give indices 0→10→20→30→40. Two
                // blocks need at least four half steps, which is 5 points, so every hop advances
                // at least one point.
                Vec3 from = path.get((path.size() - 1) * (age - 1) / steps);
                Vec3 to = path.get((path.size() - 1) * age / steps);
                Vec3 lift = new Vec3(0, p.getBbHeight() * 0.5, 0);
                // Clip against inflated boxes: one hop covers several blocks and could skip past a body.
                for (LivingEntity e : l.getEntitiesOfClass(LivingEntity.class,
                        new net.minecraft.world.phys.AABB(from, to).inflate(1.5),
                        e -> SkillFx.harmable(p, e))) {
                    if (struck.contains(e.getId())) continue;
                    net.minecraft.world.phys.AABB hb = e.getBoundingBox().inflate(1.2);
                    // A body also counts if the hop ends inside its widened box. The lift puts the
                    // sweep at the caster's mid-height.
                    if (!hb.clip(from.add(lift), to.add(lift)).isEmpty() || hb.contains(to.add(lift))) {
                        struck.add(e.getId()); // each body is struck once per dash
                        Hurts.letThrough(e);
                        SkillFx.hurt(p, e, 8f, Skill.GODSPEED);
                        SkillFx.push(e, from, 0.6, 0.3);
                    }
                }
                p.teleportTo(to.x, to.y, to.z);
                // After each hop a small flat push along the look carries on, and fall distance is
                // reset so the hops don't count as a fall.
                SkillMoves.velocity(p, look.multiply(1, 0, 1).scale(0.4)); // carry some momentum
                p.fallDistance = 0;
                return false;
            }
            // The boom uses the planned end point wherever the caster ends up.
            Vfx.at(l, Vfx.Kind.P1C_GODSPEED, end).entity(p).dir(look).param(1).size(3).life(14).send();
            SkillFx.cue(l, end, ModSounds.SONIC_BOOM, 2.4f);
            for (LivingEntity e : SkillFx.around(p, end, 3, false)) {
                if (struck.contains(e.getId())) continue; // already struck on the way
                SkillFx.push(e, end, 0.9, 0.35);
            }
            return true;
        });
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Acid Shell
    // ---------------------------------------------------------------------------------------------
    static final double ACID_G = 0.06;

    /** Acid Shell: four lobbed acid globes, a few ticks apart, each leaving a pool — impact damage
     * with armor corrosion, then damage over time. */
    static boolean acidShell(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 target = SkillFx.aimPoint(p, 18);
        Vec3 hand = p.getEyePosition().add(p.getLookAngle().scale(0.6)).add(0, -0.3, 0);
        Vec3 flat = SkillFx.horizontalLook(p);
        for (int k = 0; k < 4; k++) {
            // Spread the lobs sideways and forward so four pools form a patch, not one blob.
            Vec3 side = new Vec3(-flat.z, 0, flat.x).scale((k - 1.5) * 0.9);
            Vec3 aim = target.add(side).add(flat.scale((k % 2) * 0.8 - 0.4));
            int delay = k * 3;
            // Flight time from the horizontal distance; the velocity carries an upward arc over it.
            double dist = Math.sqrt((aim.x - hand.x) * (aim.x - hand.x) + (aim.z - hand.z) * (aim.z - hand.z));
            // About one tick per 0.7 blocks of horizontal distance, never under 8. For example, 14
            // blocks take 20 ticks and 3 blocks take 8.
            int flight = Math.max(8, (int) Math.round(dist / 0.7)); // ~0.7 blocks per tick
            // Vertical speed is the straight-line share plus 0.03·flight. Because 0.03 is half of
            // ACID_G, under a gravity of ACID_G per tick that extra lift rises and falls back to
            // zero over the flight, so the globe lands on aim. For example, a flight of 20 starts
            // 0.6 up and peaks 3 blocks above the line.
            Vec3 vel = new Vec3((aim.x - hand.x) / flight, (aim.y - hand.y) / flight + 0.03 * flight,
                    (aim.z - hand.z) / flight);
            // Each lob has its own repeat. It launches at delay+1, lands flight ticks later and
            // lasts until land+59, so the pool deals 1.5 five times, at land+10 through land+50.
            SkillEffects.every(delay + flight + 60, age -> {
                if (age == delay + 1) {
                    Vfx.at(l, Vfx.Kind.P1C_ACID_GLOBE, hand).dir(vel).size(flight).life(flight + 2).send();
                    // Pitch rises 1.0, 1.1, 1.2 and 1.3 from lob to lob.
                    SkillFx.cue(l, hand, ModSounds.ACID_LOB, 0.9f, 1.0f + 0.1f * delay / 3);
                }
                int land = delay + 1 + flight;
                if (age == land) {
                    Vfx.at(l, Vfx.Kind.P1C_ACID_POOL, aim).life(60).send();
                    SkillFx.cue(l, aim, ModSounds.ACID_SIZZLE, 1.2f);
                    for (LivingEntity e : SkillFx.around(p, aim, 1.6, false)) {
                        Hurts.letThrough(e);
                        SkillFx.hurt(p, e, 6f, Skill.ACID_SHELL);
                        // Corrosion: 4 durability off every worn armor piece.
                        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD,
                                EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                            ItemStack armor = e.getItemBySlot(slot);
                            // Only non-empty, damageable pieces are worn down. hurtAndBreak gets
                            // the wearer and slot so a piece can break on it.
                            if (!armor.isEmpty() && armor.isDamageableItem())
                                armor.hurtAndBreak(4, e, slot);
                        }
                    }
                } else if (age > land && (age - land) % 10 == 0) { // the pool burns for 3s
                    for (LivingEntity e : SkillFx.around(p, aim, 1.4, false)) {
                        Hurts.letThrough(e);
                        SkillFx.hurt(p, e, 1.5f, Skill.ACID_SHELL);
                    }
                }
                return false;
            });
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Day and Night Inversion
    // ---------------------------------------------------------------------------------------------
    /** Day and Night Inversion: for 60s holy skill damage is halved (see allowDamage); weakness is
     * cleared on cast. */
    static boolean dayNightInversion(ServerPlayer p) {
        ServerLevel l = p.level();
        int ticks = 1200; // 60s
        Buffs.start(p, Skill.DAY_NIGHT_INVERSION, ticks);
        p.removeEffect(MobEffects.WEAKNESS);
        SkillMoves.lasting(p, Skill.DAY_NIGHT_INVERSION,
                Vfx.at(l, Vfx.Kind.P1C_DAY_NIGHT, p.position()).entity(p).life(ticks));
        SkillFx.cue(l, p.position(), ModSounds.DAY_NIGHT, 1.4f);
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Boulder Hurl
    // ---------------------------------------------------------------------------------------------
    /** Boulder Hurl: rip a boulder from the ground in front of you, then hurl it in your look
     * direction. */
    static boolean boulderHurl(ServerPlayer p) {
        ServerLevel l = p.level();
        // 1) rip a boulder from the ground just ahead — a crater where it left.
        Vec3 flat = SkillFx.horizontalLook(p);
        Vec3 rip = p.position().add(flat.scale(1.6));
        Vfx.at(l, Vfx.Kind.P1C_BOULDER_RIP, rip).entity(p).life(12).send();
        SkillFx.cue(l, rip, ModSounds.STONE_SPEARS, 1.4f, 0.7f);
        WorldScars.carve(l, rip, 1.1, WorldScars.Style.CRATER, p, Skill.BOULDER_HURL);
        // 2) hurl it from above the head, 9 ticks later.
        SkillEffects.every(9, age -> {
            if (!p.isAlive()) return true;
            if (age < 9) return false;
            // Origin and aim are read at the throw, so turning during the 9-tick windup changes
            // where the boulder goes.
            Vec3 from = p.getEyePosition().add(0, 1, 0);
            Vec3 look = p.getLookAngle();
            SkillEffects.bolt(p, from, look.scale(1.1).add(0, 0.05, 0), 36, 0.9, false,
                    Vfx.Kind.P1C_BOULDER, 0, (e, pos) -> {
                        Vfx.at(l, Vfx.Kind.P1C_BOULDER_IMPACT, pos).size(2.2).life(26).send();
                        SkillFx.cue(l, pos, ModSounds.STONE_SPEARS, 2.2f, 0.8f);
                        WorldScars.carve(l, pos, 1.6, WorldScars.Style.CRATER, p, Skill.BOULDER_HURL);
                        for (LivingEntity t : SkillFx.around(p, pos, 2.2, false)) {
                            Hurts.letThrough(t);
                            // The entity the bolt struck directly takes 14; everyone else within
                            // 2.2 takes 9.
                            SkillFx.hurt(p, t, t == e ? 14f : 9f, Skill.BOULDER_HURL);
                            SkillFx.push(t, pos, 0.9, 0.4);
                        }
                    });
            SkillFx.cue(l, from, ModSounds.DARK_FIREBALL, 1.2f, 0.6f);
            return true;
        });
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Ninefold Rend
    // ---------------------------------------------------------------------------------------------
    /** Ninefold Rend: two whirling passes around the caster, the second pushing harder. */
    static boolean ninefoldRend(ServerPlayer p) {
        ServerLevel l = p.level();
        Vfx.at(l, Vfx.Kind.P1C_NINEFOLD, p.position()).entity(p).size(4).life(16).send();
        SkillFx.cue(l, p.position(), ModSounds.WIND_CURTAIN, 1.4f, 1.3f);
        SkillEffects.every(8, age -> {
            if (!p.isAlive()) return true;
            if (age == 3 || age == 7) { // two rapid passes
                for (LivingEntity e : SkillFx.around(p, p.position(), 4, false)) {
                    Hurts.letThrough(e);
                    SkillFx.hurt(p, e, 7f, Skill.NINEFOLD_REND);
                    // The second pass, at age 7, pushes 0.8 against 0.3 for the first.
                    SkillFx.push(e, p.position(), age == 7 ? 0.8 : 0.3, 0.2);
                }
                SkillFx.cue(l, p.position(), ModSounds.SONIC_BOOM, 0.6f, 1.6f);
            }
            return false;
        });
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Glimmer Burst
    // ---------------------------------------------------------------------------------------------
    /** Glimmer Burst: a bright light-burst around the caster — blinds nearby foes (mobs drop
     * their target; players briefly blind). */
    static boolean glimmerBurst(ServerPlayer p) {
        ServerLevel l = p.level();
        int ticks = (int) (60 * Mastery.support(Mastery.castingRank(p)));
        Vfx.at(l, Vfx.Kind.P1C_GLIMMER, p.position().add(0, p.getBbHeight() * 0.6, 0))
                .entity(p).size(6).life(20).send();
        SkillFx.cue(l, p.position(), ModSounds.SLEEP_POLLEN, 1.2f, 1.6f);
        for (LivingEntity e : SkillFx.around(p, p.position(), 6, false)) {
            if (SkillMoves.boss(e)) continue;
            // Players get 40 ticks of blindness; others get the rank-scaled span.
            SkillMoves.effect(e, MobEffects.BLINDNESS, e instanceof Player ? 40 : ticks, 0, p);
            // The mob's target is cleared every tick for that same span.
            if (e instanceof Mob m) SkillEffects.every(ticks, a -> {
                if (!m.isAlive()) return true;
                m.setTarget(null);
                return false;
            });
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Summon: Sylphide & Summon: War Gnome
    // ---------------------------------------------------------------------------------------------
    /** Summon: Sylphide (at most 1): call a Sylphide minion near you. */
    static boolean summonSylphide(ServerPlayer p) { return elemental(p, ModEntities.SYLPHIDE, 0, 1200); }
    /** Summon: War Gnome (at most 1): call a War Gnome minion near you. */
    static boolean summonWarGnome(ServerPlayer p) { return elemental(p, ModEntities.WAR_GNOME, 1, 1200); }

    private static boolean elemental(ServerPlayer p, EntityType<? extends Mob> type, int element, int life) {
        ServerLevel l = p.level();
        // At most one of each type per caster.
        if (Summons.count(p, type) >= 1) {
            Skills.fail(p, Component.translatable("skill.pelvanor_tempest.too_many"));
            return false;
        }
        Vec3 at = p.position().add(SkillFx.horizontalLook(p).scale(2.5));
        // The fallback spot at the caster's feet is not checked for room.
        if (!l.noCollision(type.getSpawnAABB(at.x, at.y, at.z))) at = p.position();
        Vfx.at(l, Vfx.Kind.P1C_ELEMENTAL_CALL, at).entity(p).param(element).size(type.getHeight())
                .life(40).send();
        SkillFx.cue(l, at, element == 0 ? ModSounds.WIND_CURTAIN : ModSounds.STONE_SPEARS, 2f, 0.8f);
        Summons.spawn(p, type, at, life, null);
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Grave Muster
    // ---------------------------------------------------------------------------------------------
    /** Grave Muster: for 12s, hostile corpses falling within 12 blocks rise from the ground as
     * BoneSoldiers (40s life each, at most 6), and living hostiles in range are slowed. */
    static boolean graveMuster(ServerPlayer p) {
        ServerLevel l = p.level();
        Vec3 c = p.position();
        int ticks = 240; // the muster lasts 12s; corpses are claimed as they fall in
        Vfx.at(l, Vfx.Kind.P1C_GRAVE_MUSTER, c).entity(p).size(12).life(ticks).send();
        SkillFx.cue(l, c, ModSounds.GRAVE_RISE, 2f, 0.8f);
        SkillFx.cue(l, c, ModSounds.SOUL_WAIL, 1.4f, 0.8f);
        java.util.Set<Integer> risen = new java.util.HashSet<>();
        SkillEffects.every(ticks, age -> {
            if (!p.isAlive()) return true;
            // Scan every tick for the whole muster — mobs die mid-muster.
            for (LivingEntity e : l.getEntitiesOfClass(LivingEntity.class,
                    new net.minecraft.world.phys.AABB(c, c).inflate(12, 4, 12),
                    e -> e.distanceToSqr(c) <= 144)) {
                if (e.isDeadOrDying()) {
                    // A hostile corpse is claimed in risen before the cap is checked. A corpse
                    // found while 6 soldiers stand is claimed anyway and never rises later.
                    if (SkillFx.hostileCorpse(p, e) && risen.add(e.getId())
                            && Summons.count(p, ModEntities.BONE_SOLDIER) < 6) {
                        Vec3 at = e.position(); // spawned below and risen out of the ground
                        Vfx.at(l, Vfx.Kind.GRAVE_BREAK, at).life(24).send();
                        Mob raised = Summons.spawn(p, ModEntities.BONE_SOLDIER,
                                at.subtract(0, ModEntities.BONE_SOLDIER.getHeight() + 0.3, 0), 800, null);
                        if (raised != null) SkillMoves.rise(raised, at, 22);
                        SkillFx.cue(l, at, ModSounds.GRAVE_RISE, 1f, 1.1f);
                    }
                    continue;
                }
                // Living hostiles in range are slowed once a second.
                if (age % 20 == 1 && SkillFx.hostile(p, e))
                    SkillMoves.effect(e, MobEffects.SLOWNESS, 30, 0, p);
            }
            return false;
        });
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Twofold Sting
    // ---------------------------------------------------------------------------------------------
    static void clear() {
        // Forgets every primed target and its marker id.
        PRIMED.clear();
        MARKS.clear();
    }

    /** Target → game time its first sting's priming runs out; MARKS holds the id of each primed
     * target's marker effect so it can be ended. */
    private static final Map<UUID, Long> PRIMED = new HashMap<>();
    private static final Map<UUID, Integer> MARKS = new HashMap<>();

    /** Twofold Sting: a close dash and sting; a second sting on the same target within 10s hits far
     * harder and adds slowness, nausea and weakness. */
    static boolean twofoldSting(ServerPlayer p) {
        ServerLevel l = p.level();
        LivingEntity t = SkillFx.lookTarget(p, 7, 0.6);
        if (t == null) {
            Skills.fail(p, Component.translatable("skill.pelvanor_tempest.no_target"));
            return false;
        }
        // A close dash: slip toward the target.
        Vec3 to = t.position().subtract(p.position());
        // The caster only dashes when more than 2 blocks away. Speed is 35% of the distance,
        // capped at 1.6: 3 blocks give 1.05, and the cap is reached past about 4.6. Vertical speed
        // is a 0.1 hop plus 30% of the rise.
        if (to.length() > 2) {
            Vec3 v = to.normalize().scale(Math.min(1.6, to.length() * 0.35));
            SkillMoves.velocity(p, new Vec3(v.x, 0.1 + v.y * 0.3, v.z));
        }
        long now = l.getGameTime();
        Long until = PRIMED.get(t.getUUID());
        // An entry past its time counts as unprimed even before it is pruned.
        boolean shock = until != null && until > now;
        // The dash trail toward the target.
        Vfx.at(l, Vfx.Kind.P1C_TWOFOLD, p.position()).entity(p).target(t).dir(to).param(0).life(10).send();
        Hurts.letThrough(t);
        if (shock) { // second sting: consumes the priming and ends the marker
            PRIMED.remove(t.getUUID());
            Integer mark = MARKS.remove(t.getUUID());
            if (mark != null) Vfx.end(l, mark, t.position());
            SkillFx.hurt(p, t, 16f, Skill.TWOFOLD_STING);
            SkillMoves.effect(t, MobEffects.SLOWNESS, 80, 2, p);
            SkillMoves.effect(t, MobEffects.NAUSEA, 120, 0, p);
            SkillMoves.effect(t, MobEffects.WEAKNESS, 80, 1, p); // the two venoms together
            Vfx.at(l, Vfx.Kind.P1C_TWOFOLD, t.position()).entity(t).param(2).life(24).send();
            SkillFx.cue(l, t.position(), ModSounds.ACID_SIZZLE, 1.6f, 0.7f);
            SkillFx.cue(l, t.position(), ModSounds.DARK_FIREBALL_BURST, 1.0f, 1.4f);
        } else { // first sting: poison, and prime the target for 200 ticks with a marker
            SkillFx.hurt(p, t, 5f, Skill.TWOFOLD_STING);
            SkillMoves.effect(t, MobEffects.POISON, 100, 0, p);
            // The entry is put before pruning. It expires at now+200, so the prune keeps it while
            // dropping every other stale entry.
            PRIMED.put(t.getUUID(), now + 200);
            PRIMED.values().removeIf(v -> v <= now);
            int mark = Vfx.nextId();
            // Re-priming a target that already has a marker ends the old marker, so only one
            // shows.
            Integer old = MARKS.put(t.getUUID(), mark);
            if (old != null) Vfx.end(l, old, t.position());
            // Markers whose priming is gone are dropped, so both maps keep the same keys. Their
            // VFX life of 200 has already run out with the priming.
            MARKS.keySet().removeIf(u -> !PRIMED.containsKey(u));
            Vfx.at(l, Vfx.Kind.P1C_TWOFOLD, t.position()).entity(t).id(mark).param(1).life(200).send();
            SkillFx.cue(l, t.position(), ModSounds.WASP_STING, 1.2f, 1.2f);
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    static List<Skill> skills() {
        // Returns a fresh mutable list on each call.
        return new ArrayList<>(List.of(
                Skill.SLEEPING_MAGIC, Skill.PLANT_WHISPER, Skill.WIND_PROTECT, Skill.ARMY_MOVE,
                Skill.CONFUSION, Skill.SPIRITUAL_DOMINATION, Skill.FIREBALL, Skill.MATERIAL_CREATION,
                Skill.EARTH_SOUL_MAGIC, Skill.BEAST_UNIFICATION, Skill.DISTORTION_FIELD, Skill.GODSPEED,
                Skill.ACID_SHELL, Skill.DAY_NIGHT_INVERSION));
    }
}
