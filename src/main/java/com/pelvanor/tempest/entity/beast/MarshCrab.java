/*
 * A small amphibious crab mob that walks and breathes underwater, pinches whatever hurt it, and
 * defends itself with two timed states kept as integer tick counters. In actuallyHurt, damage
 * either raises a short claw guard that halves covered hits, or sends the crab scuttling away.
 * That happens once it is badly hurt or its guard is spent, and on soft ground the scuttle ends in
 * a burrow. On the server, each tick first runs the scheduled show and then moveTick, which counts
 * every timer down and advances the scuttle and burrow. The attack goal offers no strike during
 * any of these states, and two GeckoLib controllers map movement and triggered actions to
 * animations.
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
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.entity.turn.Turning;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class MarshCrab extends PathfinderMob implements GeoEntity {

    public static final int EP = 40;

    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK =
            RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation PINCH =
            RawAnimation.begin().thenPlay("attack.pinch");
    private static final RawAnimation HURT =
            RawAnimation.begin().thenPlay("misc.hurt");
    private static final RawAnimation DIE =
            RawAnimation.begin().thenPlayAndHold("misc.die");

    /**
     * Walking pace in blocks per second that the walk animation is paced for; baseAnimation
     * divides measured speed by it to get the playback rate, and the footstep gait is built from
     * it too.
     */
    private static final double WALK_BPS = 0.9;

    public static final Footsteps.Gait STEPS = Footsteps.Gait
            .walk(Footsteps.Family.SMALL_CLAW, WALK_BPS, 0.4, 2).plainSpeed();

    @Override
    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        Footsteps.play(this, STEPS, state);
    }

    /**
     * Shared by the attack goal, perform and pinchNow; its contact() value is what show.schedule
     * is given before the pinch lands.
     */
    static final BeastKit.Strike PINCH_STRIKE =
            new BeastKit.Strike("pinch", 4, 10, 0.5, 18);

    private final AnimatableInstanceCache cache =
            GeckoLibUtil.createInstanceCache(this);

    /**
     * Pinches landed since the target was last dropped; pinch resets it to zero when it gives the
     * target up.
     */
    private int pinches;

    /**
     * Tick counts: the guard lasts GUARD_TICKS with GUARD_COOLDOWN before it may rise again, a
     * scuttle runs SCUTTLE_TICKS, then a burrow spends BURY_IN ticks digging in and BURIED_TICKS
     * hidden, with BURY_COOLDOWN between scuttles; GUARD_UP is used only as the guard move's
     * listed value.
     */
    static final int GUARD_UP = 3;
    static final int GUARD_TICKS = 30;
    static final int GUARD_COOLDOWN = 120;
    static final int SCUTTLE_TICKS = 10;
    static final int BURY_IN = 8;
    static final int BURIED_TICKS = 80;
    static final int BURY_COOLDOWN = 400;

    /**
     * Names here match the switch cases in perform; scuttle_bury lists 10 + 8 = 18, the scuttle
     * plus the dig-in.
     */
    public static final List<JuraMoves.Move> MOVES = List.of(
            new JuraMoves.Move("pinch",  PINCH_STRIKE.contact(), "M"),
            new JuraMoves.Move("claw_guard", GUARD_UP, "D"),
            new JuraMoves.Move("scuttle_bury", SCUTTLE_TICKS + BURY_IN, "Mv"));

    private int guard;
    /**
     * Perform clears this to force a guard regardless of the wait.
     */
    private int guardCooldown;
    private int scuttle;
    /**
     * Covers both dig-in and hidden ticks; above zero makes the crab immobile and halves damage.
     */
    private int buried;
    /**
     * Set when a scuttle starts, so the 88-tick burrow counts toward it.
     */
    private int buryCooldown;
    private Vec3 scuttleWay = Vec3.ZERO;

    public MarshCrab(EntityType<? extends MarshCrab> type, Level level) {
        super(type, level);
        this.xpReward = 1;
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.ATTACK_DAMAGE, 2.0)
                .add(Attributes.ARMOR, 2.0);
    }

    public String look() {
        return "mud";
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        return new AmphibiousPathNavigation(this, level);
    }

    @Override
    public boolean canBreatheUnderwater() {
        return true;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1,
                new BeastKit.StrikeGoal<MarshCrab>(this, 1.2, new BeastKit.Striker<>() {
                    @Override
                    public BeastKit.@Nullable Strike pick(MarshCrab mob, LivingEntity target,
                                                double gap) {
                        // Returning null here keeps the goal from pinching while guarding, buried
                        // or scuttling.
                        return (mob.guard > 0 || mob.buried > 0 || mob.scuttle > 0)
                                ? null : PINCH_STRIKE;
                    }

                    @Override
                    public void begin(MarshCrab mob, LivingEntity target,
                                      BeastKit.Strike strike) {
                        mob.playSound(WaterCreatures.CRAB_PINCH, 0.8F,
                                mob.getVoicePitch());
                    }

                    @Override
                    public void land(MarshCrab mob, LivingEntity target,
                                     BeastKit.Strike strike) {
                        mob.pinch(target);
                    }
                }));
        this.goalSelector.addGoal(5, new RandomStrollGoal(this, 1.0, 60));
        this.goalSelector.addGoal(6, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    void pinch(LivingEntity target) {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 dir = target.position().subtract(this.position());
        // The callback given to Guard.hit sends a strike effect at the target, raised by 30% of
        // its height but at most 0.5: a 1.8-tall target gets 0.5, a 1.0-tall one 0.3.
        Guard.hit(this, target, 1.0F, t -> Vfx
                .at(level, Vfx.Kind.WILD_STRIKE,
                        t.position().add(0, Math.min(0.5, t.getBbHeight() * 0.3), 0))
                .dir(dir).param(1.0).size(0.4).life(8).send());
        // After one or two pinches the crab loses interest in its target.
        this.pinches++;
        // The limit is rolled afresh as 1 or 2 on each pinch, so the first pinch drops the target
        // half the time and a second always does; the last attacker is cleared too so
        // HurtByTargetGoal has no one to pick again.
        if (this.pinches >= 1 + this.random.nextInt(2)) {
            this.pinches = 0;
            this.setTarget(null);
            this.setLastHurtByMob(null);
        }
    }

    // Horizontal direction perpendicular to the facing, the side the claws cover.
    private Vec3 clawSide() {
        // At yaw 0 the facing is (0, 0, 1), so the result is (-1, 0, 0).
        Vec3 f = Vec3.directionFromRotation(0, this.getYRot());
        return new Vec3(-f.z, 0, f.x);
    }

    public boolean guarding() {
        return this.guard > 0;
    }

    public boolean buried() {
        return this.buried > 0;
    }

    void raiseGuard() {
        // Refuses while already guarding or buried, so a running guard is never extended; each
        // raise restarts the cooldown.
        if (!(level() instanceof ServerLevel level)
                || this.guard > 0 || this.buried > 0) {
            return;
        }
        this.guard = GUARD_TICKS;
        this.guardCooldown = GUARD_COOLDOWN;
        this.triggerAnim("action", "guard");
        this.playSound(JuraMoves.SHELL, 0.6F, 1.5F + this.random.nextFloat() * 0.15F);
    }

    void scuttleAway(@Nullable LivingEntity from) {
        if (!(level() instanceof ServerLevel) || this.scuttle > 0 || this.buried > 0) {
            return;
        }
        this.guard = 0;
        // Runs away from the attacker on the horizontal plane; with no attacker, or one on the
        // same spot, it runs opposite the claw side, which also avoids normalizing a zero vector.
        Vec3 away = from == null ? clawSide().reverse()
                : this.position().subtract(from.position()).multiply(1, 0, 1);
        this.scuttleWay = away.lengthSqr() < 1.0E-6 ? clawSide().reverse() : away.normalize();
        this.scuttle = SCUTTLE_TICKS;
        // Set even when the scuttle ends off soft ground and no burrow follows.
        this.buryCooldown = BURY_COOLDOWN;
        this.getNavigation().stop();
        this.playSound(JuraMoves.DIG, 0.4F, 1.6F);
    }

    private boolean soft() {
        BlockState st = level().getBlockState(blockPosition().below());
        return st.is(BlockTags.SAND) || st.is(BlockTags.DIRT) || st.is(Blocks.GRAVEL)
                || st.is(Blocks.CLAY) || st.is(Blocks.MUD)
                || st.is(Blocks.SUSPICIOUS_SAND) || st.is(Blocks.SUSPICIOUS_GRAVEL);
    }

    /**
     * Cooldowns count down every tick, including during a scuttle or burrow.
     */
    private void moveTick(ServerLevel level) {
        if (this.guard > 0) {
            this.guard--;
        }
        if (this.guardCooldown > 0) {
            this.guardCooldown--;
        }
        if (this.buryCooldown > 0) {
            this.buryCooldown--;
        }

        if (this.scuttle > 0) {
            JuraMoves.dashStep(this, this.scuttleWay, 0.16);
            // Only burrows if the scuttle ends on soft ground.
            if (--this.scuttle == 0 && soft()) {
                // The burrow starts in the tick the scuttle ends, at 8 + 80 = 88, and the block
                // below already decrements it in that same tick.
                this.buried = BURY_IN + BURIED_TICKS;
                this.triggerAnim("action", "bury");
                this.playSound(JuraMoves.DIG, 0.6F, 1.25F + this.random.nextFloat() * 0.1F);
                JuraMoves.fx(level, 6, this.position()).entity(this)
                        .life(BURY_IN + BURIED_TICKS).send();
            }
        }

        if (this.buried > 0) {
            this.getNavigation().stop();
            // Only horizontal motion is zeroed, so a buried crab still falls.
            this.setDeltaMovement(this.getDeltaMovement().multiply(0, 1, 0));
            // Reached after the eight dig-in ticks (88 down to 81), so target and attacker are
            // forgotten once the crab is fully under.
            if (this.buried == BURIED_TICKS) {
                this.setTarget(null);
                this.setLastHurtByMob(null);
            }
            if (--this.buried == 0) {
                this.triggerAnim("action", "emerge");
                this.playSound(JuraMoves.DIG, 0.5F, 1.4F);
            }
        }

        LivingEntity t = this.getTarget();
        // Within 1.6 blocks of a target and free of other states, the guard rises on about one
        // tick in eight once its cooldown ends.
        if (t != null && this.guardCooldown <= 0
                && this.buried <= 0 && this.scuttle <= 0
                && this.distanceTo(t) < 1.6 && this.random.nextInt(8) == 0) {
            raiseGuard();
        }
    }

    @Override
    public boolean isImmobile() {
        return super.isImmobile() || this.buried > 0;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // A steady downward pull while swimming, with fluid pushing disabled, makes the crab sink
        // rather than float.
        if (this.isInWater() && !this.onGround()) {
            this.setDeltaMovement(this.getDeltaMovement().add(0, -0.03, 0));
        }
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return WaterCreatures.CRAB_AMBIENT;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 200;
    }

    @Override
    protected float getSoundVolume() {
        return 0.5F;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return WaterCreatures.CRAB_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return WaterCreatures.CRAB_DEATH;
    }

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        Vec3 from = source.getSourcePosition();
        // A hit counts as covered when its horizontal direction from the crab lines up with
        // clawSide by a dot above 0.2; a source with no position never does.
        boolean front = from != null && from.subtract(this.position())
                .multiply(1, 0, 1).normalize().dot(clawSide()) > 0.2;
        if (this.guard > 0 && front) {
            amount *= 0.5F;
            this.playSound(JuraMoves.SHELL, 0.5F, 1.8F);
        }
        // The two halvings multiply: a guard can be raised mid-scuttle and outlast it into the
        // burrow, and then a covered 4-damage hit takes 1.
        if (this.buried > 0) {
            amount *= 0.5F;
        }
        super.actuallyHurt(level, source, amount);
        if (!this.isAlive()) {
            return;
        }
        // The flinch is skipped while guarding or buried so it does not replace those animations.
        if (this.guard <= 0 && this.buried <= 0) {
            this.triggerAnim("action", "hurt");
        }
        LivingEntity hitter = source.getEntity() instanceof LivingEntity l ? l : null;
        // Flees once the bury cooldown is over and nothing else runs, if health is at half or less
        // (3 of 6 base) or a guard was used and has dropped; otherwise it guards if that is off
        // cooldown.
        if (this.buryCooldown <= 0 && this.buried <= 0 && this.scuttle <= 0
                && (this.getHealth() <= this.getMaxHealth() * 0.5F
                || (this.guardCooldown > 0 && this.guard <= 0))) {
            scuttleAway(hitter);
        } else if (this.guardCooldown <= 0) {
            raiseGuard();
        }
    }

    @Override
    protected void tickDeath() {
        BeastKit.quietDeath(this, 22, 0x76703C);
    }

    public void perform(String move) {
        LivingEntity t = this.getTarget();
        switch (move) {
            case "pinch" -> {
                this.triggerAnim("action", "pinch");
                this.playSound(WaterCreatures.CRAB_PINCH, 0.8F, 1.0F);
                if (t != null) {
                    // With no target only the animation and sound play.
                    this.show.schedule(PINCH_STRIKE.contact(), () -> pinch(t));
                }
            }
            // Raising can still be refused if already guarding or buried.
            case "claw_guard" -> { this.guardCooldown = 0; raiseGuard(); }
            case "scuttle_bury" -> { this.buryCooldown = 0; scuttleAway(t); }
            default -> {}
        }
    }

    public void pinchNow(LivingEntity target) {
        this.triggerAnim("action", "pinch");
        this.playSound(WaterCreatures.CRAB_PINCH, 0.8F, 1.0F);
        this.show.schedule(PINCH_STRIKE.contact(), () -> pinch(target));
    }

    private final BeastKit.Show show = new BeastKit.Show();

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // The show runs before moveTick, so a pinch landing this tick sees the timers before this
        // tick's countdown.
        this.show.tick();
        moveTick(level);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("base", 3, this::baseAnimation));
        // Plays nothing by itself, only triggered animations whose names must match the
        // triggerAnim calls here; bury plays once and then loops the buried pose until emerge
        // replaces it.
        controllers.add(new AnimationController<>("action", 0, test -> PlayState.STOP)
                .triggerableAnim("pinch", PINCH)
                .triggerableAnim("guard", RawAnimation.begin().thenPlay("attack.guard"))
                .triggerableAnim("bury", RawAnimation.begin()
                        .thenPlay("misc.bury").thenLoop("misc.buried"))
                .triggerableAnim("emerge", RawAnimation.begin().thenPlay("misc.emerge"))
                .triggerableAnim("hurt", HURT));
    }

    private PlayState baseAnimation(AnimationTest<MarshCrab> test) {
        test.setControllerSpeed(1.0F);
        if (this.isDeadOrDying()) {
            return test.setAndContinue(DIE);
        }
        // Horizontal distance since last tick times 20 ticks per second gives blocks per second,
        // replaced by Turning.turnBps when that is larger.
        double dx = this.getX() - this.xo;
        double dz = this.getZ() - this.zo;
        double bps = Math.sqrt(dx * dx + dz * dz) * 20.0;
        bps = Math.max(bps, Turning.turnBps(this));
        // Example: 0.045 blocks per tick is 0.9 bps and walks at 1.0; 0.01 per tick is 0.2 bps,
        // giving 0.22, clamped up to 0.6; under 0.15 bps it idles.
        if (bps > 0.15) {
            test.setControllerSpeed((float) Mth.clamp(bps / WALK_BPS, 0.6, 2.2));
            return test.setAndContinue(WALK);
        }
        return test.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
