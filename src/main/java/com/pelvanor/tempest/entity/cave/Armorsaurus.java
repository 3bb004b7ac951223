/*
 * Runs a heavily armored cave monster whose server-side combat combines goal-picked strikes, a
 * timed armor buff and a straight-line charge. A BeastKit.StrikeGoal asks the anonymous Striker to
 * pick and begin a move, and its land callback dispatches to bite, tailSweep, charge or crashDown;
 * perform and performCharge start the same moves directly through Show-scheduled delays. The
 * per-tick method counts down the armor timer, charge cooldown and active charge, while chargeStep
 * drives the body until it meets a wall or a body. Armor and charge bonuses are transient
 * attribute modifiers under fixed ids, removed when their timers end. GeckoLib controllers loop
 * the gait and play triggered one-shot animations.
 */
package com.pelvanor.tempest.entity.cave;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.entity.beast.BeastKit;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class Armorsaurus extends Monster implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    /**
     * The Striker callbacks compare strikes by identity, so each move must be passed as one of
     * these exact instances; reach() bounds the gap at which pick offers a move and contact() is
     * the delay perform waits before the hit lands.
     */
    static final BeastKit.Strike BITE = new BeastKit.Strike("bite", 6, 14, 1.4D, 10);
    static final BeastKit.Strike TAIL = new BeastKit.Strike("tail", 9, 18, 2.6D, 50);
    static final BeastKit.Strike REAR = new BeastKit.Strike("rear", 18, 26, 1.8D, 60);
    static final BeastKit.Strike CHARGE = new BeastKit.Strike("charge", 12, 32, 10.0D, 20);

    /**
     * Upper bound on how many ticks a charge drives forward; the same value is handed to
     * LairMoves.wake.
     */
    static final int CHARGE_TICKS = 16;
    static final double CHARGE_SPEED = 0.5D;
    private static final Identifier CHARGE_ID = PelvanorTempest.id("armorsaurus_shell_charge");

    /**
     * armorUp sets the buff to last 200 ticks and makes the next use wait until 600 ticks after
     * that start, so at least 400 unarmored ticks separate uses.
     */
    static final int ARMOR_TICKS = 200;
    static final int ARMOR_EVERY = 600;
    private static final Identifier ARMOR_ID = PelvanorTempest.id("armorsaurus_body_armor");

    /**
     * Narrows the player search to 14 blocks even though FOLLOW_RANGE is 24.
     */
    static final double SIGHT = 14.0D;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final BeastKit.Show show = new BeastKit.Show();

    /**
     * Remaining ticks of the armor buff; zero means unbuffed.
     */
    private int armored;

    /**
     * tickCount at which ArmorUp may fire again; only read once armoredOnce is set.
     */
    private int armorReady;

    private int chargeLeft;

    /**
     * Starting at 60 blocks charging for a fresh spawn's first 60 ticks; tick counts it down.
     */
    private int chargeCooldown = 60;
    /**
     * Non-null only while a charge is running.
     */
    private @Nullable Vec3 chargeDir;

    /**
     * Switches ArmorUp from its health trigger to its cooldown trigger.
     */
    private boolean armoredOnce;

    public Armorsaurus(EntityType<? extends Armorsaurus> entityType, Level level) {
        super(entityType, level);
        this.xpReward = 15;
    }

    /**
     * Base stats that the transient modifiers build on: a charge adds 8 armor (10 to 18), armorUp
     * adds 12 (to 22), and both together give 30.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 49.0D)
                .add(Attributes.ATTACK_DAMAGE, 9.0D)
                .add(Attributes.ARMOR, 10.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8D)
                .add(Attributes.MOVEMENT_SPEED, 0.24D)
                .add(Attributes.FOLLOW_RANGE, 24.0D)
                .add(Attributes.STEP_HEIGHT, 1.1D);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // ArmorUp sits above the strike goal and claims MOVE and LOOK, so it can take over
        // mid-fight.
        this.goalSelector.addGoal(1, new ArmorUp());
        this.goalSelector.addGoal(2, new BeastKit.StrikeGoal<>(this, 1.25D, new BeastKit.Striker<>() {
            @Override
            public BeastKit.Strike pick(Armorsaurus creature, LivingEntity target, double gap) {
                // Charge is only considered beyond 3.5 blocks and within CHARGE.reach(), off
                // cooldown, and then one time in three.
                if (gap > 3.5D && gap <= CHARGE.reach()
                        && creature.chargeCooldown <= 0 && creature.random.nextInt(3) == 0) {
                    return CHARGE;
                }
                // Trace for r in 0..5: r 0 gives REAR if in reach, r 1 always TAIL, then BITE if
                // in reach; past bite reach, r 0 or 2 fall through to TAIL and r 3 to 5 return
                // null, so no move is picked.
                int r = creature.random.nextInt(6);
                if (r == 0 && gap <= REAR.reach()) return REAR;
                if (r == 1) return TAIL;
                if (gap <= BITE.reach()) return BITE;
                return r < 3 ? TAIL : null;
            }

            @Override
            public void begin(Armorsaurus creature, LivingEntity target, BeastKit.Strike strike) {
                if (strike == CHARGE) {
                    // Next charge waits 160 to 239 ticks; only the goal path sets this, not
                    // performCharge.
                    creature.chargeCooldown = 160 + creature.random.nextInt(80);
                    creature.playSound(CaveLizards.ARMORSAURUS_AMBIENT, 1.6F, 0.7F);
                    return;
                }
                creature.playSound(strike == TAIL ? CaveLizards.ARMORSAURUS_TAIL : CaveLizards.ARMORSAURUS_BITE,
                        1.4F, 0.9F + creature.random.nextFloat() * 0.1F);
            }

            @Override
            public void land(Armorsaurus creature, LivingEntity target, BeastKit.Strike strike) {
                // Every strike other than tail, charge or rear lands as a bite; the charge aims at
                // where the target stands at landing time.
                if (strike == TAIL) creature.tailSweep();
                else if (strike == CHARGE) creature.charge(target.position());
                else if (strike == REAR) creature.crashDown();
                else creature.bite(target);
            }
        }));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        // The predicate narrows the nearest-player search to SIGHT blocks.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                (entity, level) -> this.distanceTo(entity) <= SIGHT));
    }

    /**
     * Horizontal unit vector from the body's yaw, with pitch fixed at zero.
     */
    private Vec3 facing() {
        return Vec3.directionFromRotation(0.0F, this.getYRot());
    }

    void bite(LivingEntity target) {
        if (!(this.level() instanceof ServerLevel level)) return;
        // The offset is flattened before normalizing, so the bite shove is purely horizontal.
        Vec3 f = target.position().subtract(this.position()).multiply(1.0, 0.0, 1.0).normalize();
        Vfx.at(level, Vfx.Kind.WILD_STRIKE, target.position().add(0.0, target.getBbHeight() * 0.55, 0.0))
                .dir(f).param(0.0).size(1.3).life(10).send();
        // The shove lambda is passed to Guard.hit together with the struck entity.
        Guard.hit(this, target, 1.0F, t -> BeastKit.shove(t, 0.5, f));
    }

    void tailSweep() {
        if (!(this.level() instanceof ServerLevel level)) return;
        // The tail swings backwards, so the effect points opposite the facing.
        Vec3 back = facing().reverse();
        Vfx.at(level, Vfx.Kind.DRAGON_TAIL, this.position().add(0.0, 0.6, 0.0))
                .dir(back).size(3.6F).life(14).send();
        // The tail only reaches what stands beside or behind the body
        List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(3.4D, 0.4D, 3.4D),
                candidate -> candidate != this && candidate.isAlive()
                        && !(candidate instanceof Armorsaurus)
                        && candidate.position().subtract(this.position()).normalize().dot(facing()) < 0.3
                        && this.hasLineOfSight(candidate));
        // Entry test, dot < 0.3: straight ahead gives 1 and is skipped, exactly sideways gives 0
        // and behind gives -1, both hit. Each struck entity is pushed directly away from the body.
        for (LivingEntity e : hit) {
            Vec3 away = e.position().subtract(this.position()).multiply(1.0, 0.0, 1.0).normalize();
            Guard.hit(this, e, 1.1F, t -> BeastKit.shove(t, 1.0, away));
        }
    }

    void crashDown() {
        if (!(this.level() instanceof ServerLevel level)) return;
        Vec3 f = facing();
        // Impact point sits half the body width plus one block ahead.
        Vec3 at = this.position().add(f.scale(this.getBbWidth() * 0.5 + 1.0));
        Vfx.at(level, Vfx.Kind.BEAR_SLAM, at).dir(f).size(2.4).life(28).send();
        this.playSound(CaveLizards.ARMORSAURUS_TAIL, 1.6F, 0.7F);
        // Only bodies in front count (dot > 0.1), inside a smaller 2.2-block box than the tail's
        // 3.4.
        List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(2.2D, 0.5D, 2.2D),
                candidate -> candidate != this && candidate.isAlive()
                        && !(candidate instanceof Armorsaurus)
                        && candidate.position().subtract(this.position()).normalize().dot(f) > 0.1
                        && this.hasLineOfSight(candidate));
        for (LivingEntity e : hit) {
            // Every struck entity is pushed along the facing, not away from the centre.
            Guard.hit(this, e, 1.4F, t -> BeastKit.shove(t, 1.2, f));
        }
    }

    public void charge(Vec3 at) {
        if (!(this.level() instanceof ServerLevel level)) return;
        this.chargeDir = LairMoves.toward(this, at);
        this.chargeLeft = CHARGE_TICKS;
        // The same modifier id cannot be added twice, so any earlier charge bonus is removed
        // before the 8-point armor bonus is re-added.
        AttributeInstance armor = this.getAttribute(Attributes.ARMOR);
        if (armor != null) {
            armor.removeModifier(CHARGE_ID);
            armor.addTransientModifier(new AttributeModifier(CHARGE_ID, 8.0D, AttributeModifier.Operation.ADD_VALUE));
        }
        this.playSound(LairMoves.CHARGE, 2.0F, 0.85F + 0.1F * this.random.nextFloat());
        this.playSound(CaveLizards.ARMORSAURUS_ARMOR, 1.2F, 1.1F);
        Vfx.at(level, Vfx.Kind.CARAPACE, this.position().add(0.0, this.getBbHeight() * 0.5, 0.0))
                .entity(this).life(20).send();
        LairMoves.wake(level, this, CHARGE_TICKS);
    }

    public boolean charging() {
        return this.chargeLeft > 0;
    }

    /**
     * Called once per server tick while chargeLeft is positive; a missing direction just ends the
     * charge.
     */
    private void chargeStep(ServerLevel level) {
        if (this.chargeDir == null) {
            this.chargeLeft = 0;
            return;
        }
        // Drive speed scales with entity scale, e.g. 0.5 at scale 1.0 or 1.0 at scale 2.0.
        LairMoves.drive(this, this.chargeDir, CHARGE_SPEED * this.getScale());
        // Probe point half the width plus 0.6 ahead; the box around it is 2.2 wide and 2.4 tall.
        Vec3 front = this.position().add(this.chargeDir.scale(this.getBbWidth() * 0.5 + 0.6));
        boolean stop = this.horizontalCollision;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(front, front).inflate(1.1, 1.2, 1.1),
                candidate -> candidate != this && !(candidate instanceof Armorsaurus)
                        && LairMoves.fair(candidate))) {
            // Copied to a local so the knockback lambda keeps this tick's direction even after the
            // field is cleared.
            Vec3 dir = this.chargeDir;
            Vfx.at(level, Vfx.Kind.WILD_STRIKE, e.position().add(0.0, e.getBbHeight() * 0.5, 0.0))
                    .dir(dir).param(0.0).size(1.8).life(12).send();
            Guard.hit(this, e, 1.5F, t -> {
                Vec3 v = t.getDeltaMovement();
                // Resistance is capped at 1, so the push never reverses; at 0.8 resistance the
                // factor is 0.2, giving 0.28 horizontal and 0.09 vertical.
                double resist = 1.0 - Math.min(1.0, t.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
                t.setDeltaMovement(v.add(dir.x * 1.4 * resist, 0.45 * resist, dir.z * 1.4 * resist));
                // Both flags mark the velocity change for sending to clients, players through
                // their own flag.
                t.needsSync = true;
                if (t instanceof Player player) player.syncVelocity = true;
            });
            // Every entity in the probe is hit this tick before the charge stops.
            stop = true;
        }
        // Hitting a wall or a target ends the charge on this tick
        if (stop) {
            this.playSound(LairMoves.SLAM, 1.6F, 0.9F);
            Vfx.at(level, Vfx.Kind.BEAR_SLAM, front).dir(this.chargeDir).size(1.8).life(20).send();
            // Setting 1 lets the decrement below reach zero, so cleanup runs on this same tick.
            this.chargeLeft = 1;
        }
        // Ending the charge removes only its own armor bonus; an active armorUp bonus stays.
        if (--this.chargeLeft <= 0) {
            this.chargeDir = null;
            AttributeInstance armor = this.getAttribute(Attributes.ARMOR);
            if (armor != null) armor.removeModifier(CHARGE_ID);
        }
    }

    /**
     * Reached from ArmorUp and from perform's "armor" action. Restarts the 200-tick timer and
     * pushes readiness 600 ticks out; with base stats this gives 22 armor, 12 toughness and 1.0
     * knockback resistance.
     */
    public void armorUp() {
        if (!(this.level() instanceof ServerLevel level)) return;
        this.armored = ARMOR_TICKS;
        this.armoredOnce = true;
        this.armorReady = this.tickCount + ARMOR_EVERY;
        modifier(Attributes.ARMOR, 12.0D);
        modifier(Attributes.ARMOR_TOUGHNESS, 8.0D);
        modifier(Attributes.KNOCKBACK_RESISTANCE, 0.2D);
        Vfx.at(level, Vfx.Kind.CARAPACE, this.position().add(0.0, this.getBbHeight() * 0.5, 0.0))
                .entity(this).life(ARMOR_TICKS).send();
        this.playSound(CaveLizards.ARMORSAURUS_ARMOR, 1.6F, 0.9F);
    }

    /**
     * Ids are scoped to each attribute instance, so one ARMOR_ID serves all three attributes;
     * remove-then-add makes a repeat call refresh instead of stacking.
     */
    private void modifier(Holder<Attribute> attribute, double amount) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance == null) return;
        instance.removeModifier(ARMOR_ID);
        instance.addTransientModifier(new AttributeModifier(ARMOR_ID, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Strips the armor buff from all three attributes; the charge modifier is left alone.
     */
    private void armorDown() {
        for (Holder<Attribute> attribute : List.of(Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS, Attributes.KNOCKBACK_RESISTANCE)) {
            AttributeInstance instance = this.getAttribute(attribute);
            if (instance != null) instance.removeModifier(ARMOR_ID);
        }
    }

    public boolean armored() {
        return this.armored > 0;
    }

    /**
     * A 20-tick pose that blocks moving, looking and jumping while the buff goes up.
     */
    final class ArmorUp extends Goal {
        private int ticks;

        ArmorUp() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Needs a target and no active buff.
            if (Armorsaurus.this.armored > 0 || Armorsaurus.this.getTarget() == null) return false;
            // First time below 60% health, afterwards whenever the cooldown has run out
            return !Armorsaurus.this.armoredOnce && Armorsaurus.this.getHealth() < Armorsaurus.this.getMaxHealth() * 0.6F
                    || Armorsaurus.this.armoredOnce && Armorsaurus.this.tickCount >= Armorsaurus.this.armorReady;
        }

        @Override
        public void start() {
            this.ticks = 20;
            // Halts pathing so the body stands still through the pose.
            Armorsaurus.this.getNavigation().stop();
            Armorsaurus.this.triggerAnim("action", "armor");
        }

        @Override
        public boolean canContinueToUse() {
            return this.ticks > 0;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            // Counting down from 20, ticks hits 14 on the sixth tick, matching the 6-tick delay
            // perform uses for "armor".
            if (--this.ticks == 14) Armorsaurus.this.armorUp();
        }
    }

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        // Skips the hurt flinch on death and while armored.
        if (this.isAlive() && this.armored <= 0) this.triggerAnim("action", "hurt");
    }

    @Override
    public void tick() {
        super.tick();
        // All timers and movement below run only on the server.
        if (this.level().isClientSide()) return;
        this.show.tick();
        // Decrements only while positive, so armorDown runs exactly once, on the tick the count
        // reaches zero.
        if (this.armored > 0 && --this.armored == 0) armorDown();
        if (this.chargeCooldown > 0) this.chargeCooldown--;
        if (this.chargeLeft > 0 && this.level() instanceof ServerLevel level) chargeStep(level);
    }

    /**
     * Sets the target and schedules the charge after CHARGE.contact() ticks; the lambda reads the
     * target's position when it fires, not now.
     */
    public void performCharge(LivingEntity at) {
        this.setTarget(at);
        this.triggerAnim("action", "charge");
        Tells.begin(this, "charge", CHARGE.contact());
        this.playSound(CaveLizards.ARMORSAURUS_AMBIENT, 1.6F, 0.7F);
        this.show.schedule(CHARGE.contact(), () -> charge(at.position()));
    }

    public void perform(String action) {
        this.triggerAnim("action", action);
        // Every action other than bite or tail, "armor" included, uses REAR.contact() for the
        // tell.
        Tells.begin(this, action, switch (action) {
            case "bite" -> BITE.contact();
            case "tail" -> TAIL.contact();
            default -> REAR.contact();
        });
        switch (action) {
            case "bite" -> {
                this.playSound(CaveLizards.ARMORSAURUS_BITE, 1.4F, 0.95F);
                // Bites whatever the target is when the delay ends, and nothing if there is none
                // then.
                this.show.schedule(BITE.contact(), () -> {
                    if (this.getTarget() != null) bite(this.getTarget());
                });
            }
            case "tail" -> {
                this.playSound(CaveLizards.ARMORSAURUS_TAIL, 1.4F, 0.95F);
                this.show.schedule(TAIL.contact(), this::tailSweep);
            }
            case "rear" -> this.show.schedule(REAR.contact(), this::crashDown);
            // Six ticks, matching the ArmorUp timing.
            case "armor" -> this.show.schedule(6, this::armorUp);
            default -> { }
        }
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return CaveLizards.ARMORSAURUS_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return CaveLizards.ARMORSAURUS_HURT;
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        return CaveLizards.ARMORSAURUS_DEATH;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 240;
    }

    @Override
    public float getVoicePitch() {
        return 0.9F * super.getVoicePitch();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        Footsteps.play(this, STEPS, state);
    }

    /**
     * Uses the same 0.7291666666666667 walk speed as WALK_BPS; change both together.
     */
    private static final Footsteps.Gait STEPS = Footsteps.Gait.walk(Footsteps.Family.HEAVY, 0.7291666666666667D, 1.2D, 2);

    static final double WALK_BPS = 0.7291666666666667D;

    @Override
    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    @Override
    protected void tickDeath() {
        BeastKit.quietDeath(this, 32, 0x4E6E3E);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A five-tick blend; the death clip holds its final frame while the body dies.
        controllers.add(new AnimationController<>("base", 5, test -> {
            test.setControllerSpeed(1.0F);
            if (this.isDeadOrDying()) {
                return test.setAndContinue(DIE);
            }
            // WALK_BPS is passed in both walk-speed slots.
            return BeastKit.gait(test, this, IDLE, WALK, null, WALK_BPS, WALK_BPS, 99.0D);
        }));
        // Returns STOP so this controller plays only triggered clips; names must match the
        // triggerAnim calls: bite, tail, rear, armor, charge, hurt.
        controllers.add(new AnimationController<>("action", 0, test -> PlayState.STOP)
                .triggerableAnim("bite", RawAnimation.begin().thenPlay("attack.bite"))
                .triggerableAnim("tail", RawAnimation.begin().thenPlay("attack.tail"))
                .triggerableAnim("rear", RawAnimation.begin().thenPlay("attack.rear"))
                .triggerableAnim("armor", RawAnimation.begin().thenPlay("misc.armor"))
                .triggerableAnim("charge", RawAnimation.begin().thenPlay("attack.charge"))
                .triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
