/*
 * Drives a large hostile serpent mob that fights with one timed move at a time and is animated
 * through GeckoLib. The server-side Hunt goal picks a move; each move sets `move` to a code and
 * resets `moveAge`, and `aiStep` advances that age every tick, firing hits and effects at fixed
 * ages and clearing `move` once the move's duration has passed. Synched data carries the tail-whip
 * start time and the held entity to clients. On the client, `tick` records a position trail for
 * the body segments. Constriction grips a target, pulls it and squeezes it, and lets go on
 * timeout, on heavy damage, on death or when the target stops qualifying.
 */
package com.pelvanor.tempest.entity.cave;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.entity.beast.BeastKit;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class TempestSerpent extends Monster implements GeoEntity {
    public static final int EP = 9500;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation SLITHER = RawAnimation.begin().thenLoop("move.slither");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("attack.bite");
    private static final RawAnimation BREATH = RawAnimation.begin().thenPlay("attack.breath");
    private static final RawAnimation REAR = RawAnimation.begin().thenPlay("misc.rear");
    private static final RawAnimation HURT = RawAnimation.begin().thenPlay("misc.hurt");
    private static final RawAnimation LUNGE = RawAnimation.begin().thenPlay("attack.lunge");
    private static final RawAnimation TAIL = RawAnimation.begin().thenPlay("attack.tail");
    private static final RawAnimation CONSTRICT = RawAnimation.begin().thenPlay("attack.constrict");

    /**
     * Game time at which the last tail whip started, synced so clients can work out `whipAge`
     * without their own timer.
     */
    private static final EntityDataAccessor<Integer> WHIP_AT = SynchedEntityData.defineId(TempestSerpent.class, EntityDataSerializers.INT);
    /**
     * Entity id of the constricted target, or -1 when nothing is held.
     */
    private static final EntityDataAccessor<Integer> HELD = SynchedEntityData.defineId(TempestSerpent.class, EntityDataSerializers.INT);
    /**
     * Game time the current grip began; `heldAge` measures from it.
     */
    private static final EntityDataAccessor<Integer> HELD_AT = SynchedEntityData.defineId(TempestSerpent.class, EntityDataSerializers.INT);

    /**
     * A lunge is only chosen when the distance is above LUNGE_FROM and below LUNGE_TO times scale,
     * so at scale 1 between 5.5 and 9.5 blocks; the lower bound is not scaled.
     */
    public static final double LUNGE_FROM = 5.5;

    public static final double LUNGE_TO = 9.5;

    /**
     * Grip length in ticks, also used as the lifetime of the grip effect.
     */
    public static final int HOLD_TICKS = 40;

    public static final int SQUEEZE_EVERY = 10;

    public static final int WHIP_TICKS = 18;

    /**
     * Breath reach is this times scale, measured from the mouth to each victim's eyes, inside a
     * cone of BREATH_HALF_ANGLE degrees either side of the aim.
     */
    public static final double BREATH_RANGE = 9.0;

    public static final double BREATH_HALF_ANGLE = 30.0;

    /**
     * Body length is SEGMENTS * SEGMENT + NECK_BACK, which is 17 blocks at scale 1, and it sizes
     * how many trail points are kept.
     */
    public static final int SEGMENTS = 14;

    public static final double NECK_BACK = 3.0;

    public static final double SEGMENT = 1.0;

    /**
     * A single-tick move farther than this, in blocks, is treated as a teleport and clears the
     * trail instead of stretching the body across the gap.
     */
    private static final double TELEPORT = 3.0;

    /**
     * Ground speed in blocks per second at which the slither animation plays at normal speed.
     */
    private static final double SLITHER_BPS = 2.0;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    
    /**
     * Client-only positions, newest first, spaced at least 0.25 blocks apart.
     */
    public final List<Vec3> trail = new ArrayList<>();
    
    /**
     * Total distance the trail head has advanced.
     */
    public double odometer;

    /**
     * Move codes: 0 none, 1 bite, 2 breath, 3 rear, 4 lunge, 5 tail whip, 6 constrict; `moveAge`
     * counts ticks since the move began.
     */
    private int move;
    private int moveAge;
    /**
     * Non-zero starting cooldowns hold back breath, lunge, tail and constrict for a while after
     * spawn, while bite is available at once.
     */
    private int breathCooldown = 80;
    private int biteCooldown;
    private int lungeCooldown = 60;
    private int tailCooldown = 30;
    private int constrictCooldown = 100;
    private int holdLeft;
    /**
     * Last target the serpent reared at; Hunt rears once per new target.
     */
    @Nullable private LivingEntity reared;
    @Nullable private LivingEntity held;
    /**
     * Lunge heading, fixed at moveAge 14 and null before that.
     */
    @Nullable private Vec3 lungeDir;
    /**
     * Caps each lunge at one hit.
     */
    private boolean lungeHit;

    public TempestSerpent(EntityType<? extends TempestSerpent> type, Level level) {
        super(type, level);
        xpReward = 40;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 120.0)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(Attributes.MOVEMENT_SPEED, 0.22)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    @Override
    protected void registerGoals() {
        // Hunt at priority 1 claims MOVE and LOOK, so while it runs, stroll and look-around do
        // not.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new Hunt(this));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.6));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Default sits far in the past, so `whipAge` returns -1 until a first whip is synced.
        builder.define(WHIP_AT, Integer.MIN_VALUE / 2);
        builder.define(HELD, -1);
        builder.define(HELD_AT, 0);
    }

    /**
     * Ticks since the whip began, plus the partial tick, or -1 outside the window; a whip at 1000
     * seen at 1005 with pt 0.5 gives 5.5, and anything past 18 gives -1.
     */
    public float whipAge(float pt) {
        float a = level().getGameTime() - entityData.get(WHIP_AT) + pt;
        return a >= 0f && a <= WHIP_TICKS ? a : -1f;
    }
    
    public int heldId() {
        return entityData.get(HELD);
    }
    
    /**
     * Not clamped, so the result only means something while `heldId` is not -1.
     */
    public float heldAge(float pt) {
        return level().getGameTime() - entityData.get(HELD_AT) + pt;
    }

    @Override
    public boolean canBreatheUnderwater() {
        return true;
    }

    /**
     * Hunt starts nothing new while this is true.
     */
    public boolean busy() {
        return move != 0 || isDeadOrDying();
    }

    public void bite() {
        begin(1, "bite");
        biteCooldown = 30;
        playSound(CaveBeasts.SERPENT_BITE, 1.2f, 1f);
    }

    /**
     * Breath cooldown falls between 160 and 239 ticks.
     */
    public void breathe() {
        begin(2, "breath");
        breathCooldown = 160 + random.nextInt(80);
    }

    public void rear(@Nullable LivingEntity at) {
        begin(3, "rear");
        reared = at;
        playSound(CaveBeasts.SERPENT_AMBIENT, 1.6f, 0.9f);
    }

    public void lunge() {
        // The lead of 14 matches the moveAge at which `lungeStep` fixes the heading.
        begin(4, "lunge", 14);
        lungeCooldown = 120 + random.nextInt(60);
        lungeDir = null;
        lungeHit = false;
        playSound(CaveBeasts.SERPENT_SLITHER, 1.8f, 0.7f);
    }

    public void tailWhip() {
        begin(5, "tail", 12);
        tailCooldown = 70 + random.nextInt(40);
        // Stores the start tick for clients, which read it through `whipAge`.
        entityData.set(WHIP_AT, (int) level().getGameTime());
        playSound(CaveBeasts.SERPENT_SLITHER, 2f, 0.55f);
    }

    public void constrict() {
        begin(6, "constrict", 10);
        constrictCooldown = 200 + random.nextInt(80);
        playSound(CaveBeasts.SERPENT_AMBIENT, 1.6f, 0.7f);
    }

    private void begin(int m, String anim) {
        begin(m, anim, 12);
    }

    /**
     * Resets the move clock and stops navigation, so pathing does not fight the move; each public
     * move method calls this before setting its own cooldown.
     */
    private void begin(int m, String anim, int lead) {
        move = m;
        moveAge = 0;
        triggerAnim("action", anim);
        getNavigation().stop();
        Tells.begin(this, anim, lead);
    }

    /**
     * Point straight ahead, since pitch is zero, at half of both widths plus 0.5; widths 2.0 and
     * 0.6 put it 1.8 blocks in front.
     */
    private Vec3 holdPoint(LivingEntity t) {
        Vec3 f = Vec3.directionFromRotation(0f, getYRot());
        return position().add(f.scale((getBbWidth() + t.getBbWidth()) * 0.5 + 0.5));
    }

    private void hold(LivingEntity t) {
        // Refuses the grip unless the serpent is alive and still in the constrict move.
        if (!isAlive() || move != 6) return;
        held = t;
        holdLeft = HOLD_TICKS;
        entityData.set(HELD, t.getId());
        entityData.set(HELD_AT, (int) level().getGameTime());
        playSound(LairMoves.CONSTRICT, 2f, 0.85f);
        if (level() instanceof ServerLevel level) {
            Vfx.at(level, Vfx.Kind.LAIR_MOVE, t.position()).entity(t)
                    .param(6).life(HOLD_TICKS).send();
        }
    }

    /**
     * Clears the server field and the synced id together and ends move 6; without that, `aiStep`'s
     * unbounded duration for a held target would keep the serpent busy.
     */
    private void release(boolean thrown) {
        LivingEntity t = held;
        held = null;
        holdLeft = 0;
        entityData.set(HELD, -1);
        if (move == 6) move = 0;
        if (t != null && thrown) LairMoves.shove(t, position(), 0.8, 0.35);
    }

    public boolean holding() {
        return held != null;
    }

    /**
     * Mouth position is 2.2 ahead and 2.8 up, both scaled, and is used as the origin of the
     * breath.
     */
    private Vec3 mouth() {
        Vec3 f = Vec3.directionFromRotation(0f, getYRot());
        return position().add(f.scale(2.2 * getScale())).add(0, 2.8 * getScale(), 0);
    }

    @Override
    public void tick() {
        super.tick();
        // The server stops here; only clients keep the trail.
        if (!level().isClientSide()) return;
        Vec3 p = position();
        if (!trail.isEmpty() && trail.get(0).distanceToSqr(p) > TELEPORT * TELEPORT) trail.clear();
        if (trail.isEmpty()) trail.add(p);
        else if (trail.get(0).distanceToSqr(p) > 0.25 * 0.25) {
            odometer += Math.sqrt(trail.get(0).distanceToSqr(p));
            trail.add(0, p);
            int keep = (int) ((SEGMENTS * SEGMENT + NECK_BACK) * getScale() * 1.6 * 4) + 8;
            while (trail.size() > keep) trail.remove(trail.size() - 1);
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!(level() instanceof ServerLevel level)) return;
        // Cooldowns count down on every server tick, even when no move is running.
        if (breathCooldown > 0) breathCooldown--;
        if (biteCooldown > 0) biteCooldown--;
        if (lungeCooldown > 0) lungeCooldown--;
        if (tailCooldown > 0) tailCooldown--;
        if (constrictCooldown > 0) constrictCooldown--;
        if (move == 0 || isDeadOrDying()) return;
        moveAge++;
        LivingEntity t = getTarget();
        if (t != null) getLookControl().setLookAt(t, 30f, 30f);

        // The bite lands at age 12 only if the target is still within 4.5 blocks times scale.
        if (move == 1 && moveAge == 12 && t != null && distanceTo(t) < 4.5f * getScale())
            Guard.hit(this, t, 1f, hit -> hit.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0), this));

        // The breath visual fires at age 8 and damage at age 13; the aim is worked out again at
        // 13, so a target that moves in between is tracked.
        if (move == 2 && moveAge == 8) {
            Vec3 m = mouth();
            Vec3 dir = t != null
                    ? t.getEyePosition().subtract(m).normalize()
                    : Vec3.directionFromRotation(getXRot(), getYHeadRot());
            Vfx.at(level, Vfx.Kind.P1A_BREATH, m).entity(this).dir(dir)
                    .size(BREATH_RANGE * getScale()).param(0).life(39).send();
            playSound(CaveBeasts.SERPENT_BREATH, 1.5f, 1f);
        }
        if (move == 2 && moveAge == 13) {
            Vec3 m = mouth();
            Vec3 dir = t != null
                    ? t.getEyePosition().subtract(m).normalize()
                    : Vec3.directionFromRotation(getXRot(), getYHeadRot());
            double range = BREATH_RANGE * getScale();
            // The box only gathers candidates; each one is then checked for true distance from the
            // mouth and for the cone, and creative and spectator players are left out.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(range),
                    e -> e != this && e.isAlive()
                            && (!(e instanceof Player p) || (!p.isCreative() && !p.isSpectator())))) {
                Vec3 to = e.getEyePosition().subtract(m);
                if (to.length() > range) continue;
                // With a 30 degree half angle the cutoff is a dot product of about 0.866.
                if (to.normalize().dot(dir) < Math.cos(Math.toRadians(BREATH_HALF_ANGLE))) continue;
                Guard.strike(this, e, damageSources().mobAttack(this), 4f,
                        hit -> hit.addEffect(new MobEffectInstance(MobEffects.POISON, 120, 1), this));
            }
        }

        if (move == 4) lungeStep(level, t);

        // The tail sound plays at age 4 and the sweep lands at age 12.
        if (move == 5 && moveAge == 4) playSound(CaveLizards.ARMORSAURUS_TAIL, 2f, 0.55f);
        if (move == 5 && moveAge == 12) whip(level);

        if (move == 6) constrictStep(level, t);

        // Durations are bite 20, breath 32, lunge 30, and 24 for rear, tail and an unconnected
        // constrict; a successful grip uses Integer.MAX_VALUE, so only `release` ends it.
        if (moveAge >= switch (move) {
            case 1 -> 20;
            case 2 -> 32;
            case 4 -> 30;
            case 6 -> held != null ? Integer.MAX_VALUE : 24;
            default -> 24;
        }) move = 0;
    }

    private void lungeStep(ServerLevel level, @Nullable LivingEntity t) {
        // At age 14 the heading is locked toward the target, or straight ahead if there is none.
        if (moveAge == 14) {
            lungeDir = t != null ? LairMoves.toward(this, t.position())
                    : Vec3.directionFromRotation(0f, getYRot());
            playSound(CaveBeasts.SERPENT_BITE, 1.8f, 0.75f);
            LairMoves.wake(level, this, 8);
        }
        // The lunge drives and checks for hits only during ages 14 to 18, five ticks in all.
        if (moveAge < 14 || moveAge >= 19 || lungeDir == null) return;
        // Driving stops once the gap is 0.8 or less, so the serpent does not push through the
        // target.
        if (t == null || BeastKit.StrikeGoal.gap(this, t) > 0.8)
            LairMoves.drive(this, lungeDir, 1.0 * getScale());
        if (!lungeHit && t != null && BeastKit.StrikeGoal.gap(this, t) < 1.6
                && hasLineOfSight(t)) {
            lungeHit = true;
            Vfx.at(level, Vfx.Kind.WILD_STRIKE, t.position().add(0, t.getBbHeight() * 0.55, 0))
                    .dir(lungeDir).param(0).size(2.0).life(12).send();
            Guard.hit(this, t, 1.2f, hit -> {
                hit.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 0), this);
                Vfx.at(level, Vfx.Kind.VENOM_HIT, hit.position().add(0, hit.getBbHeight() * 0.5, 0))
                        .entity(hit).life(16).send();
                LairMoves.shove(hit, position(), 0.7, 0.2);
            });
        }
    }

    /**
     * Radius is 6 times scale; foes whose horizontal direction has a dot above 0.25 with the
     * facing, about 75 degrees or less off the front, are skipped, so the sweep covers the sides
     * and rear.
     */
    private void whip(ServerLevel level) {
        double r = 6f * getScale();
        Vec3 f = Vec3.directionFromRotation(0f, getYRot());
        Vfx.at(level, Vfx.Kind.DRAGON_TAIL, position().add(0, 0.8, 0)).dir(f.reverse())
                .size((float) (r * 1.2)).life(14).send();
        playSound(CaveBeasts.SERPENT_BITE, 1.4f, 0.5f);
        for (LivingEntity e : LairMoves.foes(level, this, r, TempestSerpent.class)) {
            Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
            // A foe at almost the same horizontal position has no usable direction and is hit.
            if (to.lengthSqr() > 1e-4 && to.normalize().dot(f) > 0.25) continue;
            Guard.hit(this, e, 1.1f, hit -> LairMoves.shove(hit, position(), 1.3, 0.4));
        }
    }

    private void constrictStep(ServerLevel level, @Nullable LivingEntity t) {
        // The grab is tried once, at age 10, and needs a gap under 2.4 and line of sight.
        if (moveAge == 10 && held == null && t != null
                && BeastKit.StrikeGoal.gap(this, t) < 2.4 && hasLineOfSight(t)) {
            playSound(CaveBeasts.SERPENT_BITE, 1.6f, 0.8f);
            Guard.hit(this, t, 0.5f, this::hold);
        }
        if (held == null) return;
        LivingEntity h = held;
        // A held target that dies, is removed, changes level, gets more than 6 blocks times scale
        // away or no longer passes `fair` is dropped without a throw.
        if (!h.isAlive() || h.isRemoved() || h.level() != level
                || h.distanceTo(this) > 6f * getScale() || !LairMoves.fair(h)) {
            release(false);
            return;
        }
        getNavigation().stop();
        getLookControl().setLookAt(h, 30f, 30f);
        LairMoves.pull(h, holdPoint(h), 0.5);
        // The slow lasts 6 ticks and is reapplied every tick, so it holds for exactly as long as
        // the grip.
        h.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 6, 4, false, false), this);
        // If `hold` runs inside the grab hit, this same call sees into = 0; squeezes then fall at
        // into 10, 20 and 30, and at into 39 holdLeft reaches 0 and the target is thrown, so a
        // full grip gives three squeezes.
        int into = HOLD_TICKS - holdLeft;
        if (into > 0 && into % SQUEEZE_EVERY == 0) {
            playSound(LairMoves.CONSTRICT, 1.4f, 0.8f + 0.15f * random.nextFloat());
            Guard.strike(this, h, damageSources().mobAttack(this),
                    (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.35f, null);
        }
        if (--holdLeft <= 0) release(true);
    }

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        if (isAlive()) triggerAnim("hurt", "hurt");
        // A single hit of at least max(6, 6% of max health), 7.2 at 120 health, breaks the grip
        // and throws the target.
        if (held != null && amount >= Math.max(6f, getMaxHealth() * 0.06f)) {
            playSound(CaveBeasts.SERPENT_HURT, 1.6f, 0.8f);
            release(true);
        }
    }

    @Override
    public void die(DamageSource source) {
        // The grip is let go before the death logic runs, so a dying serpent never keeps a held id
        // synced.
        if (held != null) release(false);
        super.die(source);
    }

    /**
     * Outside entry point for moves; a name not listed only plays that animation on the action
     * controller and leaves `move` and the cooldowns alone.
     */
    public void perform(String action, @Nullable LivingEntity at) {
        if (at != null) setTarget(at);
        switch (action) {
            case "bite" -> bite();
            case "breath" -> breathe();
            case "rear" -> rear(at);
            case "lunge" -> lunge();
            case "tail" -> tailWhip();
            case "constrict" -> constrict();
            default -> triggerAnim("action", action);
        }
    }

    public int moveNow() {
        return move;
    }

    @Override
    protected void tickDeath() {
        deathTime++;
        if (!(level() instanceof ServerLevel level) || isRemoved()) return;
        if (deathTime >= 44) {
            Vfx.at(level, Vfx.Kind.SOUL_FADE, position().add(0, 0.5, 0))
                    .size(1.4).color(0x3A3E66).life(24).send();
            remove(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return CaveBeasts.SERPENT_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return CaveBeasts.SERPENT_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return CaveBeasts.SERPENT_DEATH;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 260;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Only one step in four makes a sound.
        if (random.nextInt(4) == 0)
            playSound(CaveBeasts.SERPENT_SLITHER, 0.5f, 0.9f + 0.2f * random.nextFloat());
    }

    /**
     * The serpent never despawns for distance.
     */
    @Override
    public boolean removeWhenFarAway(double dist) {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("base", 6, this::base));
        // The action and hurt controllers return STOP by default, so they show only animations
        // triggered by name; 3 and 0 are their transition ticks.
        controllers.add(new AnimationController<>("action", 3, t -> PlayState.STOP)
                .triggerableAnim("bite", BITE)
                .triggerableAnim("breath", BREATH)
                .triggerableAnim("rear", REAR)
                .triggerableAnim("lunge", LUNGE)
                .triggerableAnim("tail", TAIL)
                .triggerableAnim("constrict", CONSTRICT));
        controllers.add(new AnimationController<>("hurt", 0, t -> PlayState.STOP)
                .triggerableAnim("hurt", HURT));
    }

    /**
     * Horizontal movement per tick times 20 gives blocks per second; above 0.25 the serpent
     * slithers at bps / SLITHER_BPS, clamped to 0.5 to 2.0, so 3 blocks per second plays at 1.5x.
     */
    private PlayState base(AnimationTest<TempestSerpent> test) {
        test.setControllerSpeed(1f);
        if (isDeadOrDying()) return test.setAndContinue(DIE);
        double dx = getX() - xo, dz = getZ() - zo;
        double bps = Math.sqrt(dx * dx + dz * dz) * 20.0;
        if (bps > 0.25) {
            test.setControllerSpeed((float) Mth.clamp(bps / SLITHER_BPS, 0.5, 2.0));
            return test.setAndContinue(SLITHER);
        }
        return test.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Chooses at most one move per tick while not busy, in priority order: rear at a new target
     * within 16, tail whip if the target is behind, constrict on a 1 in 3 roll, bite, lunge,
     * breath, and otherwise a path toward the target every 6 ticks.
     */
    static final class Hunt extends Goal {
        private final TempestSerpent s;
        private int repath;

        Hunt(TempestSerpent s) {
            this.s = s;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = s.getTarget();
            // Runs only while the target is alive and is not a creative or spectator player.
            return t != null && t.isAlive()
                    && (!(t instanceof Player p) || (!p.isCreative() && !p.isSpectator()));
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void stop() {
            s.getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity t = s.getTarget();
            if (t == null) return;
            s.getLookControl().setLookAt(t, 30f, 30f);
            if (s.busy()) return;
            if (s.reared != t && s.distanceTo(t) < 16f) {
                s.rear(t);
                return;
            }
            double d = s.distanceTo(t);
            double gap = BeastKit.StrikeGoal.gap(s, t);
            Vec3 to = t.position().subtract(s.position()).multiply(1, 0, 1);
            // Behind means the horizontal direction to the target has a dot below 0.1 with the
            // facing, about 84 degrees or more off the front.
            boolean behind = to.lengthSqr() > 1e-4
                    && to.normalize().dot(
                            Vec3.directionFromRotation(0f, s.getYRot())) < 0.1;
            double scale = s.getScale();
            if (behind && d < TailReach(scale) && s.tailCooldown <= 0) s.tailWhip();
            else if (gap < 2.0 && s.constrictCooldown <= 0
                    && s.random.nextInt(3) == 0 && s.hasLineOfSight(t)) s.constrict();
            else if (d < 3.6 && s.biteCooldown <= 0) s.bite();
            else if (d > LUNGE_FROM && d < LUNGE_TO * scale && s.lungeCooldown <= 0
                    && s.hasLineOfSight(t)) s.lunge();
            else if (d > 3.5 && d < 8.0 && s.breathCooldown <= 0 && s.hasLineOfSight(t)) s.breathe();
            else if (--repath <= 0) {
                repath = 6;
                s.getNavigation().moveTo(t, 1.1);
            }
        }

        private static double TailReach(double scale) {
            return 6.0 * scale;
        }
    }
}
