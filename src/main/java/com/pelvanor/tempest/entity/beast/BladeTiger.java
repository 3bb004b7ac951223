/*
 * Defines a hostile GeckoLib-animated beast whose server tick runs a small strike state machine.
 * The Hunt goal, or an outside call to perform, starts a move through startMove. tick then
 * advances moveAge and fires each move's hit frames at fixed ages, and endMove returns to NONE
 * with a rest cooldown that Hunt waits out before choosing again. A synced STALKING flag is
 * recomputed every AI step from target distance, the hunted flag and the holdStalk override, and
 * it switches chase speed, footstep gait and volume, ambient silence and the base animation.
 * Clients follow strikes only through animations triggered on the "action" controller.
 */
package com.pelvanor.tempest.entity.beast;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.entity.turn.Turning;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Blade tiger: a predator that slinks toward its target at range, then attacks with a
 * pounce, tail scythe, voice cannon or talon flurry.
 */
public class BladeTiger extends Monster implements GeoEntity {

    /**
     * The COAT value indexes this array, and every write and read clamps it to 0..length-1, so
     * coat 1 reads "rust".
     */
    private static final String[] COAT_NAMES = {"amber", "rust"};
    /**
     * Synced so clients can read the coat through look().
     */
    private static final EntityDataAccessor<Integer> COAT = SynchedEntityData.defineId(BladeTiger.class, EntityDataSerializers.INT);
    /** True while stalking; drives the stalk gait, quiet footsteps and silenced ambient sound. */
    private static final EntityDataAccessor<Boolean> STALKING = SynchedEntityData.defineId(BladeTiger.class, EntityDataSerializers.BOOLEAN);

    /**
     * Looping gaits are picked each frame by baseAnimation on the "base" controller.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation STALK = RawAnimation.begin().thenLoop("move.stalk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
    /**
     * These one-shots play only when triggered by name on the "action" controller.
     */
    private static final RawAnimation POUNCE = RawAnimation.begin().thenPlay("attack.swing");
    private static final RawAnimation TAIL = RawAnimation.begin().thenPlay("attack.tail");
    private static final RawAnimation ROAR = RawAnimation.begin().thenPlay("attack.roar");
    private static final RawAnimation FLURRY = RawAnimation.begin().thenPlay("attack.flurry");
    private static final RawAnimation HURT = RawAnimation.begin().thenPlay("misc.hurt");
    /**
     * Holds its last frame so the body stays posed until tickDeath removes it.
     */
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    // Move timings in ticks: hit frames and total lengths.
    static final int RAKE_HIT = 8;
    /**
     * The pounce branch of tick uses these same values, 8 and 15, as literals.
     */
    static final int RAKE_TICKS = 15;
    static final int TAIL_CUT = 9;
    static final int TAIL_TICKS = 16;
    static final int ROAR_BLAST = 12;
    static final int ROAR_TICKS = 32;
    /**
     * The flurry slashes twice, at ticks 4 and 9; MOVES lists only the second.
     */
    static final int FLURRY_HIT1 = 4;
    static final int FLURRY_HIT2 = 9;
    static final int FLURRY_TICKS = 14;

    /** EP value. */
    public static final int EP = 7000;

    /** What the hunter is doing. */
    enum Move { NONE, POUNCE, TAIL, ROAR, FLURRY }

    /* === JURA move plumbing === */

    /** The moves (stalk + the four strikes), each with its hit tick and kind code. */
    public static final List<JuraMoves.Move> MOVES = List.of(
            new JuraMoves.Move("stalk", 0, "Mv"),
            new JuraMoves.Move("pounce", RAKE_HIT, "M"),
            new JuraMoves.Move("tail_scythe", TAIL_CUT, "M"),
            new JuraMoves.Move("voice_cannon", ROAR_BLAST, "R"),
            new JuraMoves.Move("talon_flurry", FLURRY_HIT2, "M"));

    /**
     * GeckoLib per-entity animation state, returned from getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * NONE means free; startMove ignores any request while this is not NONE.
     */
    private Move move = Move.NONE;
    /**
     * Incremented before the switch in tick, so the first move tick sees 1.
     */
    private int moveAge;
    private int cooldown; // rest between moves
    /**
     * Starts at 60, so a fresh tiger cannot roar in its first 3 seconds; each roar resets it to
     * 160.
     */
    private int roarCooldown = 60;
    private int stalkShow; // ticks left of forced stalking after perform("stalk")
    /**
     * Set at the pounce hit frame, read and cleared when the pounce ends.
     */
    private boolean pounceLanded; // chain follow-up gate
    /**
     * While non-null, tickHop moves the tiger by this each tick and decays it.
     */
    private @Nullable Vec3 hopVel; // manual hop velocity for a NoAI tiger
    private int hopLeft;
    /**
     * Set in actuallyHurt, cleared only in Hunt.stop, so a hurt tiger stops stalking for the rest
     * of that hunt.
     */
    private boolean hunted; // being hurt breaks the stalk until the hunt ends

    // Reference speeds in blocks per second for the gait and animation thresholds.
    private static final double WALK_BPS = 1.18;
    /**
     * Same numbers as the gait arguments for STEPS and STALK_STEPS and the divisors in
     * baseAnimation.
     */
    private static final double STALK_BPS = 0.5;
    private static final double RUN_BPS = 5.95;
    private static final double RUN_ABOVE = 2.8;

    public BladeTiger(EntityType<? extends BladeTiger> type, Level level) {
        super(type, level);
        // Experience dropped when killed by a player.
        this.xpReward = 20;
    }

    /**
     * Base stats: 60 health, 10 attack, 4 armor, 32-block follow range; step height 1 lets it walk
     * up full blocks.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 60.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE, 10.0)
                .add(Attributes.ATTACK_KNOCKBACK, 0.8)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults: amber coat, not stalking.
        builder.define(COAT, 0);
        builder.define(STALKING, false);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the coat is saved; STALKING is rebuilt by the next AI step.
        output.putInt("Coat", entityData.get(COAT));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing key gives 0 and an out-of-range value is clamped, e.g. 5 loads as 1.
        entityData.set(COAT, Mth.clamp(input.getIntOr("Coat", 0), 0, COAT_NAMES.length - 1));
    }

    public String look() {
        // Clamped again on read, so a bad synced value still yields a valid name.
        return COAT_NAMES[Mth.clamp(entityData.get(COAT), 0, COAT_NAMES.length - 1)];
    }

    public void setCoat(int coat) {
        entityData.set(COAT, Mth.clamp(coat, 0, COAT_NAMES.length - 1));
    }

    /**
     * Reads the synced flag, so it also answers correctly on the client for gait and animation.
     */
    public boolean stalking() {
        return entityData.get(STALKING);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level,
            DifficultyInstance difficulty, EntitySpawnReason reason,
            @Nullable SpawnGroupData data) {
        // One chance in three of rust, otherwise amber.
        setCoat(this.random.nextInt(3) == 0 ? 1 : 0); // rarer rust coat
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win; Hunt holds MOVE and LOOK, so strolling and looking goals wait while a
        // live target exists.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new Hunt(this));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0f));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Retaliation comes first, then players, then the listed prey in order.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // Non-wolves and untamed wolves always pass; a tamed wolf passes a fresh 1-in-3 roll each
        // time the predicate is checked.
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Direwolf.class, true,
                // Wild wolves are always prey; tamed ones only now and then.
                (e, l) -> !(e instanceof Direwolf w) || (!w.isTame() || this.random.nextInt(3) == 0)));
        this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, Cattledeer.class, true));
        this.targetSelector.addGoal(5, new NearestAttackableTargetGoal<>(this, HornRabbit.class, true));
    }

    /* === Moves === */

    /** Starts a move; every one telegraphs through the action trigger so clients read the wind-up. */
    public void startMove(Move m) {
        // Only one move at a time; this is also why the pounce chain calls endMove before starting
        // the flurry.
        if (this.move != Move.NONE) return;
        this.move = m;
        this.moveAge = 0;
        // Stops pathing so the strike is not dragged along the old route.
        this.getNavigation().stop();
        switch (m) {
            // Only the roar has no sound here; its sounds play at its blast wind-up in tick.
            case POUNCE -> { this.triggerAnim("action", "pounce"); this.playSound(BeastsA.TIGER_ATTACK, 1.4f, this.getVoicePitch()); }
            case TAIL -> { this.triggerAnim("action", "tail"); this.playSound(BeastsA.TIGER_SCYTHE, 1.4f, 1.0f); }
            case ROAR -> this.triggerAnim("action", "roar");
            case FLURRY -> { this.triggerAnim("action", "flurry"); Tells.begin(this, "attack.flurry", 4); }
            default -> {}
        }
    }

    /** Starts a move by its enum name. */
    public void startMove(String name) {
        // Move.valueOf is case-sensitive and throws IllegalArgumentException for unknown names,
        // e.g. "POUNCE" works but "pounce" throws.
        this.startMove(Move.valueOf(name));
    }

    @Override
    public void tick() {
        super.tick();
        // All move logic runs on the server; clients see its results through synced data,
        // triggered animations and effects.
        if (!(this.level() instanceof ServerLevel level)) return;
        // Runs every tick regardless of move state, so a hop started by a pounce keeps going after
        // the move ends.
        tickHop();
        // Counts down the 50-tick forced stalk; reaching zero also releases holdStalk through
        // setStalking(false). Creeping happens only on ticks that do not count it to zero, and
        // only while no move runs.
        if (stalkShow > 0 && --stalkShow == 0) setStalking(false);
        else if (stalkShow > 0 && move == Move.NONE) {
            // slow forward creep while the forced stalk lasts
            JuraMoves.dashStep(this, Vec3.directionFromRotation(0, this.getYRot()), 0.025);
        }
        // Both cooldowns tick even during a move; endMove overwrites cooldown when the move
        // finishes.
        if (cooldown > 0) cooldown--;
        if (roarCooldown > 0) roarCooldown--;
        if (move == Move.NONE) return;
        moveAge++;
        // May be null; each branch falls back to the facing direction.
        LivingEntity t = this.getTarget();
        // Horizontal unit vector from yaw alone, with pitch fixed at 0.
        Vec3 fwd = Vec3.directionFromRotation(0, this.getYRot());
        switch (move) {
            // Ambush spring: the arc is live physics, the hit frame lands the rake.
            // Flurry chains follow only when the pounce connected and you're within reach.
            case POUNCE -> {
                // take-off: leap strength scales with the distance to the target
                if (moveAge == 4) {
                    // With no target, the leap aims as if at a point 4 blocks ahead.
                    Vec3 to = t != null ? t.position().subtract(this.position()) : fwd.scale(4);
                    Vec3 flat = new Vec3(to.x, 0, to.z);
                    // Distance capped at 6, so horizontal speed is 0.3+0.18·d: 3 blocks gives
                    // 0.84, 6 or more gives 1.38; the upward part is always 0.45.
                    double d = Math.min(6, flat.length());
                    launch(flat.normalize().scale(0.3 + 0.18 * d).add(0, 0.45, 0));
                }
                // Hit frame 8; the search box is widened 1.6 sideways and 0.5 vertically, then
                // shifted 1.2 forward.
                if (moveAge == 8) {
                    Vec3 at = this.position().add(fwd.scale(1.6)).add(0, 0.9, 0);
                    boolean hit = false;
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            this.getBoundingBox().inflate(1.6, 0.5, 1.6).move(fwd.scale(1.2)),
                            e -> e != this && e.isAlive() && !(e instanceof BladeTiger))) {
                        // Every victim in the box is struck, and the OR makes any success count;
                        // other tigers are excluded by the filter.
                        hit |= this.doHurtTarget(level, e);
                    }
                    this.pounceLanded = hit;
                    // The effect sits at 60% of the target's height on a hit, otherwise at a point
                    // 1.6 ahead.
                    Vfx.at(level, Vfx.Kind.WILD_STRIKE, hit && t != null ? t.position().add(0, t.getBbHeight() * 0.6, 0) : at)
                            .dir(fwd).param(2).size(1.4).life(12).send();
                }
                // The chain needs a landed pounce, a living target, and a distance under 3.5
                // blocks, compared squared as 12.25.
                if (moveAge >= 15) {
                    boolean chain = pounceLanded && t != null && t.isAlive()
                            && this.distanceToSqr(t) < 3.5 * 3.5;
                    this.pounceLanded = false;
                    // A chain gets zero rest so the flurry starts at once; otherwise the tiger
                    // rests 20 ticks.
                    endMove(chain ? 0 : 20);
                    if (chain) startMove(Move.FLURRY);
                }
            }
            case TAIL -> {
                // At tick 9 the box pre-filters, then a 4.5-block flat distance check trims its
                // corners.
                if (moveAge == TAIL_CUT) {
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            this.getBoundingBox().inflate(4, 1, 4),
                            e -> e != this && e.isAlive() && !(e instanceof BladeTiger))) {
                        Vec3 to = e.position().subtract(this.position());
                        Vec3 flat = new Vec3(to.x, 0, to.z);
                        if (flat.length() > 4.5) continue;
                        // cos⁻¹(−0.35) is about 110°, so targets at the sides are still hit and
                        // only those well behind are spared.
                        if (flat.normalize().dot(fwd) < -0.35) continue; // skip targets behind
                        // Fixed 8 damage; the shove of 0.8 away from the tiger plus 0.25 up
                        // applies only if the damage went through.
                        if (e.hurtServer(level, this.damageSources().mobAttack(this), 8.0f)) {
                            Vec3 shove = flat.normalize().scale(0.8);
                            e.push(shove.x, 0.25, shove.z);
                            // Marks the velocity change for sending to clients, so pushed players
                            // actually move.
                            e.syncVelocity = true;
                        }
                    }
                    Vfx.at(level, Vfx.Kind.WILD_STRIKE, this.position().add(0, 0.9, 0))
                            .dir(fwd).param(3).size(4).life(12).send();
                }
                // Rests 30 ticks after the scythe.
                if (moveAge >= TAIL_TICKS) endMove(30);
            }
            // Voice cannon: the blast effect announces it, then every fourth tick a cone
            // hurts and shoves anything in a ~50° forward arc.
            case ROAR -> {
                // The cone's apex is 1.8 ahead of the eyes; aiming at the target's eyes lets it
                // tilt up or down.
                Vec3 eye = this.getEyePosition().add(fwd.scale(1.8));
                Vec3 look = t != null ? t.getEyePosition().subtract(eye).normalize() : fwd;
                // Effect and sounds fire at tick 9, three ticks before the first damage pulse.
                if (moveAge == ROAR_BLAST - 3) {
                    Vfx.at(level, Vfx.Kind.P1B_VOICE_CANNON, eye).entity(this).dir(look)
                            .size(14).life(26).send();
                    this.playSound(BeastsA.TIGER_ROAR, 3.0f, this.getVoicePitch());
                    this.playSound(ModSounds.VOICE_CANNON, 2.5f, 0.85f);
                }
                // Damage pulses at ticks 12, 16 and 20; (moveAge−12)%4 picks every fourth tick
                // inside that window.
                if (moveAge >= ROAR_BLAST && moveAge <= ROAR_BLAST + 8 && (moveAge - ROAR_BLAST) % 4 == 0) {
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            this.getBoundingBox().inflate(14),
                            e -> e != this && e.isAlive() && !(e instanceof BladeTiger))) {
                        Vec3 to = e.getEyePosition().subtract(eye);
                        double d = to.length();
                        // Range 14; the 0.1 floor avoids normalizing a near-zero vector.
                        if (d > 14 || d < 0.1) continue;
                        // cos 25° ≈ 0.906, so only entities within 25° of the aim line are hit, a
                        // 50° cone in total.
                        if (to.normalize().dot(look) < Math.cos(Math.toRadians(25))) continue;
                        if (e.hurtServer(level, this.damageSources().mobAttack(this), 7.0f)) {
                            // The shove uses only the horizontal part of the direction from the
                            // apex, plus a fixed 0.35 lift.
                            Vec3 push = to.normalize().scale(1.3);
                            e.push(push.x, 0.35, push.z);
                            e.syncVelocity = true;
                        }
                    }
                }
                // Ends at tick 32 with 30 ticks of rest and 160 ticks (8 s) before Hunt may roar
                // again.
                if (moveAge >= ROAR_TICKS) {
                    endMove(30);
                    roarCooldown = 160;
                }
            }
            case FLURRY -> {
                // The second slash is the one flagged second, which adds the shove and crosses the
                // sweep.
                if (moveAge == FLURRY_HIT1 || moveAge == FLURRY_HIT2) slash(level, moveAge == FLURRY_HIT2, fwd);
                // Rests 25 ticks after the flurry.
                if (moveAge >= FLURRY_TICKS) endMove(25);
            }
            case NONE -> {}
        }
    }

    /* === JURA move moments === */

    /** One claw (one side) or crossing scratch — swipe sound, slash trail on the sweep. */
    private void slash(ServerLevel level, boolean second, Vec3 fwd) {
        // The first claw sounds higher (1.35) than the second (1.2).
        this.playSound(JuraMoves.BLADES, 1.1f, second ? 1.2f : 1.35f);
        // fwd turned 90° in the horizontal plane, e.g. facing (0,0,1) gives right (−1,0,0).
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        // Default effect point: 1.7 ahead at chest height, left claw 0.35 to one side, second claw
        // 0.35 to the other.
        Vec3 at = this.position().add(fwd.scale(1.7)).add(right.scale(second ? 0.35 : -0.35)).add(0, 0.9, 0);
        boolean any = false;
        for (LivingEntity e : JuraMoves.inFront(this, 1.8, 0.2, BladeTiger.class)) {
            // The callback pushes only on the second slash: 0.5 along fwd and 0.15 up; any records
            // whether Guard.hit reported success for any victim.
            any |= Guard.hit(this, e, 0.6f, v -> {
                if (!second) return;
                v.push(fwd.x * 0.5, 0.15, fwd.z * 0.5);
                v.syncVelocity = true;
            });
            // The effect point follows each victim in turn, so it ends on the last one returned.
            at = e.position().add(right.scale(second ? 0.2 : -0.2)).add(0, e.getBbHeight() * 0.6, 0);
        }
        // The two slashes sweep toward opposite sides, drawing the crossing scratch.
        Vec3 sweep = fwd.add(right.scale(second ? -0.5 : 0.5));
        Vfx.at(level, Vfx.Kind.WILD_STRIKE, at).dir(sweep).param(2)
                .size(any ? 1.2 : 1.0).life(10).send();
    }

    /** Arc launch: live physics normally, a manually stepped hop for a NoAI tiger. */
    private void launch(Vec3 v) {
        // NoAI tigers get their hop stepped by tickHop instead of through their own velocity.
        if (this.isNoAi()) {
            hopVel = v;
            // The manual hop lasts at most 20 ticks.
            hopLeft = 20;
        } else {
            this.setDeltaMovement(v);
            this.syncVelocity = true;
        }
    }

    private void tickHop() {
        if (hopVel == null) return;
        // Moves first, then decays: horizontal ×0.91 and vertical −0.08, so a 0.45 lift turns to
        // −0.03 after six steps.
        this.move(MoverType.SELF, hopVel);
        hopVel = new Vec3(hopVel.x * 0.91, hopVel.y - 0.08, hopVel.z * 0.91);
        // Stops after 20 steps, or once on the ground while falling.
        if (--hopLeft <= 0 || (this.onGround() && hopVel.y < 0)) hopVel = null;
    }

    /** Move-dispatch entry: face the target, force-stalk for "stalk", else strike. */
    public void perform(String name) {
        // Snaps yaw, body and head toward the target before acting; atan2(−x, z) gives 0° for a
        // target due south and −90° for one due east.
        LivingEntity t = this.getTarget();
        if (t != null) {
            Vec3 d = JuraMoves.toward(this, t);
            float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            this.setYRot(yaw);
            this.setYBodyRot(yaw);
            this.setYHeadRot(yaw);
        }
        switch (name) {
            // 50 ticks is 2.5 s; setStalking(true) holds the flag until tick counts stalkShow
            // down.
            case "stalk" -> { setStalking(true); stalkShow = 50; } // forced stalk for 2.5 s
            case "pounce" -> startMove(Move.POUNCE);
            case "tail_scythe" -> startMove(Move.TAIL);
            case "voice_cannon" -> startMove(Move.ROAR);
            case "talon_flurry" -> startMove(Move.FLURRY);
            // Unknown names do nothing here, unlike startMove(String), which throws.
            default -> {}
        }
    }

    private void endMove(int rest) {
        this.move = Move.NONE;
        // The rest length chosen by each move, read by Hunt before it picks the next one.
        this.cooldown = rest;
    }

    public boolean busy() {
        return move != Move.NONE;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Stalk between 7 and 24 blocks from the target, unless hurt or forced.
        LivingEntity t = this.getTarget();
        // Held stalk wins; otherwise stalk only with a target between 7 and 24 blocks (49 to 576
        // squared), no move running, and not hunted. A target 10 blocks away sets it; at 5 it
        // clears.
        this.entityData.set(STALKING, holdStalk
                || (t != null && move == Move.NONE && this.distanceToSqr(t) > 7 * 7 && this.distanceToSqr(t) < 24 * 24 && !hunted));
    }

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        // A killing blow plays no hurt animation and sets nothing, leaving DIE to the base
        // controller.
        if (this.isAlive()) {
            this.triggerAnim("action", "hurt");
            hunted = true; // the stalk breaks; the hunt is on
        }
    }

    /** Chases the target and picks an attack by distance. */
    static final class Hunt extends Goal {
        private final BladeTiger tiger;
        /**
         * Starts at 0, so the first tick paths at once and then every 6 ticks.
         */
        private int repath;

        Hunt(BladeTiger tiger) {
            this.tiger = tiger;
            // Claiming MOVE and LOOK blocks lower-priority goals that want them.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = tiger.getTarget();
            // The default canContinueToUse repeats this check, so the goal stops once the target
            // dies or is cleared.
            return t != null && t.isAlive();
        }

        @Override
        public void stop() {
            // Ending the hunt lets the tiger stalk again on its next target.
            tiger.hunted = false;
            tiger.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticks every game tick, so the per-tick chances and the repath countdown run at full
            // rate.
            return true;
        }

        @Override
        public void tick() {
            LivingEntity t = tiger.getTarget();
            if (t == null) return;
            tiger.getLookControl().setLookAt(t, 30, 30);
            // While a move runs the tiger only keeps looking; tick drives the strike.
            if (tiger.busy()) return;
            double d2 = tiger.distanceToSqr(t);
            boolean sees = tiger.getSensing().hasLineOfSight(t);
            // A new strike needs the rest over and a clear line of sight.
            if (tiger.cooldown <= 0 && sees) {
                // Squared distance, so this is about 2.74 blocks: one in three tail scythe,
                // otherwise a pounce.
                if (d2 < 7.5) {
                    tiger.startMove(tiger.random.nextInt(3) == 0 ? Move.TAIL : Move.POUNCE);
                    return;
                }
                // Within 7 blocks there is a 1-in-8 chance each tick to pounce from range.
                if (d2 < 7 * 7 && tiger.random.nextInt(8) == 0) {
                    tiger.startMove(Move.POUNCE); // leaping spring
                    return;
                }
                // Between 7 and 14 blocks with the roar ready, a 1-in-20 chance each tick.
                if (d2 > 7 * 7 && d2 < 14 * 14 && tiger.roarCooldown <= 0 && tiger.random.nextInt(20) == 0) {
                    tiger.startMove(Move.ROAR);
                    return;
                }
            }
            if (--repath > 0) return;
            repath = 6;
            // Crawl while stalking, run otherwise.
            double speed = tiger.stalking() ? 0.25 : 1.35;
            tiger.getNavigation().moveTo(t, speed);
        }
    }

    /* === Sounds === */

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        return super.doHurtTarget(level, target);
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        // Silent while stalking; otherwise the tiger calls with the interval below.
        return stalking() ? null : BeastsA.TIGER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return BeastsA.TIGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return BeastsA.TIGER_DEATH;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 200;
    }

    /**
     * Ticks the held death pose stays before the body is removed.
     */
    private static final int DEATH_FADE_TICKS = 32;

    /** Heavy paw footfalls: walk cadence, switching to the run above 2.8 blocks/s; a separate
     *  slower gait while stalking. */
    public static final Footsteps.Gait STEPS = Footsteps.Gait.walk(Footsteps.Family.HEAVY_PAW, 1.18, 1.2, 4)
            .run(5.95, 0.6, 4, 2.8).plainSpeed();
    /**
     * Chosen by nextStep while stalking; playStepSound plays stalking steps itself at low volume
     * instead.
     */
    public static final Footsteps.Gait STALK_STEPS = Footsteps.Gait.walk(Footsteps.Family.HEAVY_PAW, 0.5, 1.8, 4).plainSpeed();

    @Override
    protected float nextStep() {
        // Step spacing comes from the stalk gait or the normal gait, matching the synced flag.
        return Footsteps.nextStep(this, stalking() ? STALK_STEPS : STEPS);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        if (stalking()) {
            // Stalking steps use the block's own step sound at 0.03 volume, nearly silent.
            this.playSound(state.getSoundType().getStepSound(), 0.03f, 0.8f);
        } else {
            Footsteps.play(this, STEPS, state);
        }
    }

    @Override
    public float getVoicePitch() {
        // 85% of the default pitch for a deeper voice; also used for the pounce and roar sounds.
        return 0.85f * super.getVoicePitch();
    }

    @Override
    protected void tickDeath() {
        // Replaces the default death handling; deathTime counts on both sides, but only the server
        // removes the body.
        ++this.deathTime;
        if (!(this.level() instanceof ServerLevel level) || this.isRemoved()) return;
        // After 32 ticks (1.6 s) a fade effect plays and the entity is removed.
        if (this.deathTime >= DEATH_FADE_TICKS) {
            Vfx.at(level, Vfx.Kind.SOUL_FADE, this.position().add(0, 0.6, 0))
                    .size(this.getBbHeight() * 0.9f).color(0xE0A060).life(22).send();
            this.remove(Entity.RemovalReason.KILLED);
        }
    }

    /* === GeckoLib === */

    /** Held stalk set through setStalking — overrides the distance heuristic. */
    private boolean holdStalk;

    public void setStalking(boolean on) {
        // Clearing it releases the hold, but the next AI step may set STALKING again from
        // distance.
        holdStalk = on;
        this.entityData.set(STALKING, on);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The base gait blends over 4 ticks when its animation changes.
        controllers.add(new AnimationController<>("base", 4, this::baseAnimation));
        // Returns STOP when idle, so this controller shows only triggered one-shots.
        controllers.add(new AnimationController<>("action", 0, test -> PlayState.STOP)
                .triggerableAnim("pounce", POUNCE)
                .triggerableAnim("tail", TAIL)
                .triggerableAnim("roar", ROAR)
                .triggerableAnim("flurry", FLURRY)
                .triggerableAnim("hurt", HURT));
    }

    private PlayState baseAnimation(AnimationTest<BladeTiger> test) {
        // Reset every call because the branches below change it.
        test.setControllerSpeed(1.0f);
        if (this.isDeadOrDying()) return test.setAndContinue(DIE);
        // Horizontal movement since last tick; ×20 below gives blocks per second.
        double dx = this.getX() - this.xo;
        double dz = this.getZ() - this.zo;
        // Travel speed, or turning speed when spinning in place, so the gait
        // doesn't freeze mid-turn.
        double bps = Math.max(Math.sqrt(dx * dx + dz * dz) * 20.0, Turning.turnBps(this));
        if (stalking()) {
            // Stalk playback scales against 0.5 bps, e.g. 0.25 bps plays at half speed, limited to
            // 0.3–2.5.
            test.setControllerSpeed((float) Mth.clamp(bps / 0.5, 0.3, 2.5));
            return test.setAndContinue(STALK);
        }
        // Below 0.3 bps the tiger idles.
        if (bps > 0.3) {
            // Walk↔run at the same threshold the gait uses, so the sprint
            // animation only plays where the footfalls actually come fast.
            boolean fast = bps > 2.8;
            // E.g. 4 bps runs at 4/5.95 ≈ 0.67 speed; 2 bps walks at 2/1.18 ≈ 1.69.
            test.setControllerSpeed((float) (fast ? Mth.clamp(bps / 5.95, 0.5, 2.0) : Mth.clamp(bps / 1.18, 0.5, 2.4)));
            return test.setAndContinue(fast ? RUN : WALK);
        }
        return test.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
