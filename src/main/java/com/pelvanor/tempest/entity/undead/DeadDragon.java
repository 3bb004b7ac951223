/*
 * Gives a family of large undead dragon mobs a shared ground kit on top of WildDragon.
 * pickGroundAttack picks a move from facing and distance, and attackTiming, onAttackStart and
 * landAttack then run its wind-up, cooldowns and contact. tick counts down the move cooldowns,
 * drives the charge and ages the venom pools. The breath is its own timed state: startBreath
 * starts it, and customServerAiStep holds the body still and burns the cone every fifth tick.
 * Breath, pool and breathed hits mark victims in a static UUID map, and the death hook raises a
 * zombie from a marked victim killed in time by wither or the breath.
 */
package com.pelvanor.tempest.entity.undead;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.combat.Hurts;
import com.pelvanor.tempest.entity.MoveDrive;
import com.pelvanor.tempest.entity.beast.dragon.Dragons;
import com.pelvanor.tempest.entity.beast.dragon.WildDragon;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Shared kit of the big undead drakes: tail sweep, wing buffet, bite, forward crash, ground
 * charge, venom spit that leaves burning pools, and a withering breath. They roar when they
 * first take a target, and whatever dies to their breath or wither soon after rises as a zombie.
 */
public abstract class DeadDragon extends WildDragon {

    /** Ticks of wind-up before the breath fires. */
    public static final int BREATH_START = 12;
    public static final int BREATH_END = 40;
    public static final int BREATH_LENGTH = 48;

    /**
     * Looping base clips handed to baseAnimation in registerControllers; DIE plays once and holds
     * its last frame while tickDeath waits to remove the body.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation REST = RawAnimation.begin().thenLoop("misc.rest");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("move.fly");
    private static final RawAnimation GLIDE = RawAnimation.begin().thenLoop("move.glide");
    private static final RawAnimation DIVE = RawAnimation.begin().thenLoop("move.dive");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");
    /** Forward speed of {@code move.walk} in blocks/second. */
    private static final double WALK_BPS = 1.6452991452991452;

    /**
     * Ticks before another first-target roar may play. setTarget sets it to 400 and
     * customServerAiStep counts it down.
     */
    private int roarWait;
    /**
     * Ticks of breath still burning. The check runs before the decrement, so the 28 set by
     * startBreath sees 28 down to 1 and bites at 25, 20, 15, 10 and 5, five cone hits in all.
     */
    private int breathLeft;
    /**
     * Cooldown before pickGroundAttack offers the breath again; startBreath sets it to 160 and
     * customServerAiStep counts it down.
     */
    private int breathWait;
    /** Cooldown before the next spit. */
    private int spitWait = 60;
    /** Cooldown before the next forward crash. */
    private int crashWait = 80;
    /** Ground charge, on its own slow clock. */
    private int chargeWait = 120;
    /** Bites thrown since the last crash - the crash needs two before it will fire. */
    private int bites;
    /**
     * Carries the body during a charge; on every tick its tick call reports true, tick runs
     * chargeStep.
     */
    private final MoveDrive drive = new MoveDrive();
    /**
     * Venom blobs in flight or pools burning on the ground; tick drops each one once tickPool
     * returns true.
     */
    private final List<Pool> pools = new ArrayList<>();
    /**
     * Entity ids already hit by the current charge. onAttackStart clears it, so each foe takes at
     * most one charge hit per charge.
     */
    private final java.util.Set<Integer> charged = new java.util.HashSet<>();
    /**
     * Move played through perform, or null when none; testContact and testLeft count the ticks to
     * its contact and to its end.
     */
    private @Nullable String testMove;
    private int testContact;
    private int testLeft;

    /** One patch of spat venom: waits for the lob to land, then burns for its lifetime. */
    private static final class Pool {
        /**
         * Ground point where the blob lands; the centre of the pool.
         */
        final Vec3 at;
        /**
         * Starts at -1 so the first increment after landing gives 0, which plays the landing
         * effect once and is also the first burn tick.
         */
        int age = -1;
        /**
         * Ticks of flight left before the pool settles; spit sets it to the blob's flight time.
         */
        int delay;

        Pool(Vec3 at, int delay) {
            this.at = at;
            this.delay = delay;
        }
    }
    /** Ticks a patch of venom sits on the ground. */
    public static final int POOL_TICKS = 160;
    /**
     * Wind-up before charge contact; attackTiming uses it as the charge's contact tick.
     */
    private static final int CHARGE_OFF = 10;
    /**
     * Ticks the drive is given to carry the body to the charge end point.
     */
    private static final int CHARGE_TICKS = 20;

    /** Direction the mouth is burning, frozen when the breath fires. */
    private Vec3 breathDir = Vec3.ZERO;

    /**
     * Wither duration in ticks for each breath or breathed hit; pools give a shorter 60.
     */
    private static final int BREATH_WITHER = 100;
    /** How long a breathed-on target stays marked as breath-killed. */
    private static final int BREATH_GRACE = 120;
    /**
     * Static and shared by every dead dragon on the server: victim UUID mapped to the game time
     * after which the mark lapses. markBreathed prunes it only once it holds more than 256
     * entries, and onDeath removes the victim's entry.
     */
    private static final Map<UUID, Long> BREATHED = new HashMap<>();

    protected DeadDragon(EntityType<? extends DeadDragon> type, Level level) {
        super(type, level);
        xpReward = 80;
    }

    /**
     * Length of the breath cone past the jaw, in blocks. It also bounds the breath gap check in
     * pickGroundAttack and sizes the breath effect.
     */
    protected abstract double breathReach();

    /**
     * Damage of one breath hit; venom pools deal 0.6 of it every tenth tick.
     */
    protected abstract float breathDamage();

    /** Breath style handed to the effects; also picks the spit colour. */
    protected abstract int breathKind();

    /** Colour it crumbles into. */
    protected abstract int crumbleColor();

    /** Base pitch of the drake's voice. */
    protected abstract float voicePitch();

    /**
     * Bite range in blocks. The crash allows up to 2 more when it is picked and 4 more when it
     * lands, and a bite still connects up to 1 beyond it.
     */
    @Override
    protected double biteReach() {
        return 5.5;
    }

    /** Cosine of how square the quarry sits in the jaws: 1 dead ahead, -1 behind. */
    protected double facing(net.minecraft.world.phys.Vec3 at) {
        // Only the horizontal offset counts, so a quarry above or below doesn't change the angle.
        net.minecraft.world.phys.Vec3 to = at.subtract(position())
            .multiply(1, 0, 1);
        // A quarry within 0.01 block horizontally counts as dead ahead, and this avoids
        // normalizing a zero vector.
        if (to.lengthSqr() < 1.0E-4) return 1;
        // Unit facing from the yaw, dotted with the unit offset. A quarry straight to the side
        // gives 0; one straight behind gives -1.
        return Vec3.directionFromRotation(0, getYRot()).dot(to.normalize());
    }

    @Override
    protected @Nullable String pickGroundAttack(net.minecraft.world.entity.LivingEntity target, double gap) {
        // The first rule that matches wins, so order sets priority. At f -0.5 and 6 blocks the
        // tail fires even with spit ready; at f 0.9 and 12 blocks with spit and charge both ready,
        // spit wins.
        double f = facing(target.position());
        // Anything below cosine 0.2 (about 78 degrees or more off the nose) within 9 blocks draws
        // the tail before any drake-specific move.
        if (f < 0.2 && gap < 9) return "tail";
        // Subclass moves are tried after the tail but ahead of the shared ranged and melee moves.
        String own = ownGroundAttack(target, gap, f);
        if (own != null) return own;
        if (f > 0.7 && spitWait <= 0 && gap > 8 && gap < 26) return "spit";
        // The charge also needs the target within 3 blocks of the drake's height.
        if (f > 0.8 && chargeWait <= 0 && gap > 9 && gap < 22
                && Math.abs(target.getY() - getY()) < 3) return "charge";
        // Breath fires from just past 2 blocks out to 6 beyond its reach, once breathWait has run
        // out.
        if (f > 0.75 && breathWait <= 0 && gap > 2 && gap < breathReach() + 6) return "breath";
        // The crash needs two bites counted since the last crash and a target within biteReach
        // plus 2, or 7.5 blocks at the default reach.
        if (f > 0.6 && crashWait <= 0 && bites >= 2 && gap < biteReach() + 2) return "crash";
        // Close and in front, one pick in five is a buffet and the rest are bites.
        if (f > 0.6 && gap < biteReach()) return random.nextInt(5) == 0 ? "buffet" : "bite";
        return null;
    }

    /** Drake-specific ground moves layered over the shared kit; {@code null} for none. */
    protected @Nullable String ownGroundAttack(net.minecraft.world.entity.LivingEntity target, double gap, double facing) {
        return null;
    }

    @Override
    protected int[] attackTiming(String attack) {
        // Each pair is ticks to contact, then ticks until the move ends, as perform reads them.
        // Bite and any other unnamed move fall to the default of 7 and 16.
        return switch (attack) {
            case "breath" -> new int[]{BREATH_START, 20};
            case "spit" -> new int[]{14, 24};
            case "crash" -> new int[]{22, 40};
            case "charge" -> new int[]{CHARGE_OFF, 40};
            case "howl" -> new int[]{16, 40};
            case "tail" -> new int[]{9, 20};
            case "buffet" -> new int[]{11, 26};
            default -> new int[]{7, 16};
        };
    }

    @Override
    protected int attackCooldown(String attack) {
        // Breath and tail rest 30, buffet 60, and every other move 20.
        return switch (attack) {
            case "breath" -> 30;
            case "tail" -> 30;
            case "buffet" -> 60;
            default -> 20;
        };
    }

    @Override
    protected void onAttackStart(ServerLevel level, String attack) {
        // Spit, crash and charge set their own cooldowns here at the wind-up, so pickGroundAttack
        // stops offering them from the start of the move.
        switch (attack) {
            case "breath" -> playSound(
                UndeadII.DRAGON_BREATH_DRAW,
                3.5f,
                voicePitch()
            );
            case "tail" -> playSound(Dragons.DRAGON_TAIL, 2.4f, 0.8f);
            case "buffet" -> playSound(Dragons.DRAGON_WINGS, 2.8f, 0.7f);
            case "spit" -> {
                // nextInt(60) gives 0 to 59, so the spit waits 140 to 199 ticks; crash and charge
                // below work the same way with their own ranges.
                spitWait = 140 + random.nextInt(60);
                playSound(UndeadII.DRAGON_BREATH_DRAW, 3, voicePitch() * 1.25f);
            }
            case "crash" -> {
                crashWait = 160 + random.nextInt(60);
                // The crash spends the two bites it needs, so another crash needs two fresh bites.
                bites = 0;
                playSound(UndeadII.DEAD_DRAGON_GROWL, 4, voicePitch() * 0.9f);
            }
            case "charge" -> {
                chargeWait = 200 + random.nextInt(80);
                // A new charge may hit the same foes as the last one.
                charged.clear();
                playSound(UndeadII.DEAD_DRAGON_ROAR, 4, voicePitch() * 1.1f);
            }
            default -> {}
        }
    }

    /** The current target. */
    private net.minecraft.world.entity.@Nullable LivingEntity prey() {
        return getTarget();
    }

    /** Anything living worth hitting - never other dragons, the undead, or creative and spectator players. */
    private boolean foe(net.minecraft.world.entity.LivingEntity e) {
        // Filter for every area hit in the class. It excludes the drake itself, the dead, any
        // WildDragon (so fellow dead dragons as well), UndeadMob, and players in creative or
        // spectator mode.
        return e != this && e.isAlive() && !(e instanceof WildDragon) && !(e instanceof UndeadMob)
            && (!(e instanceof net.minecraft.world.entity.player.Player p)
            || !p.isCreative() && !p.isSpectator());
    }

    @Override
    protected void landAttack(ServerLevel level, String attack, net.minecraft.world.entity.@Nullable LivingEntity target) {
        // Contact of each move. The default branch covers the bite and any move name not listed.
        switch (attack) {
            case "breath" -> startBreath(level, target);
            case "tail" -> {
                Vec3 back = Vec3.directionFromRotation(0, getYRot()).scale(-1);
                Vfx.at(level, Vfx.Kind.DRAGON_TAIL, position().add(0, 1.2, 0))
                    .dir(back).size(12).life(14).send();
                for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                        getBoundingBox().inflate(12, 2, 12), this::foe)) {
                    // The box only narrows the search; the tail strikes things at cosine 0.3 or
                    // less, beside or behind, within 13 blocks.
                    if (facing(e.position()) > 0.3 || distanceTo(e) > 13) continue;
                    e.hurtServer(level,
                        damageSources().mobAttack(this),
                        12
                    );
                    // Pushed straight out from the drake's centre.
                    shove(e, e.position().subtract(position()), 1.6, 0.4);
                }
            }
            case "buffet" -> {
                Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
                Vfx.at(level, Vfx.Kind.DRAGON_GUST, position().add(fwd.scale(3)).add(0, 1, 0))
                    .dir(fwd).size(13).param(2).life(24).send();
                for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                        getBoundingBox().inflate(13, 3, 13), this::foe)) {
                    // The buffet strikes things at cosine 0.5 or more, within 60 degrees of the
                    // nose, out to 15 blocks, and pushes them along the facing.
                    if (facing(e.position()) < 0.5 || distanceTo(e) > 15) continue;
                    e.hurtServer(level,
                        damageSources().mobAttack(this),
                        5
                    );
                    shove(e, fwd, 2.2, 0.5);
                }
            }
            case "spit" -> spit(level, target);
            case "crash" -> crash(level);
            case "charge" -> startCharge(level, target);
            case "howl" -> howl(level);
            default -> {
                // Counted before the reach check, so even a missed bite counts toward the crash.
                bites++;
                // The bite misses when the target is gone, more than 1 block past biteReach, or
                // under cosine 0.4.
                if (target == null || gap(target) > biteReach() + 1
                    || facing(target.position()) < 0.4) return;
                doHurtTarget(level, target);
                playSound(Dragons.DRAGON_BITE, 2.2f, 0.7f);
                Vfx.at(level, Vfx.Kind.DRAGON_SWOOP,
                    target.position().add(0, target.getBbHeight() * 0.6, 0))
                    .dir(getLookAngle()).size(2.6f).param(2).life(12).send();
            }
        }
    }

    /** Lob a blob of venom at the quarry; it leaves a burning pool where it lands. */
    private void spit(ServerLevel level, net.minecraft.world.entity.@Nullable LivingEntity target) {
        net.minecraft.world.phys.Vec3 from = mouth();
        // With no target, throw 16 blocks straight ahead.
        net.minecraft.world.phys.Vec3 base = target != null ? target.position()
                : position().add(Vec3.directionFromRotation(0, yBodyRot).scale(16));
        // The aim point comes from UndeadMoves.ground, given a spot one block above the base.
        net.minecraft.world.phys.Vec3 aim = UndeadMoves.ground(level, base.add(0, 1, 0), 6, this);
        // Horizontal distance only; height is split over the flight below.
        double dist = Math.sqrt((aim.x - from.x) * (aim.x - from.x)
            + (aim.z - from.z) * (aim.z - from.z));
        // About 0.9 blocks per tick, and never under 10 ticks: 18 blocks gives 20 ticks, 5 blocks
        // still gives 10.
        int flight = Math.max(10, (int) Math.round(dist / 0.9));
        // Straight-line step per tick plus an upward term of 0.025 times the flight. A 20-tick lob
        // adds 0.5 per tick, and this velocity is what the effect is given.
        Vec3 vel = new Vec3((aim.x - from.x) / flight, (aim.y - from.y) / flight + 0.025 * flight,
            (aim.z - from.z) / flight);
        Vfx.at(level, Vfx.Kind.UNDEAD_MOVE, from).dir(vel).size(flight).param(10)
            .color(breathKind() == 0 ? 0x8C9A48 : 0x4E7A5C).life(flight + 2).send();
        playSound(UndeadII.DRAGON_BREATH, 3, voicePitch() * 1.3f);
        // The pool's delay equals the flight time, so burning starts when the effect's blob runs
        // out.
        pools.add(new Pool(aim, flight));
    }

    /** Radius of a venom pool. */
    protected double poolRadius() {
        return 3.0;
    }

    /** Settle a patch once the blob lands, burn anything in it every tenth tick, then end it. */
    private boolean tickPool(ServerLevel level, Pool p) {
        if (p.delay > 0) {
            p.delay--;
            return false;
        }
        p.age++;
        if (p.age == 0) {
            Vfx.at(level, Vfx.Kind.UNDEAD_MOVE, p.at).size(poolRadius())
                .color(breathKind() == 0 ? 0x8C9A48 : 0x4E7A5C).param(9).life(POOL_TICKS).send();
            level.playSound(null, p.at.x, p.at.y, p.at.z,
                ModSounds.ACID_SIZZLE,
                getSoundSource(),
                2,
                0.6f
            );
        }
        if (p.age % 10 == 0) {
            double r = poolRadius();
            // The box only narrows the search; the check below keeps victims within r horizontally
            // and 1.6 vertically of the pool point.
            for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                    new net.minecraft.world.phys.AABB(p.at, p.at).inflate(r, 2, r),
                    this::foe)) {
                net.minecraft.world.phys.Vec3 to = e.position().subtract(p.at);
                if (to.x * to.x + to.z * to.z > r * r || Math.abs(to.y) > 1.6) continue;
                // Pool damage uses the breath source and marks the victim, so a pool kill can
                // raise a zombie too.
                markBreathed(level, e);
                Hurts.letThrough(e);
                e.hurtServer(level, breathSource(), breathDamage() * 0.6f);
                e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.WITHER, 60, 0), this);
            }
        }
        return p.age >= POOL_TICKS;
    }

    /** Throw the whole front half down on whoever is standing there. */
    private void crash(ServerLevel level) {
        Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
        // Strike radius, 9.5 blocks at the default bite reach.
        double reach = biteReach() + 4;
        // Impact point just past the front of the body: 0.55 of the width plus 1.5 blocks ahead.
        net.minecraft.world.phys.Vec3 at = position().add(fwd.scale(getBbWidth() * 0.55 + 1.5));
        Vfx.at(level, Vfx.Kind.UNDEAD_MOVE, UndeadMoves.ground(level, at, 6, this))
            .dir(fwd).size(getBbWidth() * 0.9).param(11).life(30).send();
        playSound(Dragons.DRAGON_LAND, 5, 0.6f);
        playSound(ModSounds.STEP_HEAVY, 4, 0.5f);
        for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                getBoundingBox().inflate(reach, 3, reach), this::foe)) {
            // Strikes things at cosine 0.45 or more whose gap is within reach.
            if (facing(e.position()) < 0.45 || gap(e) > reach) continue;
            // 1.3 times the attack damage attribute, so 20 gives 26; Guard.strike is handed the
            // outward shove as a callback.
            float dmg = (float) getAttributeValue(
                net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE
            ) * 1.3f;
            com.pelvanor.tempest.combat.Guard.strike(this, e, damageSources().mobAttack(this), dmg,
                t -> shove(t,
                    t.position().subtract(position()),
                    1.4,
                    0.5
                ));
        }
    }

    /** Charge at the target - the drive carries the body and each tick sweeps what it runs into. */
    private void startCharge(ServerLevel level, net.minecraft.world.entity.@Nullable LivingEntity target) {
        Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
        // With a target, MoveDrive.toward works out the end point from the target position, a
        // distance of 14 and the two half-widths less 0.5; without one, the drake runs 14 blocks
        // ahead.
        net.minecraft.world.phys.Vec3 to = target != null
            ? MoveDrive.toward(position(), target.position(), 14,
                (getBbWidth() + target.getBbWidth()) * 0.5 - 0.5)
            : position().add(fwd.scale(14));
        drive.start(this, to, CHARGE_TICKS, 0);
        UndeadMoves.dust(level, this, to.subtract(position()), 30);
    }

    /** Per-tick swept hit for the charge - every entity caught only once. */
    private void chargeStep(ServerLevel level) {
        Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
        // Heavy step sound every sixth game tick while the charge moves.
        if (tickCount % 6 == 0) playSound(Dragons.DRAGON_STEP, 3, 0.6f);
        // A small box round the body, so only what the drake runs into is struck.
        for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                getBoundingBox().inflate(1.2, 0.5, 1.2), this::foe)) {
            // Set.add is false for an id already hit, which skips it.
            if (!charged.add(e.getId())) continue;
            // 1.1 times attack damage. The shove adds the facing to the outward offset, so victims
            // fly ahead and aside.
            float dmg = (float) getAttributeValue(
                net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE
            ) * 1.1f;
            com.pelvanor.tempest.combat.Guard.strike(this, e, damageSources().mobAttack(this), dmg,
                t -> shove(t,
                    t.position().subtract(position()).add(fwd),
                    2.0,
                    0.6
                ));
        }
    }

    /** Contact of the howl move; does nothing unless a drake overrides it. */
    protected void howl(ServerLevel level) {
    }

    /** Tester hook - play a move for real, telegraph and all. {@code true} if it played. */
    public boolean perform(String move) {
        // Off the server nothing plays and the answer is false.
        if (!(level() instanceof net.minecraft.server.level.ServerLevel level)) return false;
        int[] t = attackTiming(move);
        // Breath goes through testBreath, which fires at once with no tell. Any other name is
        // played below, including unknown ones, which take the default timing.
        if (t == null || move.equals("breath")) {
            if (move.equals("breath")) testBreath();
            return move.equals("breath");
        }
        triggerAnim("action", move);
        // Runs the same start step as the AI, so cooldowns and bite reset apply here too.
        onAttackStart(level, move);
        com.pelvanor.tempest.combat.Tells.begin(this, move, t[0]);
        // tick counts these down and lands the move on the target current at contact.
        testMove = move;
        testContact = t[0];
        testLeft = t[1];
        return true;
    }

    public boolean performing() {
        return testMove != null;
    }

    @Override
    public void tick() {
        // The parent tick runs first; everything after it runs only on the server and while alive.
        super.tick();
        if (!(level() instanceof net.minecraft.server.level.ServerLevel level) || !isAlive()) return;
        if (spitWait > 0) spitWait--;
        if (crashWait > 0) crashWait--;
        if (chargeWait > 0) chargeWait--;
        // chargeStep runs only on ticks where the drive reports true.
        if (drive.tick(this)) chargeStep(level);
        // Pools keep ticking with or without a target.
        pools.removeIf(p -> tickPool(level, p));
        if (testMove != null) {
            // Pre-decrement: contact lands t[0] ticks after perform, so a bite hits 7 ticks later.
            // landAttack copes with a null target, since the spit and charge then go straight
            // ahead and the bite returns.
            if (--testContact == 0) landAttack(level, testMove, prey());
            // testMove clears t[1] ticks after perform, so performing turns false once the move's
            // length has run.
            if (--testLeft <= 0) testMove = null;
        }
    }

    /** Where the breath leaves from - the drake's jaw, along its carriage. */
    protected abstract double jawsAhead();

    /**
     * Jaw height above the feet; startBreath also uses it to tilt the breath down.
     */
    protected abstract double jawsUp();

    /**
     * Jaw point built from the body yaw rather than the head yaw.
     */
    public Vec3 mouth() {
        return position().add(Vec3.directionFromRotation(0, yBodyRot).scale(jawsAhead()))
            .add(0, jawsUp(), 0);
    }

    /** Turn to the target on the ground, then start the breath and hold still while it burns. */
    private void startBreath(ServerLevel level, net.minecraft.world.entity.@Nullable LivingEntity target) {
        // Only a grounded drake snaps to face the target; in flight it breathes wherever it
        // points.
        if (target != null && !flying()) {
            double dx = target.getX() - getX();
            double dz = target.getZ() - getZ();
            // Minecraft yaw 0 faces +Z, so atan2 minus 90 converts. A target due +Z gives 90 - 90
            // = 0; one due +X gives 0 - 90 = -90.
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
            setYRot(yaw);
            yBodyRot = yaw;
            yHeadRot = yaw;
        }
        breathLeft = 28;
        breathWait = 160;
        playSound(UndeadII.DRAGON_BREATH, 4, voicePitch());
        // Aim the effect forward and down from the mouth toward the ground.
        net.minecraft.world.phys.Vec3 fwd = Vec3.directionFromRotation(0, yBodyRot);
        // Aims from the mouth at a point 0.55 of the reach ahead, down at foot level. For reach 20
        // and jaw height 5, that is 11 ahead and 5 down, normalized.
        breathDir = fwd.scale(breathReach() * 0.55).add(0, -jawsUp(), 0).normalize();
        Vfx.at(level, Vfx.Kind.ZOMBIE_BREATH, mouth()).dir(breathDir)
            .size((float) breathReach()).param(breathKind()).life(breathLeft).send();
    }

    /** Burn everything square in the cone - long forward through the jaw, then just under it. */
    private void breathBite(ServerLevel level) {
        // Each victim is measured in the drake's own frame: f forward, s the side gap less half
        // its width, h its height above the feet.
        double reach = breathReach();
        Vec3 fwd = Vec3.directionFromRotation(0, yBodyRot);
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        double chest = getBbWidth() * 0.5;
        // The cone's half-width grows by tan 28 degrees, about 0.53, per block past the jaw.
        double tan = Math.tan(Math.toRadians(28));
        for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                getBoundingBox().inflate(jawsAhead() + reach, 6, jawsAhead() + reach), this::foe)) {
            net.minecraft.world.phys.Vec3 to = e.position().subtract(position());
            double f = to.dot(fwd);
            double s = Math.abs(to.dot(side)) - e.getBbWidth() * 0.5;
            double h = to.y;
            // The zone under the head runs from near the chest to the jaw tip, 2.5 blocks to each
            // side.
            boolean under = f >= chest - 0.5 && f <= jawsAhead() && s <= 2.5 && h > -2 && h < jawsUp() + 1.5;
            // For a jaw 6 ahead and reach 20, a victim at f 16 is 10 past the jaw, so it is hit
            // within 1.5 + 5.3 = 6.8 blocks aside and below jaw height plus 4.5.
            boolean cone = f > jawsAhead() && f <= jawsAhead() + reach
                && s <= 1.5 + (f - jawsAhead()) * tan && h > -3 && h < jawsUp() + 2 + (f - jawsAhead()) * 0.25;
            if (!under && !cone) continue;
            // Mark the target so dying to this soon after raises it.
            markBreathed(level, e);
            e.hurtServer(level, breathSource(), breathDamage()
            );
            e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.WITHER, BREATH_WITHER, 0), this);
        }
    }

    /**
     * Indirect magic with this drake as the attacker; breathDeath recognizes breath kills by that
     * pair.
     */
    private net.minecraft.world.damagesource.DamageSource breathSource() {
        return damageSources().source(net.minecraft.world.damagesource.DamageTypes.INDIRECT_MAGIC, null, this);
    }

    /** Burn one target the way the breath would. */
    protected void breathed(ServerLevel level, net.minecraft.world.entity.LivingEntity e) {
        markBreathed(level, e);
        e.hurtServer(level, breathSource(), breathDamage()
        );
        e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
            net.minecraft.world.effect.MobEffects.WITHER, BREATH_WITHER, 0), this);
    }

    private static void markBreathed(ServerLevel level, net.minecraft.world.entity.LivingEntity e) {
        // Each mark lasts BREATH_GRACE, 120 ticks, from now, and a fresh hit pushes the end later.
        long now = level.getGameTime();
        // Expired entries are swept only once the map passes 256, which keeps the sweep off most
        // calls.
        if (BREATHED.size() > 256) BREATHED.values().removeIf(until -> until < now);
        BREATHED.put(e.getUUID(), now + BREATH_GRACE);
    }

    /** A still-marked victim killed by wither or the breath gets up as a zombie. */
    public static void onDeath(net.minecraft.world.entity.LivingEntity dead,
            net.minecraft.world.damagesource.DamageSource source) {
        if (!(dead.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        // The entry is removed whatever the cause of death, so a mark never outlives its victim.
        Long until = BREATHED.remove(dead.getUUID());
        if (until == null || level.getGameTime() > until) return;
        if (breathDeath(source)) raiseZombie(level, dead);
    }

    /** Whether the killing blow was wither or a dead dragon's breath. */
    public static boolean breathDeath(net.minecraft.world.damagesource.DamageSource source) {
        // And binds tighter than or: wither from any source counts, and indirect magic counts only
        // when its attacker is a DeadDragon.
        return source.is(net.minecraft.world.damagesource.DamageTypes.WITHER)
            || source.is(net.minecraft.world.damagesource.DamageTypes.INDIRECT_MAGIC)
            && source.getEntity() instanceof DeadDragon;
    }

    public static void registerEvents() {
        // Hooks onDeath into Fabric's server after-death event, so it runs for each living entity
        // that dies on the server.
        net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.AFTER_DEATH
            .register(DeadDragon::onDeath);
    }

    /** Stand a zombie up where the breathed-on victim fell. */
    private static void raiseZombie(ServerLevel level, net.minecraft.world.entity.LivingEntity dead) {
        // The undead and tiny victims stay down.
        if (dead.getType().builtInRegistryHolder()
            .is(net.minecraft.tags.EntityTypeTags.UNDEAD)
            || dead.getBbHeight() < 0.5
        )
            return;
        // Used only for the local difficulty passed to finalizeSpawn.
        net.minecraft.core.BlockPos at = dead.blockPosition();
        UndeadZombie z = Undead.ZOMBIE.create(
            level,
            net.minecraft.world.entity.EntitySpawnReason.REINFORCEMENT
        );
        // create can return null, and then no zombie rises.
        if (z == null) return;
        // Stands at the victim's spot facing its yaw, with pitch 0.
        z.snapTo(dead.getX(), dead.getY(), dead.getZ(), dead.getYRot(), 0);
        z.finalizeSpawn(level, level.getCurrentDifficultyAt(at),
            net.minecraft.world.entity.EntitySpawnReason.REINFORCEMENT, null);
        level.addFreshEntity(z);
    }

    /**
     * True while the breath timer runs.
     */
    public boolean breathing() {
        return breathLeft > 0;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        // Both counters tick here, so they only advance while this AI step runs.
        if (roarWait > 0) roarWait--;
        if (breathWait > 0) breathWait--;
        if (breathLeft > 0) {
            // While burning, pathing stops, the move target is the current spot, and horizontal
            // velocity is zeroed while vertical motion is kept.
            getNavigation().stop();
            getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0);
            setDeltaMovement(getDeltaMovement().multiply(0, 1, 0));
            // Yaw is pinned to the body yaw, which is the yaw the cone is measured from.
            setYRot(yBodyRot);
            if (breathLeft % 5 == 0) breathBite(level);
            breathLeft--;
            // On the ground the breath skips the normal step; in flight it still runs.
            if (!flying()) return;
        }
        super.customServerAiStep(level);
    }

    @Override
    public void setTarget(net.minecraft.world.entity.@Nullable LivingEntity target) {
        // Read before super.setTarget so it still holds the old target.
        net.minecraft.world.entity.LivingEntity before = getTarget();
        super.setTarget(target);
        // A roar only plays when a target is gained from none, and not within 400 ticks of the
        // last one.
        if (target == null || before != null || roarWait > 0) return;
        if (!(level() instanceof net.minecraft.server.level.ServerLevel level) || !isAlive()) return;
        roarWait = 400;
        triggerAnim("action", "roar");
        playSound(UndeadII.DEAD_DRAGON_ROAR, 5, voicePitch());
        Vfx.at(level, Vfx.Kind.DRAGON_ROAR, position()).entity(this).size(15).life(36).send();
    }

    /** Force a breath for the tester. */
    public void testBreath() {
        if (!(level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        triggerAnim("action", "breath");
        onAttackStart(level, "breath");
        startBreath(level, getTarget());
    }

    @Override
    protected int deathTicks() {
        // Death lasts 44 ticks before the body crumbles.
        return 44;
    }

    @Override
    protected void tickDeath() {
        // deathTime is advanced here. A body dying in the air also gets gravity back and runs the
        // parent death step, after which deathTime is stepped back by one.
        deathTime++;
        if (flying()) {
            setNoGravity(false);
            super.tickDeath();
            deathTime--;
        }
        if (!(level() instanceof net.minecraft.server.level.ServerLevel level) || isRemoved()) return;
        // Until the 44th tick only the count moves; the crumble then plays once and the entity is
        // removed.
        if (deathTime < deathTicks()) return;
        Vfx.at(level, Vfx.Kind.UNDEAD_CRUMBLE, position()).entity(this)
            .size(getBbHeight() * 1.8f).param(1).color(crumbleColor()).life(34).send();
        // Any charge in progress is stopped with the body.
        drive.stop(this);
        remove(RemovalReason.KILLED);
    }

    @Override
    protected SoundEvent wingSound() {
        return Dragons.DRAGON_WINGS;
    }

    @Override
    protected SoundEvent landSound() {
        return Dragons.DRAGON_LAND;
    }

    @Override
    protected SoundEvent takeoffSound() {
        return Dragons.DRAGON_TAKEOFF;
    }

    @Override
    protected SoundEvent glideSound() {
        return Dragons.DRAGON_GLIDE;
    }

    @Override
    protected float flightVolume() {
        return 6f;
    }

    @Override
    protected SoundEvent strikeSound() {
        return Dragons.DRAGON_STRIKE;
    }

    @Override
    protected void onStoop(ServerLevel level) {
        playSound(Dragons.DRAGON_DIVE, 6, 0.9f);
        playSound(UndeadII.DEAD_DRAGON_ROAR, 4, voicePitch() * 1.1f);
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return UndeadII.DEAD_DRAGON_GROWL;
    }

    @Override
    public int getAmbientSoundInterval() {
        // Ambient growl at most about every 400 ticks.
        return 400;
    }

    @Override
    protected float getSoundVolume() {
        return 3f;
    }

    @Override
    public float getVoicePitch() {
        // Each sound's pitch is within 5 percent of the drake's voice: a voice of 0.8 gives 0.76
        // to 0.84.
        return voicePitch() * (0.95f + 0.1f * random.nextFloat());
    }

    @Override
    protected SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource source) {
        return UndeadII.DEAD_DRAGON_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return UndeadII.DEAD_DRAGON_DEATH;
    }

    /**
     * A heavy walking gait timed off the walk clip's speed, so step sounds follow the animation.
     */
    private static final Footsteps.Gait STEPS = Footsteps.Gait.walk(
        Footsteps.Family.HEAVY,
        WALK_BPS,
        1.8,
        4
    ).plainSpeed();

    /** Step timing from the heavy walking gait - see {@link Footsteps}. */
    @Override
    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // No footsteps while on the wing.
        if (onTheWing()) return;
        Footsteps.play(this, STEPS, state, 1.2f);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The base controller blends over 8 ticks into whatever baseAnimation picks from state and
        // walk speed.
        controllers.add(new AnimationController<>(
            "base",
            8,
            t -> t.setAndContinue(baseAnimation(DIE, REST, IDLE, WALK, FLY, GLIDE, DIVE, t, WALK_BPS))
        ));
        // The action controller plays nothing by itself; it only runs clips started by
        // triggerAnim("action", name). Every move name used there needs an entry here.
        AnimationController<DeadDragon> action = new AnimationController<DeadDragon>(
            "action", 3,
            t -> PlayState.STOP
        )
            .triggerableAnim("bite", RawAnimation.begin().thenPlay("attack.bite"))
            .triggerableAnim("tail", RawAnimation.begin().thenPlay("attack.tail"))
            .triggerableAnim("buffet", RawAnimation.begin().thenPlay("attack.buffet"))
            .triggerableAnim("breath", RawAnimation.begin().thenPlay("attack.breath"))
            .triggerableAnim("roar", RawAnimation.begin().thenPlay("misc.roar"))
            .triggerableAnim("spit", RawAnimation.begin().thenPlay("attack.spit"))
            .triggerableAnim("crash", RawAnimation.begin().thenPlay("attack.crash"))
            .triggerableAnim("charge", RawAnimation.begin().thenPlay("attack.charge"))
            .triggerableAnim("howl", RawAnimation.begin().thenPlay("attack.howl"))
            .triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt"));
        // Flight clips are registered only for drakes that can fly.
        if (canFly()) {
            action.triggerableAnim("takeoff", RawAnimation.begin().thenPlay("misc.takeoff"))
                .triggerableAnim("land", RawAnimation.begin().thenPlay("misc.land"))
                .triggerableAnim("strike", RawAnimation.begin().thenPlay("attack.claws"))
                .triggerableAnim("sky_breath", RawAnimation.begin().thenPlay("attack.sky_breath"));
        }
        controllers.add(action);
    }
}
