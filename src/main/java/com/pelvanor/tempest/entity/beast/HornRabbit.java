/*
 * A breedable animal entity with GeckoLib animation that flees what it fears, grazes, and has two
 * attacks: a close gore and a straight horn charge. Each server AI tick scans for the nearest
 * feared entity, records it as the threat, and raises or drains a cornered count and a thump
 * alert. Taking damage can jump the cornered count or start a fury timer. The Gore and Charge
 * goals start when those fields allow it. After that, tick() runs each attack on the goreAge and
 * chargeAge counters (-1 means idle) until the counter resets and the goal lets go. Synced coat,
 * alert and nibbling flags pick the client's looping clips, while attack clips fire through the
 * "action" controller; perform, cornerNow and alertNow force the same states from other server
 * code.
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
import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.entity.Growth;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Horn Rabbit: a skittish grazer that flees what it fears, gores when cornered and
 * charges with its horn after being hurt.
 */
public class HornRabbit extends Animal implements GeoEntity, Growth.Grows {

    public static final int EP = 300;

    /**
     * coat() and setCoat clamp to 0..COATS-1, and look() indexes COAT_NAMES with that value, so
     * COAT_NAMES needs at least COATS entries.
     */
    public static final int COATS = 2;
    private static final String[] COAT_NAMES = {"agouti", "silver"};

    /**
     * The server writes all three values and they are synced to clients: COAT picks the texture
     * through look(), and ALERT and NIBBLING pick base clips in baseAnimation.
     */
    private static final EntityDataAccessor<Integer> COAT = SynchedEntityData.defineId(HornRabbit.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> ALERT = SynchedEntityData.defineId(HornRabbit.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> NIBBLING = SynchedEntityData.defineId(HornRabbit.class, EntityDataSerializers.BOOLEAN);

    /**
     * Each string names a clip in the model's animation file. thenLoop clips repeat while the base
     * controller keeps returning them, thenPlay clips run once when triggered, and DIE holds its
     * last frame.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation ALERT_ANIM = RawAnimation.begin().thenLoop("misc.alert");
    private static final RawAnimation NIBBLE = RawAnimation.begin().thenLoop("misc.nibble");
    private static final RawAnimation HOP = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation BOUND = RawAnimation.begin().thenLoop("move.run");
    private static final RawAnimation GORE = RawAnimation.begin().thenPlay("attack.gore");
    private static final RawAnimation HURT = RawAnimation.begin().thenPlay("misc.hurt");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");
    /**
     * Plays the wind-up once, then loops the rush clip until another action clip replaces it.
     */
    private static final RawAnimation CHARGE = RawAnimation.begin().thenPlay("attack.charge").thenLoop("move.charge");
    private static final RawAnimation CHARGE_HIT = RawAnimation.begin().thenPlay("attack.charge_hit");
    private static final RawAnimation STUCK = RawAnimation.begin().thenPlay("misc.stuck");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** The entity currently scaring it. */
    private @Nullable LivingEntity threat;
    /** Ticks spent close to the threat; the gore can start at 20. */
    private int cornered;
    /** Goring: counts up from 0, the hit lands at 8, it ends itself at 14. */
    private int goreAge = -1;
    /**
     * Ticks left before a gore may start. It counts down in customServerAiStep, is set to 50 after
     * each gore, and scare raises it to at least 40.
     */
    private int goreCooldown;
    /**
     * Ticks left of the thump-and-freeze. While it is above zero it ends Nibble, and if the rabbit
     * is standing still it sets ALERT.
     */
    private int alertFor;

    /**
     * These are goreAge values, and tick() adds one before testing them, so a gore started at 0
     * lunges on its sixth server tick and strikes on its eighth.
     */
    private static final int GORE_STRIKE = 8;
    private static final int GORE_TICKS = 14;
    /** Wind-up before the rush; it keeps facing the target but does not move. */
    static final int CHARGE_WINDUP = 10;
    /** The rush itself. */
    static final int CHARGE_DASH = 16;
    /** Rest after the charge sticks in a wall or runs out. */
    static final int STUCK_TICKS = 20;
    static final int CHARGE_CONTACT = 20;
    /** Cooldown after a charge ends. */
    static final int CHARGE_REST = 160;
    /** Dash step per tick during the rush. */
    static final double CHARGE_SPEED = 0.6;

    /**
     * -1 when idle and 0 at startCharge, then raised once per tick by tickCharge, including during
     * the stuck rest. The Charge goal holds for as long as it is not negative.
     */
    private int chargeAge = -1;
    /**
     * Set to CHARGE_REST by endCharge and counted down each server AI tick; Charge cannot start
     * until it reaches 0.
     */
    private int chargeCooldown;
    /** Set when hurt; while it lasts the rabbit may charge. */
    private int fury;
    /**
     * Ticks left of the stuck rest. While it is above zero, tickCharge only counts down.
     */
    private int stuckFor;
    @Nullable
    private LivingEntity chargeTarget;
    /**
     * Heading of the rush. It is re-aimed on each wind-up tick, frozen from CHARGE_WINDUP onward,
     * and reused by stick and by the hit shove.
     */
    private Vec3 chargeDir = Vec3.ZERO;

    /** Ticks left of the bolt dash away from the target. */
    private int boltShow;

    /** Server-side hop for NoAI mobs, stepped through MoverType.SELF. */
    private @Nullable Vec3 hopVel;
    /**
     * Upper limit on hop ticks. A hop also ends early once it lands while falling.
     */
    private int hopLeft;

    /** The moves this rabbit can perform on request. */
    public static final java.util.List<JuraMoves.Move> MOVES = java.util.List.of(
            new JuraMoves.Move("gore", GORE_STRIKE, "M"),
            new JuraMoves.Move("bolt", 2, "Mv"),
            new JuraMoves.Move("horn_charge", CHARGE_CONTACT, "Mv/M"));

    // Reference speeds in blocks per second for the hop and bound clips; above BOUND_ABOVE
    // the bound clip plays.
    private static final double HOP_BPS = 1.0;
    private static final double BOUND_BPS = 3.47;
    private static final double BOUND_ABOVE = 2.0;

    public HornRabbit(EntityType<? extends HornRabbit> type, Level level) {
        super(type, level);
    }

    /**
     * Six health points is three hearts.
     */
    public static AttributeSupplier.Builder attributes() {
        return Animal.createAnimalAttributes()
                .add(Attributes.MAX_HEALTH, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.ATTACK_KNOCKBACK, 0.6);
    }

    /**
     * Every accessor defined at the top must get a default here; defaults are coat 0, not alert,
     * not nibbling.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(COAT, 0);
        builder.define(ALERT, false);
        builder.define(NIBBLING, false);
    }

    /**
     * Only the coat is saved. Threat, counters and cooldowns are not, so a reloaded rabbit starts
     * calm.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Coat", coat());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // A missing key reads as 0, and setCoat clamps the value, so a stored 7 loads as coat 1.
        super.readAdditionalSaveData(input);
        setCoat(input.getIntOr("Coat", 0));
    }

    /**
     * Clamping on read as well keeps look() inside COAT_NAMES whatever value was synced.
     */
    public int coat() {
        return Mth.clamp(entityData.get(COAT), 0, COATS - 1);
    }

    public void setCoat(int index) {
        entityData.set(COAT, Mth.clamp(index, 0, COATS - 1));
    }

    public boolean alert() {
        return entityData.get(ALERT);
    }

    public boolean nibbling() {
        return entityData.get(NIBBLING);
    }

    /**
     * For example, a baby with coat 1 gives "kit_silver" and an adult with coat 0 gives "agouti".
     */
    public String look() {
        return (isBaby() ? "kit_" : "") + COAT_NAMES[coat()];
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason,
                                        @Nullable SpawnGroupData data) {
        // Mostly agouti, one in five spawns silver.
        setCoat(random.nextInt(5) == 0 ? 1 : 0);
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /** What it flees: survival players who aren't sneaking, direwolves and blade tigers. */
    boolean fears(LivingEntity e) {
        if (e instanceof Player p) return !p.isSpectator() && !p.isCreative() && !p.isDiscrete();
        return e instanceof Direwolf || e instanceof BladeTiger;
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win. Gore and Charge share priority 1 and the MOVE flag, so at most one
        // runs, and each canUse also refuses while the other's counter is running. AvoidEntityGoal
        // flees anything fears() accepts within 8 blocks. Nibble sits below tempting and
        // following, so both of those take over from grazing.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new Gore(this));
        goalSelector.addGoal(1, new Charge(this));
        goalSelector.addGoal(2, new PanicGoal(this, 2.2));
        goalSelector.addGoal(3, new AvoidEntityGoal<>(this, LivingEntity.class, 8.0F, 1.6, 2.0, this::fears));
        goalSelector.addGoal(4, new BreedGoal(this, 0.8));
        // The false argument keeps sudden player movement from breaking the temptation.
        goalSelector.addGoal(5, new TemptGoal(this, 1.0, stack -> stack.is(BeastsA.HORN_RABBIT_FOOD), false));
        goalSelector.addGoal(6, new FollowParentGoal(this, 1.1));
        goalSelector.addGoal(7, new Nibble(this));
        goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 0.6));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    /** Newborn render scale, applied through Growth. */
    @Override
    public float babyScale() {
        return 0.5f;
    }

    /**
     * Every age change goes to Growth with the 0.5 newborn scale, so render size follows aging.
     */
    @Override
    public void setAge(int age) {
        super.setAge(age);
        Growth.update(this, babyScale());
    }

    @Override
    public float getAgeScale() {
        return 1.0f; // no vanilla baby shrink; Growth owns the client render size
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(BeastsA.HORN_RABBIT_FOOD);
    }

    /**
     * A HornRabbit partner passes on its coat half the time; otherwise the kit gets this parent's
     * coat. If create returns null, null is returned.
     */
    @Override
    public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        HornRabbit kit = (HornRabbit) BeastsA.HORN_RABBIT.create(level, EntitySpawnReason.BREEDING);
        if (kit != null) {
            kit.setCoat(partner instanceof HornRabbit other && random.nextBoolean() ? other.coat() : coat());
        }
        return kit;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Read before super, because super can use up the held stack, and a later isFood would
        // then see the emptied stack. The feed effect is sent only when super consumed the action,
        // with param 1 for babies.
        boolean food = isFood(player.getItemInHand(hand));
        InteractionResult result = super.mobInteract(player, hand);
        if (food && result.consumesAction() && level() instanceof ServerLevel server) {
            Vfx.at(server, Vfx.Kind.BEAST_FEED, position()).entity(this).param(isBaby() ? 1 : 0).size(0.4).life(20).send();
        }
        return result;
    }

    @Override
    public void setInLove(@Nullable Player player) {
        super.setInLove(player);
        // Love effect sent through Vfx instead of the vanilla entity event.
        if (level() instanceof ServerLevel server) {
            Vfx.at(server, Vfx.Kind.BEAST_LOVE, position()).entity(this).size(0.45).life(40).send();
        }
    }

    /** Swallow the vanilla event-18 hearts; setInLove above emits the love effect instead. */
    @Override
    public void handleEntityEvent(byte id) {
        if (id == 18) return;
        super.handleEntityEvent(id);
    }

    /** No vanilla item particles when eating. */
    @Override
    public void spawnItemParticles(ItemStack stack, int count) {
    }

    /** Clears the vanilla forced-age timer on the server. */
    @Override
    public void aiStep() {
        if (!level().isClientSide() && this.forcedAgeTimer > 0) this.forcedAgeTimer = 0;
        super.aiStep();
    }

    /** Marks a threat without escalating: resets the cornered count and delays the gore. */
    public void scare(LivingEntity from) {
        threat = from;
        cornered = 0;
        goreCooldown = Math.max(goreCooldown, 40);
    }

    // Hurt by a living attacker: up close it may be cornered at once, otherwise it usually
    // builds fury for a charge.
    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        // super runs first so isAlive reflects this hit. A killing blow returns before any clip or
        // threat change.
        super.actuallyHurt(level, source, amount);
        if (!isAlive()) return;
        // No hurt clip during the charge.
        if (chargeAge < 0)
            triggerAnim("action", "hurt");
        // Babies never get cornered or fury. Within 3 blocks (distance squared under 9), half the
        // hits set cornered to 40, above the gore threshold of 20. The rest fall to the 2-in-3
        // fury roll, so close hits give gore 1/2, fury 1/3 and neither 1/6. Hits from farther away
        // give fury 2/3 of the time, and 120 ticks of fury leaves Charge six seconds.
        if (source.getEntity() instanceof LivingEntity e && !isBaby()) {
            if (distanceToSqr(e) < 9.0 && random.nextBoolean()) {
                threat = e;
                cornered = 40;
            } else if (random.nextInt(3) != 0) {
                threat = e;
                fury = 120;
            }
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Cooldowns and fury count down here once per server AI tick, before the threat scan.
        if (goreCooldown > 0) goreCooldown--;
        if (chargeCooldown > 0) chargeCooldown--;
        if (fury > 0) fury--;

        // Find the nearest feared entity within range.
        LivingEntity near = null;
        // Starting best at 100 limits the pick to within 10 blocks (distance squared), closer than
        // the box corners reach.
        double best = 100.0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(10.0, 4.0, 10.0),
                e -> e != this && e.isAlive() && fears(e))) {
            double d = distanceToSqr(e);
            if (d < best) {
                best = d;
                near = e;
            }
        }

        if (near != null) {
            // A different entity taking over caps the count at 10, so it still needs ten close
            // ticks before the gore threshold.
            if (threat != near) cornered = Math.min(cornered, 10); // new threat, not yet
            // Worked example: from 0, twenty ticks within 2.5 blocks reach 20, and one tick
            // farther out drops 19 to 17.
            threat = near;
            // Inside 2.5 blocks the count builds, farther away it drains.
            cornered = best < 6.25 ? cornered + 1 : Math.max(0, cornered - 2);
            // At a distance, a standing rabbit thumps and freezes.
            if (best > 36.0 && best < 100.0 && alertFor <= 0 && getNavigation().isDone()) {
                // This only happens between 6 and 10 blocks, with no path running and no alert
                // already going. The decrement below runs on this same tick, so the alert lasts 29
                // more.
                alertFor = 30;
                playSound(BeastsA.RABBIT_THUMP, 0.6f, 1.0f);
            }
        } else if (cornered > 0 && goreAge < 0) {
            // Nothing feared is near, which includes a non-feared attacker set by actuallyHurt, so
            // the count drains by one per tick. It is left alone mid-gore, and the gore's end
            // zeroes it anyway.
            cornered--;
        }

        if (alertFor > 0) alertFor--;
        // ALERT is true only while the rabbit stands and no attack runs, so the freeze clip never
        // competes with movement or action clips.
        entityData.set(ALERT, alertFor > 0 && getNavigation().isDone() && goreAge < 0 && chargeAge < 0);
    }

    @Override
    public void tick() {
        super.tick();
        // Attack motion runs on the server only; clients follow it through movement sync and
        // triggered clips.
        if (!(level() instanceof ServerLevel level)) return;
        tickHop();
        tickCharge(level);

        // Bolt: dash away from the target or threat.
        if (boltShow > 0) {
            boltShow--;
            LivingEntity from = getTarget() != null ? getTarget() : threat;
            // With neither target nor threat it dashes along its current facing, 0.45 per tick for
            // the 24 ticks set by perform.
            JuraMoves.dashStep(this, from != null ? JuraMoves.toward(this, from).scale(-1) : Vec3.directionFromRotation(0, getYRot()), 0.45);
        }

        // goreAge -1 means no gore, so everything below is skipped.
        if (goreAge < 0) return;
        goreAge++;
        LivingEntity t = threat;

        // The aim uses the threat's mid-height, but only the horizontal part survives flattening.
        // The jump is 0.75 forward and 0.32 up, or along its facing if the threat is gone.
        if (goreAge == 6) { // the lunge
            Vec3 to = t != null ? t.position().add(0, t.getBbHeight() * 0.5, 0).subtract(position())
                    : Vec3.directionFromRotation(0, getYRot());
            Vec3 flat = new Vec3(to.x, 0, to.z).normalize();
            launch(flat.scale(0.75).add(0, 0.32, 0));
            playSound(BeastsA.RABBIT_GORE, 0.9f, getVoicePitch());
        }
        // The hit lands only if the threat is still within 2 blocks at tick 8, a tighter range
        // than the 3 blocks Gore needs to start; a miss still runs all 14 ticks. The lambda pushes
        // the struck entity 0.45 outward and 0.15 up, flags its velocity for sync, and places the
        // strike effect at 55% of its height.
        if (goreAge == GORE_STRIKE && t != null && t.isAlive() && distanceToSqr(t) < 4.0) {
            Guard.hit(this, t, 1.0f, e -> {
                Vec3 dir = e.position().subtract(position());
                Vec3 shove = new Vec3(dir.x, 0, dir.z).normalize().scale(0.45);
                e.push(shove.x, 0.15, shove.z);
                e.syncVelocity = true;
                Vfx.at(level, Vfx.Kind.WILD_STRIKE, e.position().add(0, e.getBbHeight() * 0.55, 0))
                        .dir(dir).param(1).size(0.7).life(10).send();
            });
        }
        // Zeroing cornered means the rabbit must be pressed for twenty close ticks again, on top
        // of the 50-tick cooldown.
        if (goreAge >= GORE_TICKS) {
            goreAge = -1;
            cornered = 0;
            goreCooldown = 50;
        }
    }

    /** Close-range gore when cornered. */
    static final class Gore extends Goal {
        private final HornRabbit rabbit;

        Gore(HornRabbit rabbit) {
            this.rabbit = rabbit;
            // These flags keep strolling, looking and jumping goals from running during the gore.
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // The threat must be within 3 blocks and the rabbit on the ground, so the lunge starts
            // from a standstill footing.
            return !rabbit.isBaby()
                    && rabbit.goreCooldown <= 0
                    && rabbit.chargeAge < 0
                    && rabbit.cornered >= 20
                    && rabbit.threat != null
                    && rabbit.threat.isAlive()
                    && rabbit.distanceToSqr(rabbit.threat) < 9.0
                    && rabbit.onGround();
        }

        @Override
        public void start() {
            // Navigation stops first so path following does not fight the lunge.
            rabbit.getNavigation().stop();
            rabbit.goreAge = 0;
            rabbit.triggerAnim("action", "gore");
        }

        @Override
        public boolean canContinueToUse() {
            // The goal holds while tick() runs the gore, and releases its flags once tick() sets
            // goreAge back to -1 at GORE_TICKS.
            return rabbit.goreAge >= 0;
        }

        @Override
        public void tick() {
            // The goal only steers the head; tick() decides the lunge direction itself.
            if (rabbit.threat != null) rabbit.getLookControl().setLookAt(rabbit.threat, 60f, 60f);
        }
    }

    /** Starts the horn charge: a wind-up that keeps facing the target, then a straight rush. */
    void startCharge(@Nullable LivingEntity t) {
        chargeAge = 0;
        stuckFor = 0;
        chargeTarget = t;
        // With no target it charges along its current facing.
        chargeDir = t != null ? JuraMoves.toward(this, t) : Vec3.directionFromRotation(0, getYRot());
        face(chargeDir);
        getNavigation().stop();
        triggerAnim("action", "charge");
        Tells.begin(this, "attack.charge", CHARGE_WINDUP);
        playSound(JuraMoves.STAMP, 0.35f, 1.9f);
    }

    private void tickCharge(ServerLevel level) {
        if (chargeAge < 0) return;
        chargeAge++;

        // chargeAge keeps rising during the rest. After STUCK_TICKS rest ticks, endCharge runs and
        // the Charge goal ends.
        if (stuckFor > 0) { // stuck: stand still until the rest ends
            if (--stuckFor == 0) endCharge();
            return;
        }

        LivingEntity t = chargeTarget;
        // chargeAge is raised before this test, so the first tick sees 1. Ticks 1 to 9 are
        // wind-up, the rush starts and moves on tick 10, ticks 10 to 25 are the 16 dash ticks, and
        // at 26 it sticks.
        if (chargeAge < CHARGE_WINDUP) {
            // Wind-up: keep facing the target.
            if (t != null && t.isAlive()) chargeDir = JuraMoves.toward(this, t);
            face(chargeDir);
            return;
        }
        if (chargeAge == CHARGE_WINDUP) {
            playSound(JuraMoves.CHARGE, 0.7f, 1.8f);
            JuraMoves.fx(level, 0, position()).entity(this).size(getBbWidth()).life(CHARGE_DASH).send();
        }
        // No turning once it commits.
        if (chargeAge >= CHARGE_WINDUP + CHARGE_DASH) {
            stick(level, false); // ran out without hitting anything
            return;
        }
        // The charge target is preferred if it is among the entities found; otherwise the first
        // one found is hit.
        java.util.List<LivingEntity> ahead = JuraMoves.inFront(this, 0.35, 0.5, HornRabbit.class);
        LivingEntity hit = t != null && ahead.contains(t) ? t : (ahead.isEmpty() ? null : ahead.get(0));
        if (hit != null) {
            // Copied to a local for the lambda. The shove is 0.6 along the heading plus 0.2 up,
            // and the hit multiplier of 1.6 is stronger than the gore's 1.0.
            Vec3 dir = chargeDir;
            Guard.hit(this, hit, 1.6f, e -> {
                e.push(dir.x * 0.6, 0.2, dir.z * 0.6);
                e.syncVelocity = true;
                Vfx.at(level, Vfx.Kind.WILD_STRIKE, e.position().add(0, Math.min(0.6, e.getBbHeight() * 0.4), 0))
                        .dir(dir).param(1).size(0.8).life(10).send();
            });
            triggerAnim("action", "charge_hit");
            playSound(BeastsA.RABBIT_GORE, 1.0f, getVoicePitch() * 0.9f);
            launch(dir.scale(-0.25).add(0, 0.25, 0)); // it rebounds off what it hit
            // A hit skips the stuck rest, so the 160-tick cooldown starts at once.
            endCharge();
            return;
        }
        // When dashStep returns false, the rush ends as a wall stick instead of moving on.
        if (!JuraMoves.dashStep(this, chargeDir, CHARGE_SPEED)) stick(level, true);
    }

    /** Ends the rush stuck: horn in a wall, or in the ground when the rush ran out. */
    private void stick(ServerLevel level, boolean wall) {
        // The effect sits just past half the body width: 0.3 further and 0.25 up for a wall, 0.25
        // further and 0.2 down for the ground. For a 0.6-wide body the wall reach is 0.6. Ground
        // effects tilt down by 0.8.
        Vec3 d = chargeDir;
        double reach = getBbWidth() * 0.5 + (wall ? 0.3 : 0.25);
        Vec3 at = position().add(d.scale(reach)).add(0, wall ? 0.25 : -0.2, 0);
        JuraMoves.fx(level, 4, at).dir(wall ? d : d.add(0, -0.8, 0)).life(STUCK_TICKS).send();
        playSound(JuraMoves.THUNK, 0.9f, 1.35f);
        triggerAnim("action", "stuck");
        getNavigation().stop();
        // chargeAge stays non-negative, so the Charge goal keeps its flags through the rest.
        stuckFor = STUCK_TICKS;
    }

    private void endCharge() {
        // Fury and cornered are cleared too, so the rabbit neither gores nor charges again
        // straight after; CHARGE_REST is eight seconds.
        chargeAge = -1;
        stuckFor = 0;
        chargeTarget = null;
        chargeCooldown = CHARGE_REST;
        fury = 0;
        cornered = 0;
    }

    /** Straight, unblocked ground to the target: small height difference, no solid block in
     *  the way and no gap two blocks deep. */
    boolean clearLine(LivingEntity t) {
        // A target more than 1.2 blocks above or below fails at once.
        if (Math.abs(t.getY() - getY()) > 1.2) return false;
        Vec3 d = t.position().subtract(position()).multiply(1, 0, 1);
        double len = d.length();
        Vec3 f = d.normalize();
        Level level = level();
        // Samples every half block along the flat line, stopping half a block short; 6 blocks
        // gives ten samples, from 0.5 to 5.0. Each sample needs an empty block at foot level plus
        // 0.2, and fails only if both blocks below are empty, so a one-block dip passes.
        for (double s = 0.5; s < len - 0.5; s += 0.5) {
            BlockPos p = BlockPos.containing(getX() + f.x * s, getY() + 0.2, getZ() + f.z * s);
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return false;
            BlockPos under = p.below();
            if (level.getBlockState(under).getCollisionShape(level, under).isEmpty()
                    && level.getBlockState(under.below()).getCollisionShape(level, under.below()).isEmpty())
                return false;
        }
        return true;
    }

    private void face(Vec3 d) {
        // atan2(-x, z) gives 0 for +Z and 90 for -X, Minecraft's yaw convention. Body and head are
        // set too, so the facing shows at once.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    /** NoAI mobs get a server-stepped hop; others take the velocity directly. */
    private void launch(Vec3 v) {
        // A plain mob takes the velocity directly and is flagged for sync.
        if (isNoAi()) { hopVel = v; hopLeft = 20; }
        else { setDeltaMovement(v); syncVelocity = true; }
    }

    private void tickHop() {
        if (hopVel == null) return;
        move(MoverType.SELF, hopVel);
        // Each tick keeps 91% of the horizontal speed and loses 0.08 vertically, so the lunge's
        // 0.75/0.32 becomes 0.6825/0.24.
        hopVel = new Vec3(hopVel.x * 0.91, hopVel.y - 0.08, hopVel.z * 0.91);
        // The hop ends after hopLeft ticks, or on landing while falling.
        if (--hopLeft <= 0 || (onGround() && hopVel.y < 0)) hopVel = null;
    }

    /** Horn charge while fury lasts, at a threat 4 to 8 blocks away with a clear line. */
    static final class Charge extends Goal {
        private final HornRabbit rabbit;

        Charge(HornRabbit rabbit) {
            this.rabbit = rabbit;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = rabbit.threat;
            if (rabbit.isBaby() || rabbit.fury <= 0 || rabbit.chargeCooldown > 0
                    || rabbit.chargeAge >= 0 || rabbit.goreAge >= 0
                    || t == null || !t.isAlive() || !rabbit.onGround()) return false;
            double d2 = rabbit.distanceToSqr(t);
            // 16 and 64 are 4 and 8 blocks squared. The threat must be both visible and reachable
            // over clearLine ground.
            return d2 >= 4.0 * 4.0 && d2 <= 8.0 * 8.0 && rabbit.hasLineOfSight(t)
                    && rabbit.clearLine(t);
        }

        @Override
        public void start() {
            rabbit.startCharge(rabbit.threat);
        }

        @Override
        public boolean canContinueToUse() {
            // The goal holds through wind-up, rush and stuck rest, until endCharge sets chargeAge
            // to -1.
            return rabbit.chargeAge >= 0;
        }
    }

    /** Grazing on grass blocks while no threat is within 10 blocks. */
    static final class Nibble extends Goal {
        private final HornRabbit rabbit;
        private int left;

        Nibble(HornRabbit rabbit) {
            this.rabbit = rabbit;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // The threat field is not cleared when nothing is near, so this measures distance to
            // the last threat; 100 is 10 blocks squared.
            if (!rabbit.onGround() || (rabbit.threat != null && rabbit.distanceToSqr(rabbit.threat) < 100.0))
                return false;
            // About one chance in reducedTickDelay(160) per check, so grazing starts only now and
            // then.
            if (rabbit.random.nextInt(reducedTickDelay(160)) != 0) return false;
            return rabbit.level().getBlockState(rabbit.blockPosition().below()).is(Blocks.GRASS_BLOCK);
        }

        @Override
        public void start() {
            // The grazing time is 40 to 99 ticks before adjustedTickDelay.
            left = adjustedTickDelay(40 + rabbit.random.nextInt(60));
            rabbit.getNavigation().stop();
            rabbit.entityData.set(NIBBLING, true);
        }

        @Override
        public boolean canContinueToUse() {
            // A thump sets alertFor and ends grazing early.
            return left > 0 && rabbit.alertFor <= 0;
        }

        @Override
        public void tick() {
            left--;
        }

        @Override
        public void stop() {
            // NIBBLING is cleared however the goal ends.
            rabbit.entityData.set(NIBBLING, false);
        }
    }

    // --- server-invocable moves ---

    /** Forces the cornered state so the gore can start right away. */
    public void cornerNow(LivingEntity by) {
        // 40 is above the gore threshold of 20, but Gore still needs the threat within 3 blocks,
        // ground contact, an adult and no charge.
        threat = by;
        cornered = 40;
        goreCooldown = 0;
    }

    public void perform(String name) {
        // The current target is preferred over the threat, and it faces whichever it finds before
        // any move.
        LivingEntity t = getTarget() != null ? getTarget() : threat;
        if (t != null) face(JuraMoves.toward(this, t));
        switch (name) {
            // The gore timeline starts directly, without the Gore goal's checks; tick() drives it
            // whenever goreAge is non-negative.
            case "gore" -> {
                threat = t;
                goreAge = 0;
                triggerAnim("action", "gore");
            }
            case "bolt" -> {
                playSound(BeastsA.RABBIT_THUMP, 0.6f, 1.0f);
                boltShow = 24;
            }
            case "horn_charge" -> startCharge(t);
            // Unknown names do nothing, though the turn above has already been applied.
            default -> { }
        }
    }

    /** Makes it alert for three seconds. */
    public void alertNow() {
        // 60 ticks is three seconds.
        alertFor = 60;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return BeastsA.RABBIT_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return BeastsA.RABBIT_HURT;
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        return BeastsA.RABBIT_DEATH;
    }

    @Override
    public int getAmbientSoundInterval() {
        // 300 ticks is fifteen seconds between ambient sounds.
        return 300;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        Footsteps.play(this, STEPS, state);
    }

    /** Babies drop no loot. */
    @Override
    protected boolean shouldDropLoot(ServerLevel level) {
        // Adults still depend on the base loot rules.
        return !isBaby() && super.shouldDropLoot(level);
    }

    /** Fades out with a soul effect after 22 ticks. */
    @Override
    protected void tickDeath() {
        // super is not called, so only this method removes the body, 22 ticks after death.
        ++this.deathTime;
        if (level() instanceof ServerLevel level && !this.isRemoved()) {
            if (this.deathTime >= 22) {
                Vfx.at(level, Vfx.Kind.SOUL_FADE, position().add(0, 0.2, 0))
                        .size(0.4f).color(0xD8CCB4).life(16).send();
                this.remove(Entity.RemovalReason.KILLED);
            }
        }
    }

    /**
     * The run figure 3.47 matches BOUND_BPS.
     */
    public static final Footsteps.Gait STEPS = Footsteps.Gait.walk(Footsteps.Family.LIGHT_PAW, 1.0, 0.5, 1)
            .run(3.47, 0.36, 1, 2.0);

    @Override
    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The base controller blends for 3 ticks and picks a looping clip every frame. The action
        // controller returns STOP, so it plays only the clips named in triggerAnim calls, with no
        // blend.
        controllers.add(new AnimationController<>("base", 3, this::baseAnimation));
        controllers.add(new AnimationController<>("action", 0, state -> PlayState.STOP)
                .triggerableAnim("gore", GORE)
                .triggerableAnim("charge", CHARGE)
                .triggerableAnim("charge_hit", CHARGE_HIT)
                .triggerableAnim("stuck", STUCK)
                .triggerableAnim("hurt", HURT));
    }

    private PlayState baseAnimation(AnimationTest<HornRabbit> state) {
        state.setControllerSpeed(1.0f);
        // DIE is checked first so a dying body never hops.
        if (isDeadOrDying()) return state.setAndContinue(DIE);
        // Horizontal speed in blocks per second, scaled by size.
        double dx = getX() - xo, dz = getZ() - zo;
        // xo and zo are last tick's position, so distance times 20 is blocks per second, divided
        // by scale: 0.15 blocks a tick at scale 1 is 3.0.
        double bps = Math.sqrt(dx * dx + dz * dz) * 20.0 / getScale();

        // Turning in place counts as movement.
        bps = Math.max(bps, Turning.turnBps(this));

        // For example, 3.0 plays BOUND at 3.0/3.47, about 0.86 speed; 1.0 plays HOP at 1.0; 0.3
        // plays HOP clamped up to 0.6. Anything at or below 0.2 counts as standing.
        if (bps > 0.2) {
            boolean fast = bps > BOUND_ABOVE;
            state.setControllerSpeed((float) (fast
                    ? Mth.clamp(bps / BOUND_BPS, 0.6, 2.2)
                    : Mth.clamp(bps / HOP_BPS, 0.6, 2.2)));
            return state.setAndContinue(fast ? BOUND : HOP);
        }
        // Alert takes priority over grazing, which takes priority over idle.
        if (alert()) return state.setAndContinue(ALERT_ANIM);
        return state.setAndContinue(nibbling() ? NIBBLE : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
