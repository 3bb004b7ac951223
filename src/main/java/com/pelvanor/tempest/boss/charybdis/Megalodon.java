/*
 * Runs a swimming add's server-side behaviour. Each AI step rebuilds or repositions two hit parts
 * and resolves its master Charybdis. It then picks the closest eligible player and either advances
 * a charge, starts one, bites, or steers along an orbit. Navigation refuses path requests and
 * `travel` is empty, so all motion comes from `steer` and `chargeTick` calling `move` directly.
 * The heading, orbit angle, cooldowns and charge counter carry between steps. The boss UUID and
 * called flag are saved, and a called add whose master is gone discards itself after 20 steps.
 */
package com.pelvanor.tempest.boss.charybdis;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.boss.BossAdd;
import com.pelvanor.tempest.boss.BossMob;
import com.pelvanor.tempest.boss.BossPart;
import com.pelvanor.tempest.cutscene.Cutscenes;
import com.pelvanor.tempest.species.Toughness;
import com.pelvanor.tempest.vfx.Vfx;
import com.pelvanor.tempest.world.WorldScars;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Swimming add of Charybdis: circles, bites with its head and makes charging runs. */
public class Megalodon extends Monster implements GeoEntity, BossAdd, BossPart.Host {

    /* ---- charge -------------------------------------------------------- */

    /** Wind-up ticks before the rush, and the length of the rush itself. */
    static final int CHARGE_TELL = 16, CHARGE_RUSH = 20;

    /**
     * Per-tick speeds: `SWIM` while a foe is chased (otherwise `swim` uses 0.315) and
     * `CHARGE_SPEED` during the rush; `TURN` is the most degrees the heading may change per step
     * in `steer`.
     */
    static final double SWIM = 0.45, CHARGE_SPEED = 1.5;
    static final double TURN = 6.0;

    /* ---- anim / tracked state ------------------------------------------ */

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation SWIM_LOOP = RawAnimation.begin().thenLoop("move.swim");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Resolved to a living Charybdis on every use by `master`, so a stale or unloaded UUID simply
     * yields no master.
     */
    private @Nullable UUID boss;
    /**
     * True exactly while a boss UUID is set; it triggers fading when the master is lost and blocks
     * distance despawn.
     */
    private boolean wasCalled;
    /**
     * Yaw in degrees kept as a double so clamped fractional turns accumulate between steps; it is
     * never wrapped, so it can drift past ±180.
     */
    private double heading;
    /**
     * Orbit angle in radians, advanced 0.02 per swim step, so one lap takes about 314 steps.
     */
    private double orbit;
    /**
     * `ZERO` means no centre was given; `swim` then circles the add's current position.
     */
    private Vec3 orbitCentre = Vec3.ZERO;
    /**
     * `chargeCd` starts at 60, so no charge begins in the first 60 AI steps; both cooldowns keep
     * counting below zero while idle.
     */
    private int chargeCd = 60, biteCd;

    /**
     * `charge` is -1 when idle, otherwise the number of steps since the charge began; `faded`
     * counts consecutive steps without a living master.
     */
    private int charge = -1, faded;
    /**
     * Fixed when the charge begins; the rush always follows this line, even if the foe moves.
     */
    private Vec3 chargeFrom = Vec3.ZERO, chargeTo = Vec3.ZERO;
    /**
     * Lets each entity be hit at most once per charge; cleared in `chargeBegins`.
     */
    private final Set<UUID> chargeHit = new HashSet<>();
    /**
     * Index 0 is the head and index 1 the tail; `keepParts` and the bite check rely on this order.
     */
    private final List<BossPart> bodyParts = new ArrayList<>();

    public Megalodon(EntityType<? extends Megalodon> type, Level level) {
        super(type, level);
        setNoGravity(true);
        // With `noPhysics`, `move` shifts the entity without block collision, so the add passes
        // through terrain.
        noPhysics = true;
        this.xpReward = 30;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 110)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FLYING_SPEED, 0.5)
                .add(Attributes.ATTACK_DAMAGE, 9.0)
                .add(Attributes.FOLLOW_RANGE, 96)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 8);
    }

    /** Movement is steered directly; path requests are refused. */
    @Override
    protected PathNavigation createNavigation(Level level) {
        // Every path request fails, so vanilla goals cannot move the entity.
        return new FlyingPathNavigation(this, level) {
            @Override public boolean moveTo(double x, double y, double z, double speed) { return false; }
        };
    }

    @Override public @Nullable UUID bossUuid() { return boss; }

    @Override
    public void setBossUuid(@Nullable UUID boss) {
        this.boss = boss;
        this.wasCalled = boss != null;
    }

    /** Sets the point to circle around when idle and the starting angle on that circle. */
    public void circle(Vec3 centre, double ang) {
        this.orbitCentre = centre;
        this.orbit = ang;
        // Starts steering from the yaw the add currently has instead of from 0.
        this.heading = getYRot();
    }

    @Override public boolean isNoGravity() { return true; }
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 384.0 * 384.0; }
    @Override public boolean causeFallDamage(double distance, float multiplier, DamageSource source) { return false; }
    @Override public boolean isPushable() { return false; }

    private @Nullable Charybdis master(ServerLevel level) {
        // Null when no UUID is set, the entity is not loaded, is not a Charybdis, or is dead.
        return boss != null && level.getEntity(boss) instanceof Charybdis c && c.isAlive() ? c : null;
    }

    /** Heading as a unit vector. Yaw 0 faces +Z. */
    Vec3 forward() {
        // For yaw 90 this gives (-1, 0, 0); `steer` derives its target yaw with the same
        // convention.
        double r = Math.toRadians(getYRot());
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /* ---- body ---------------------------------------------------------- */

    /** Keeps the head and tail hit parts alive and placed along the heading. */
    private void keepParts(ServerLevel level) {
        // Rebuilds both parts when the list is empty (as after spawning or loading) or when either
        // part was removed, discarding any survivor first.
        if (bodyParts.size() != 2 || bodyParts.stream().anyMatch(Entity::isRemoved)) {
            for (BossPart p : bodyParts) p.discard();
            bodyParts.clear();
            bodyParts.add(BossPart.of(this, "head", 4.0f, 3.6f, 1.2f));
            bodyParts.add(BossPart.of(this, "tail", 3.6f, 3.4f, 0.9f));
            for (BossPart p : bodyParts) { p.placeCentre(position()); level.addFreshEntity(p); }
        }
        Vec3 f = forward();
        // Head sits 7.5 blocks ahead and tail 7.5 blocks behind along the heading, both 2.1 above
        // the entity's position.
        bodyParts.get(0).placeCentre(position().add(f.scale(7.5)).add(0, 2.1, 0));
        bodyParts.get(1).placeCentre(position().add(f.scale(-7.5)).add(0, 2.1, 0));
    }

    @Override
    public boolean hurtFromPart(ServerLevel level, BossPart part, DamageSource source, float amount) {
        // Part damage goes through this entity's own `hurtServer`, so the damage halving below
        // also applies to hits on head or tail.
        return hurtServer(level, source, amount);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        super.remove(reason);
        // Parts are separate entities, so they are discarded with their host.
        for (BossPart p : bodyParts) p.discard();
        bodyParts.clear();
    }

    /* ---- life cycle ---------------------------------------------------- */

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Parts are kept in place before the master check, so they stay attached while the add
        // fades.
        keepParts(level);

        Charybdis c = master(level);
        // Once called, losing the master freezes the add (no movement call) and discards it after
        // 20 such steps; a returning master resets the count.
        if (wasCalled && c == null) {
            if (++faded >= 20) discard();
            return;
        }
        faded = 0;

        // While the master exists but is not fighting, the add takes no target and swims around
        // the master.
        boolean held = c != null && c.state() != BossMob.State.FIGHT;
        LivingEntity foe = held ? null : foe(level, c);
        setTarget(foe);

        // Cooldowns tick even during a charge.
        chargeCd--;
        biteCd--;

        // An active charge takes over the whole step, including movement.
        if (charge >= 0) { chargeTick(level); return; }

        // A charge starts only when the foe is more than 12 and less than 48 blocks away.
        if (foe != null && chargeCd <= 0 && distanceTo(foe) > 12 && distanceTo(foe) < 48) {
            chargeBegins(level, foe);
            return;
        }

        // Bites when the head box grown by 2.5 touches the foe, dealing 8 damage with a 30-step
        // cooldown; it does not return, so swimming continues this step.
        if (foe != null && biteCd <= 0 && bodyParts.size() == 2
                && bodyParts.get(0).getBoundingBox().inflate(2.5).intersects(foe.getBoundingBox())) {
            biteCd = 30;
            triggerAnim("action", "bite");
            level.playSound(null, getX(), getY() + 2, getZ(), CharybdisBoss.SOUND_MEGALODON_BITE,
                    SoundSource.HOSTILE, 3.0f, 0.9f + random.nextFloat() * 0.2f);
            foe.hurtServer(level, damageSources().mobAttack(this), 8f);
        }

        swim(level, foe, c);
    }

    /**
     * Picks the closest player within 64 blocks (4096 squared) who passes `Charybdis.foeOf` and is
     * not in a cutscene, from the master's arena challengers or else all players in the level.
     */
    private @Nullable LivingEntity foe(ServerLevel level, @Nullable Charybdis c) {
        List<ServerPlayer> from =
                c != null ? c.challengersInArena(level) : level.players();
        LivingEntity best = null;
        double bd = 64 * 64;
        for (var p : from) {
            if (Charybdis.foeOf(p) && !Cutscenes.isPlaying(p)) {
                double d = p.distanceToSqr(this);
                if (d < bd) { bd = d; best = p; }
            }
        }
        return best;
    }

    /** Circles the foe, the master or the idle centre, bobbing up and down. */
    private void swim(ServerLevel level, @Nullable LivingEntity foe, @Nullable Charybdis c) {
        orbit += 0.02;

        // Centre priority: foe, then master, then the idle centre, then the add's own position.
        Vec3 centre = foe != null ? foe.position() : c != null ? c.position()
                : orbitCentre.lengthSqr() > 0 ? orbitCentre : position();
        double rad = foe != null ? 16 : c != null ? 30 : 12;

        Vec3 goal = centre.add(Math.cos(orbit) * rad, 0, Math.sin(orbit) * rad);
        // Ground height is read under the add itself, not under the goal.
        double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                Mth.floor(getX()), Mth.floor(getZ()));
        // Near an idle master it bobs between 10 and 2 blocks below the master's feet; otherwise
        // between 6 and 14 blocks above the ground.
        double wantY = c != null && foe == null
                ? c.getY() - 6 + Math.sin(orbit * 2) * 4
                : ground + 10 + Math.sin(orbit * 1.7) * 4;

        steer(goal, wantY, foe != null ? SWIM : 0.315, TURN);
    }

    private void steer(Vec3 goal, double wantY, double speed, double turn) {
        // Gives the yaw toward the goal in the same convention as `forward`; a goal due +X yields
        // -90.
        double want = Math.toDegrees(Math.atan2(-(goal.x - getX()), goal.z - getZ()));
        // `wrapDegrees` picks the shorter turn: heading 170 toward -170 is a +20 turn, clamped to
        // 6, so heading becomes 176.
        heading += Mth.clamp(Mth.wrapDegrees(want - heading), -turn, turn);
        setYRot((float) heading);
        setYBodyRot((float) heading);
        setYHeadRot((float) heading);

        // Vertical speed is 8% of the height error, capped at ±0.4: 2 blocks low gives 0.16, 10
        // blocks low gives 0.4.
        double dy = Mth.clamp((wantY - getY()) * 0.08, -0.4, 0.4);
        // Horizontal motion always follows the heading, so the add swings around in arcs instead
        // of sliding sideways toward the goal.
        setDeltaMovement(forward().scale(speed).add(0, dy, 0));
        move(MoverType.SELF, getDeltaMovement());
    }

    @Override
    public void travel(Vec3 input) { /* driven from customServerAiStep */ }

    /* ---- the charge ---------------------------------------------------- */

    private void chargeBegins(ServerLevel level, LivingEntity foe) {
        charge = 0;
        chargeHit.clear();
        this.chargeFrom = position();
        Vec3 dir = foe.position().subtract(position());
        dir = dir.lengthSqr() < 1.0e-3 ? forward() : dir.normalize();
        // Aims 14 blocks past the foe and 0.5 up, so the rush carries through the foe's position.
        this.chargeTo = foe.position().add(dir.scale(14)).add(0, 0.5, 0);

        triggerAnim("action", "charge");
        // The effect lasts the tell plus the rush, 36 ticks, and receives the tell length as its
        // parameter.
        Vfx.at(level, Vfx.Kind.MEGALODON_CHARGE, chargeFrom)
                .entity(this).dir(chargeTo.subtract(chargeFrom)).param(CHARGE_TELL)
                .life(CHARGE_TELL + CHARGE_RUSH).send();
        level.playSound(null, getX(), getY() + 2, getZ(), CharybdisBoss.SOUND_MEGALODON_CHARGE,
                SoundSource.HOSTILE, 4.0f, 0.9f);
    }

    private void chargeTick(ServerLevel level) {
        int t = ++charge;
        Vec3 dir = chargeTo.subtract(chargeFrom);
        // Only the horizontal part sets the yaw; the full vector, including height, drives the
        // motion.
        Vec3 flatDir = dir.multiply(1, 0, 1);
        double want = Math.toDegrees(Math.atan2(-flatDir.x, flatDir.z));

        // Steps 1 to 15 are the wind-up: turn at up to 12 degrees per step and drift back at 0.12
        // per step.
        if (t < CHARGE_TELL) {
            /* wind-up: turn toward the charge line and back off slowly */
            heading += Mth.clamp(Mth.wrapDegrees(want - heading), -12, 12);
            setYRot((float) heading); setYBodyRot((float) heading); setYHeadRot((float) heading);
            setDeltaMovement(dir.normalize().scale(-0.12));
            move(MoverType.SELF, getDeltaMovement());
            return;
        }

        // The rush snaps the heading onto the charge line.
        heading = want;
        setYRot((float) heading); setYBodyRot((float) heading); setYHeadRot((float) heading);
        setDeltaMovement(dir.normalize().scale(CHARGE_SPEED));
        move(MoverType.SELF, getDeltaMovement());

        // The hit box spans the body and both parts, each grown by 1.2.
        AABB reach = getBoundingBox().inflate(1.2);
        for (BossPart p : bodyParts) reach = reach.minmax(p.getBoundingBox().inflate(1.2));
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, reach, Charybdis::foeOf)) {
            // `add` returns false for an entity already struck in this charge.
            if (!chargeHit.add(e.getUUID())) continue;
            e.hurtServer(level, damageSources().mobAttack(this), 10f);
            /* knocked aside and along the charge direction */
            Vec3 side = e.position().subtract(position()).multiply(1, 0, 1);
            side = side.lengthSqr() < 1.0e-3 ? forward() : side.normalize();
            e.setDeltaMovement(side.scale(1.4).add(dir.normalize().scale(0.8)).add(0, 0.6, 0));
            // Marks the player's velocity for syncing so the client sees the knockback.
            if (e instanceof ServerPlayer sp) sp.syncVelocity = true;
        }

        /* close to the ground the charge carves the terrain, attributed to the master */
        if (t % 4 == 0 && getY()
                - level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(getX()), Mth.floor(getZ())) < 3
                && master(level) != null) {
            WorldScars.carve(level, position(), 2.5, WorldScars.Style.ERASE, master(level));
        }

        // Ends at step 36 or within 2 blocks of the target, then waits 90 to 149 steps before
        // another charge.
        if (t >= CHARGE_TELL + CHARGE_RUSH || position().distanceTo(chargeTo) < 2) {
            charge = -1;
            chargeCd = 90 + random.nextInt(60);
        }
    }

    /* ---- feedback ------------------------------------------------------ */

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Halves damage unless the source bypasses invulnerability, is an explosion, or counts as
        // physical for `Toughness`; for example, 10 becomes 5.
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !source.is(DamageTypeTags.IS_EXPLOSION)
                && !Toughness.physical(source)) {
            amount *= 0.5f;
        }
        boolean hurt = super.hurtServer(level, source, amount);
        // One hurt in three plays the hurt animation.
        if (hurt && random.nextInt(3) == 0) triggerAnim("action", "hurt");
        return hurt;
    }

    @Override protected @Nullable SoundEvent getAmbientSound() { return CharybdisBoss.SOUND_MEGALODON; }
    @Override protected float getSoundVolume() { return 3.0f; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return CharybdisBoss.SOUND_MEGALODON_HURT; }
    @Override protected SoundEvent getDeathSound() { return CharybdisBoss.SOUND_MEGALODON_DEATH; }

    @Override
    protected void tickDeath() {
        if (level() instanceof ServerLevel level) {
            double floor = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.floor(getX()), Mth.floor(getZ()));
            // While dying, it sinks 0.6 per tick toward the surface but never below it.
            if (getY() > floor) setPos(getX(), Math.max(floor, getY() - 0.6), getZ());
        }
        super.tickDeath();
    }

    /** A called add is never despawned for distance. */
    @Override
    public boolean removeWhenFarAway(double distance) {
        // `distance` is squared here, so an uncalled add despawns beyond 128 blocks.
        return !wasCalled && distance > 128 * 128;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putBoolean("Called", wasCalled);
        if (boss != null) out.putString("Boss", boss.toString());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        this.wasCalled = in.getBooleanOr("Called", false);
        String b = in.getStringOr("Boss", "");
        // A missing or malformed UUID string leaves the add without a boss.
        try { this.boss = b.isEmpty() ? null : UUID.fromString(b); }
        catch (IllegalArgumentException e) { this.boss = null; }
    }

    /* ---- geckolib ------------------------------------------------------- */

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The base controller blends over 5 ticks; the action controller always returns STOP, so
        // it plays only triggered animations.
        controllers.add(new AnimationController<>("base", 5, this::base));
        AnimationController<Megalodon> action = new AnimationController<>("action", 2, t -> PlayState.STOP);
        action.triggerableAnim("charge", RawAnimation.begin().thenPlay("attack.charge"));
        action.triggerableAnim("bite", RawAnimation.begin().thenPlay("attack.bite"));
        action.triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt"));
        action.triggerableAnim("summon", RawAnimation.begin().thenPlay("misc.summon"));
        controllers.add(action);
    }

    private PlayState base(AnimationTest<Megalodon> test) {
        if (isDeadOrDying()) return test.setAndContinue(DIE);
        // Swim plays when horizontal movement since the last tick exceeds 0.2 blocks (0.04
        // squared); both steering speeds exceed that.
        double dx = getX() - xo, dz = getZ() - zo;
        return test.setAndContinue(dx * dx + dz * dz > 0.04 ? SWIM_LOOP : IDLE);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
