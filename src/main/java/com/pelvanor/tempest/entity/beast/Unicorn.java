/*
 * Defines a tameable, rideable beast with three melee moves, a charge, grazing and jump clips that
 * also move the rider. Combat runs through two AI goals. The strike goal asks the anonymous
 * Striker which move to use, starts its cooldown and sound, and delivers the hit on contact. The
 * Charge goal holds a three-phase state machine that tick() advances on the server each tick.
 * Delayed hits and effects go through the shared `show` scheduler, which tick() also advances. The
 * synced grazing flag and the jump phase choose the client-side animations, and the jump tracks
 * also move the rider's seat and body pitch.
 */
package com.pelvanor.tempest.entity.beast;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.entity.TempestMount;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Members such as isTame, jumpPhase, jumpClipSeconds and track are inherited. GeoEntity makes
 * GeckoLib call registerControllers and getAnimatableInstanceCache.
 */
public class Unicorn extends TempestMount implements GeoEntity {

    public static final int EP = 8_500;
    /**
     * The server sets this through the Graze goal and the charge and mount paths. The base
     * animation controller reads it to swap the idle loop for the graze loop.
     */
    private static final EntityDataAccessor<Boolean> GRAZING =
            SynchedEntityData.defineId(Unicorn.class, EntityDataSerializers.BOOLEAN);

    /**
     * Looping clips for the base controller. DIE plays once and holds its last frame, so the body
     * stays posed while dying.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation GRAZE = RawAnimation.begin().thenLoop("misc.graze");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    /**
     * Only contact(), reach() and length() of each Strike are read here. Contact sets how long a
     * scheduled hit waits, reach limits pick(), and length sets how long the kick holds its
     * facing.
     */
    static final BeastKit.Strike HORN = new BeastKit.Strike("horn", 10, 20, 1.6, 16);
    static final BeastKit.Strike STAMP = new BeastKit.Strike("stamp", 16, 24, 1.6, 16);
    static final BeastKit.Strike KICK  = new BeastKit.Strike("kick",   7, 16, 1.8, 10);
    /** Charge timings in ticks, run speed in blocks per tick. */
    static final int CHARGE_WINDUP = 10;
    /**
     * Hard cap on run ticks. At CHARGE_SPEED 0.5 this caps a run at 13 blocks.
     */
    static final int CHARGE_RUN = 26;
    /**
     * Ticks between detecting a charge victim and the gore hit that `show` schedules.
     */
    static final int GORE_CONTACT = 2;
    /**
     * Ticks spent in phase 2 before chargePhase drops back to -1 and the Charge goal lets go.
     */
    static final int CHARGE_RECOVER = 12;
    static final double CHARGE_SPEED = .5;
    /**
     * Names match the cases in perform(). The strike entries reuse each Strike's contact tick, so
     * changing a Strike keeps this list in step. The charge entry starts from CHARGE_WINDUP.
     */
    public static final List<JuraMoves.Move> MOVES = List.of(
            new JuraMoves.Move("horn", HORN.contact(), "M"),
            new JuraMoves.Move("charge", CHARGE_WINDUP + (int) Math.ceil(12.2), "Mv/M"),
            new JuraMoves.Move("stamp", STAMP.contact(), "M"),
            new JuraMoves.Move("kick", KICK.contact(), "M"));

    /** Rider seat offset in model units (1/16 block). */
    private static final double SEAT_Y = 26;
    /**
     * seat() divides by 16 and negates z. So SEAT_Y 26 is 1.625 blocks up, and SEAT_Z -1 becomes
     * +0.0625 block along z.
     */
    private static final double SEAT_Z = -1;
    /** Rider root bob in model units, keyed by clip seconds. */
    private static final double[][] JUMP_ROOT_Y = {{0, 0, .00}, {.08, -1.8, 1.00}, {.22, 0, 0}, {.40, 0, 0}};
    /**
     * The first column is clip seconds and the second is the offset in model units. The third
     * column is read only by track.
     */
    private static final double[][] LAND_ROOT_Y = {{0, 0, .00}, {.08, -0.6, 0.00}, {.20, -2.2, 1.00}, {.55, 0, 0}};
    /** Pitch (°) keyed by clip seconds: nose-down takeoff, back arc airborne. */
    public static final double[][] JUMP_PITCH = {{0, 0, .00}, {.08, -2, 0}, {.16, -6, 0}, {.30, 1, 0}, {.40, 2, 0}};
    /**
     * The fall track ends at 7 degrees and LAND_PITCH starts at 7, so touchdown continues from the
     * pitch the fall reached.
     */
    public static final double[][] FALL_PITCH = {{0, 2, 0}, {.30, 7, 0}};
    /** Landing absorb: nose punches down on touchdown, then recovers. */
    public static final double[][] LAND_PITCH = {{0, 7, 0}, {.12, 1.5, 2}, {.22, -1, 0}, {.40, .3, 0}, {.55, 0, 0}};

    /**
     * Returned to GeckoLib from getAnimatableInstanceCache and holds this entity's animation
     * state.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Cooldowns in ticks, counted down only on the server in tick(). A value of zero or less means
     * ready. startCharge sets chargeCd, and Striker.begin sets stampCd and kickCd. The perform()
     * paths set no cooldowns.
     */
    private int chargeCd, stampCd, kickCd;
    /** Charge state machine: `chargePhase == -1` means idle; otherwise 0=windup, 1=run, 2=recover. */
    private int chargePhase = -1, chargeT, chargeRun;
    /**
     * Heading for facing and for every dash step. During the windup it follows the target, then
     * freezes for the last ticks.
     */
    private Vec3 chargeDir = Vec3.ZERO;
    /** Set by `Charge.canUse`, consumed by `Charge.start`. */
    private boolean wantCharge;
    /** Keep the kick pointed at the victim: yaw is locked through the swing. */
    private int kickLock;
    /**
     * Captured by lockFacing. tick() reapplies it while kickLock > 0, and kick() aims its hitbox
     * along it.
     */
    private float kickYaw;

    public Unicorn(EntityType<? extends Unicorn> type, Level level) {
        super(type, level);
    }

    /**
     * Built on the vanilla animal attributes. STEP_HEIGHT 1 lets it walk up full blocks without
     * jumping.
     */
    public static AttributeSupplier.Builder attributes() {
        return Animal.createAnimalAttributes()
                .add(Attributes.MAX_HEALTH, 58)
                .add(Attributes.ATTACK_DAMAGE, 9)
                .add(Attributes.MOVEMENT_SPEED, .280)
                .add(Attributes.JUMP_STRENGTH, .9)
                .add(Attributes.FOLLOW_RANGE, 20)
                .add(Attributes.STEP_HEIGHT, 1);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Registers the slot with a false default, so grazing() can be read before any goal has
        // set it.
        builder.define(GRAZING, false);
    }

    public boolean grazing() {
        return entityData.get(GRAZING);
    }

    public void setGrazing(boolean on) {
        entityData.set(GRAZING, on);
    }

    /**
     * Returns one of two variant keys, chosen only by tame state.
     */
    public String look() {
        return isTame() ? "bridled" : "wild";
    }

    @Override
    protected void registerGoals() {
        // When goals compete, the lower number wins. Charge at 2 outranks the strike goal at 3,
        // and pick() also returns null while a charge runs.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new SitWhenOrderedToGoal(this));
        goalSelector.addGoal(2, new Charge());
        goalSelector.addGoal(3, new BeastKit.StrikeGoal<>(this, 1.4, new BeastKit.Striker<>() {
            @Override
            public BeastKit.@Nullable Strike pick(Unicorn u, LivingEntity t, double gap) {
                if (u.charging()) return null;
                if (u.isTame() || u.isVehicle()) return HORN;
                if (u.kickCd <= 0 && gap <= KICK.reach() && u.behind(t, u.yBodyRot)) return KICK;
                // Front-only stamp, used opportunistically.
                if (u.stampCd <= 0 && gap <= STAMP.reach() && u.inFrontOf(t) && u.random.nextInt(3) == 0) return STAMP;
                return HORN;
            }

            @Override
            public void begin(Unicorn u, LivingEntity t, BeastKit.Strike s) {
                if (s == KICK) {
                    // nextInt(30) gives 0 to 29, so the kick cooldown is 50 to 79 ticks.
                    u.kickCd = 50 + u.random.nextInt(30);
                    // Freezes the yaw for the swing, so kick() strikes along the facing the kick
                    // started with.
                    u.lockFacing(KICK.length());
                    u.playSound(JuraBeasts.UNICORN_ANGRY, .9F, 1.15F);
                } else if (s == STAMP) {
                    // Stamp cooldown of 120 to 179 ticks.
                    u.stampCd = 120 + u.random.nextInt(60);
                    u.playSound(JuraBeasts.UNICORN_ANGRY, 1.2F, .9F);
                } else {
                    u.playSound(JuraBeasts.UNICORN_ANGRY, 1, 1);
                }
            }

            @Override
            public void land(Unicorn u, LivingEntity t, BeastKit.Strike s) {
                // Dispatches by identity against the Strike constants. Any other strike, HORN
                // included, gores the target.
                if (s == KICK) u.kick();
                else if (s == STAMP) u.stamp();
                else u.gore(t);
            }
        }));
        goalSelector.addGoal(4, new BreedGoal(this, 1));
        // Tempting uses the UNICORN_FOOD check that mobInteract uses for taming, not isFood, which
        // covers breeding and healing food.
        goalSelector.addGoal(5, new TemptGoal(this, 1.2, s -> s.is(JuraBeasts.UNICORN_FOOD), false));
        goalSelector.addGoal(6, new FollowParentGoal(this, 1.2));
        goalSelector.addGoal(7, new Graze());
        goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, .8));
        goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 8F));
        goalSelector.addGoal(10, new RandomLookAroundGoal(this));
        // setAlertOthers also turns nearby unicorns on whatever hurt this one.
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
    }

    /** Server: horn strike on the target, shoving it away. */
    void gore(LivingEntity target) {
        if (!(level() instanceof ServerLevel level)) return;
        // Multiplying by (1, 0, 1) drops the height difference, so the shove and effect stay level
        // whatever the target's height.
        Vec3 f = target.position().subtract(position()).multiply(1, 0, 1).normalize();
        // Half the width reaches the front edge of the body. One more block and 1.7 up puts the
        // effect at the horn tip.
        Vec3 tip = position().add(f.scale(getBbWidth() * .5 + 1)).add(0, 1.7, 0);
        Vfx.at(level, Vfx.Kind.UNICORN_HORN, tip).dir(f.add(0, .3, 0)).entity(this).param(0).life(12).send();
        Guard.hit(this, target, 1, t -> BeastKit.shove(t, .9, f));
    }

    boolean charging() {
        return chargePhase >= 0;
    }

    /** True when the target lies in the rear arc of the given yaw. */
    boolean behind(LivingEntity e, float yaw) {
        Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
        // The 1.0E-4 squared-length test rejects targets less than 0.01 block away horizontally,
        // where the direction is meaningless. A dot below -0.35 means more than about 110 degrees
        // off the facing, a rear arc about 139 degrees wide. A target straight behind gives -1.
        return to.lengthSqr() > 1.0E-4 && to.normalize()
                .dot(Vec3.directionFromRotation(0, yaw)) < -.35;
    }

    boolean inFrontOf(LivingEntity e) {
        Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
        // Uses body yaw. A dot above 0.5 is a cone of 60 degrees to either side of the facing.
        return to.lengthSqr() > 1.0E-4 && to.normalize()
                .dot(Vec3.directionFromRotation(0, yBodyRot)) > .5;
    }

    /** Keep facing frozen through the swing — a kick is delivered along the facing. */
    void lockFacing(int ticks) {
        kickYaw = yBodyRot;
        // tick() counts this down, so the facing stays locked for the given number of ticks.
        kickLock = ticks;
    }

    /** Server: front AoE stomp that shoves whatever it hits. */
    void stamp() {
        if (!(level() instanceof ServerLevel level)) return;
        // Aims along getYRot(), not the body yaw, so a stamp follows the current facing.
        Vec3 f = Vec3.directionFromRotation(0, getYRot());
        Vec3 at = position().add(f.scale(getBbWidth() * .5 + .8));
        JuraMoves.fx(level, 7, at).dir(f).size(1.4).life(16).send();
        playSound(JuraMoves.STAMP, 1.6F, 1.2F);
        // Creative and spectator players are filtered out before each hit.
        for (LivingEntity e : JuraMoves.inFront(this, 1.8, .3, Unicorn.class))
            if (EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(e))
                Guard.hit(this, e, 1.2F, t -> BeastKit.shove(t, 1.1, f));
    }

    /** Server: two-hoof strike into the area behind the hips. */
    void kick() {
        if (!(level() instanceof ServerLevel level)) return;
        // Uses the locked yaw while the lock still runs, so the hitbox matches the facing of the
        // swing. Once the lock has expired it falls back to the current body yaw.
        float yaw = kickLock > 0 ? kickYaw : yBodyRot;
        Vec3 back = Vec3.directionFromRotation(0, yaw).scale(-1);
        Vec3 at = position().add(back.scale(getBbWidth() * .5 + .9));
        JuraMoves.fx(level, 7, at).dir(back).size(1.0).life(12).send();
        playSound(JuraMoves.STAMP, 1.3F, 1.35F);
        // Moves its own bounding box 1.4 blocks backward and grows it by 0.6 sideways and 0.2
        // vertically. Each entity in the box must also be alive, not a unicorn, in the rear arc
        // and in line of sight.
        AABB box = getBoundingBox().move(back.scale(1.4)).inflate(.6, .2, .6);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != this && e.isAlive() && !(e instanceof Unicorn)
                        && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(e)
                        && behind(e, yaw) && hasLineOfSight(e))) // no hits through walls
            Guard.hit(this, e, 1.1F, t -> BeastKit.shove(t, 1.5, back));
    }

    /** Ground-lane + line-of-sight for starting a charge. */
    boolean clearLine(LivingEntity t) {
        if (!hasLineOfSight(t)) return false;
        Vec3 d = JuraMoves.toward(this, t);
        // len is the gap between the two bodies' edges. For example, at 10 blocks with widths 1.4
        // and 0.6 it is 9, so the loop checks steps 1 to 8.
        double len = distanceTo(t) - (getBbWidth() + t.getBbWidth()) * .5;
        // The box starts 0.6 above the feet, so low obstacles under that height do not block the
        // lane.
        AABB b = getBoundingBox(), body = new AABB(b.minX, b.minY + .6, b.minZ, b.maxX, b.maxY, b.maxZ);
        for (double s = 1; s < len; s++) {
            if (!level().noCollision(this, body.move(d.scale(s))))
                return false;
            BlockPos under = BlockPos.containing(position().add(d.scale(s))).below();
            // Fails only when both the block under a step and the one below it have no collision.
            // A drop of two or more blocks ends the lane, but a one-block dip does not.
            if (level().getBlockState(under).getCollisionShape(level(), under).isEmpty()
                    && level().getBlockState(under.below()).getCollisionShape(level(), under.below()).isEmpty())
                return false;
        }
        return true;
    }

    void startCharge(@Nullable LivingEntity target) {
        // Entering phase 0 makes charging() true, which claims the Charge goal and blocks strike
        // picks.
        chargePhase = 0;
        chargeT = 0;
        // Aim at the target at start; the windup keeps tracking for a few ticks.
        chargeDir = target != null ? JuraMoves.toward(this, target) : Vec3.directionFromRotation(0, getYRot());
        getNavigation().stop();
        setGrazing(false);
        triggerAnim("action", "charge");
        Tells.begin(this, "charge", CHARGE_WINDUP);
        playSound(JuraBeasts.UNICORN_ANGRY, 1.3F, .95F);
        // The cooldown of 140 to 219 ticks starts now and keeps counting during the charge. A full
        // charge lasts at most 10 + 26 + 12 = 48 ticks, so some cooldown always remains when it
        // ends.
        chargeCd = 140 + random.nextInt(80);
    }

    // `atan2(-x, z)` is the yaw whose `Vec3.directionFromRotation(0, yaw)` maps back to the given direction.
    private void face(Vec3 d) {
        // For example, (0, 0, 1) gives yaw 0 and (-1, 0, 0) gives 90. All three rotations are set
        // so the head and body do not lag the heading.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    private void tickCharge(ServerLevel level) {
        // The counter goes up before the phase checks, so the first tick of each phase sees 1.
        chargeT++;
        LivingEntity t = getTarget();
        if (chargePhase == 0) { // windup: lock on and hold still
            getNavigation().stop();
            // Track for the first windup ticks, then the heading freezes.
            if (t != null && t.isAlive() && chargeT < CHARGE_WINDUP - 2)
                chargeDir = JuraMoves.toward(this, t);
            // With a windup of 10, the heading tracks on ticks 1 to 7 and holds on 8 to 10. face
            // is reapplied every tick so the body keeps the locked heading.
            face(chargeDir);
            if (chargeT >= CHARGE_WINDUP) {
                chargePhase = 1;
                // chargeT now counts run ticks for the budget. For example, a target 7 blocks away
                // gives ceil(7 / 0.5) + 4 = 18 ticks, and one 12 blocks away gives 28, capped to
                // 26.
                chargeT = 0;
                // Run budget: ticks to close the gap plus 4, capped at CHARGE_RUN.
                chargeRun = t != null ? Math.min(CHARGE_RUN, (int) Math.ceil(distanceTo(t) / CHARGE_SPEED) + 4)
                        : CHARGE_RUN;
                // The effect's lifetime equals the run budget, so it lasts for the whole run.
                JuraMoves.fx(level, 0, position()).entity(this).size(getBbWidth()).life(chargeRun).send();
                playSound(JuraMoves.CHARGE, 1.6F, 1.3F);
            }
            return;
        }
        if (chargePhase == 1) { // run: straight line until a hit, a wall or the run budget ends
            // A false result is treated as hitting something, and ends the run below as a wall
            // impact.
            boolean free = JuraMoves.dashStep(this, chargeDir, CHARGE_SPEED);
            // Looks one block ahead along the heading, with 0.1 of side slack, and keeps the
            // closest valid entity by squared distance.
            AABB reach = getBoundingBox().expandTowards(chargeDir.scale(1)).inflate(.1, 0, .1);
            LivingEntity hit = null;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, reach,
                    e -> e != this && e.isAlive() && !(e instanceof Unicorn)
                            && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(e)))
                if (hit == null || distanceToSqr(e) < distanceToSqr(hit)) hit = e;
            if (hit != null) {
                // The phase switches at once so the dash stops. The gore lands GORE_CONTACT ticks
                // later through `show`.
                chargePhase = 2;
                chargeT = 0;
                triggerAnim("action", "charge_gore");
                // The lambda needs effectively final locals, and `hit` is reassigned in the loop.
                LivingEntity victim = hit;
                Vec3 dir = chargeDir;
                show.schedule(GORE_CONTACT, () -> chargeGore(victim, dir));
                return;
            }
            // A wall or an exhausted budget both go to recovery. Only the wall adds the slam
            // sound, and the looping charge clip is stopped. On a hit, the charge_gore clip on the
            // same controller is triggered instead.
            if (!free || chargeT >= chargeRun) {
                if (!free) playSound(JuraMoves.STAMP, 1.2F, 1.25F); // slammed into the wall
                chargePhase = 2;
                chargeT = 0;
                stopTriggeredAnim("action", "charge");
            }
            return;
        }
        // Recovery counts to CHARGE_RECOVER, then clears the state, so the Charge goal's
        // canContinueToUse fails.
        if (chargeT >= CHARGE_RECOVER) chargePhase = -1;
    }

    /** Server: contact frame of the charge gore — horn effect, sound and shove along the charge. */
    private void chargeGore(LivingEntity e, Vec3 dir) {
        // The hit is delayed, so it re-checks that it is on the server and that the victim is
        // still alive.
        if (!(level() instanceof ServerLevel level) || !e.isAlive()) return;
        Vec3 tip = position().add(dir.scale(getBbWidth() * .5 + 1)).add(0, 1.6, 0);
        Vfx.at(level, Vfx.Kind.UNICORN_HORN, tip).dir(dir.add(0, .6, 0)).entity(this).param(0).life(12).send();
        playSound(JuraBeasts.UNICORN_ANGRY, 1.3F, 1.1F);
        // The victim may have moved during the delay. For example, with widths 1.4 and 0.6 it must
        // be under 3.2 blocks center to center.
        if (distanceTo(e) < getBbWidth() * .5 + e.getBbWidth() * .5 + 2.2)
            Guard.hit(this, e, 1.4F, v -> BeastKit.shove(v, 2.2, dir));
    }

    /** Charge: starts at 6–12 blocks with a clear ground lane. */
    final class Charge extends Goal {
        Charge() {
            // Claims movement, look and jump, so lower-priority goals using those flags are held
            // off for the whole charge.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // A charge already running, including one started by perform(), keeps the goal.
            // start() then sees charging and does not restart it.
            if (charging()) return true;
            // Cleared on every poll, so an earlier approval can never start a charge later.
            wantCharge = false;
            LivingEntity t = getTarget();
            if (t == null || !t.isAlive() || isTame() || isVehicle() || isBaby() || chargeCd > 0
                    || !onGround() || random.nextInt(reducedTickDelay(8)) != 0)
                return false;
            double d = distanceTo(t);
            // The assignment both records the approval for start() and returns it. The distance
            // range is 6 to 12 blocks inclusive.
            return wantCharge = d >= 6 && d <= 12 && clearLine(t);
        }

        @Override
        public void start() {
            if (wantCharge && !charging()) startCharge(getTarget());
            wantCharge = false;
        }

        @Override
        public boolean canContinueToUse() {
            // Held until tickCharge returns chargePhase to -1.
            return charging();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            // Stops pathing in every phase, including the run and recovery that tickCharge itself
            // does not stop.
            getNavigation().stop();
        }
    }

    @Override
    public float babyScale() {
        return .55F;
    }

    /** Breeding/healing food. */
    public boolean isFood(ItemStack stack) {
        // Read by the inherited breeding and feeding logic. Taming uses UNICORN_FOOD instead.
        return stack.is(Items.GOLDEN_APPLE) || stack.is(Items.GOLDEN_CARROT);
    }

    @Override
    public boolean canMate(Animal other) {
        // Both partners must be unicorns and tame before the parent checks apply.
        return other instanceof Unicorn u && isTame() && u.isTame() && super.canMate(other);
    }

    @Override
    public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        Unicorn foal = JuraBeasts.UNICORN.create(level, EntitySpawnReason.BREEDING);
        // The foal takes this parent's owner and comes out tamed. A null from create is returned
        // unchanged.
        if (foal != null && getOwnerReference() != null) { // foals arrive already yours
            foal.setOwnerReference(getOwnerReference());
            foal.setTame(true, true);
        }
        return foal;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Wild: the offered food gives a 1 in 4 tame chance instead of being fed.
        if (!isTame() && held.is(JuraBeasts.UNICORN_FOOD) && getTarget() == null) {
            // Only the server consumes the food and rolls, but both sides return SUCCESS. A failed
            // roll still uses up the food.
            if (level() instanceof ServerLevel server) {
                held.consume(1, player);
                triggerAnim("action", "eat");
                if (random.nextInt(4) == 0) {
                    tame(player);
                    // Drops any path and target, so a freshly tamed beast stops pursuing.
                    navigation.stop();
                    setTarget(null);
                    playSound(JuraBeasts.UNICORN_AMBIENT, 1, 1.1F);
                    // The same effect kind and param as perform("tame").
                    Vfx.at(server, Vfx.Kind.UNICORN_HORN, position()).entity(this).param(1).life(40).send();
                } else {
                    playSound(JuraBeasts.UNICORN_ANGRY, .8F, 1.1F);
                }
            }
            return InteractionResult.SUCCESS;
        }
        // Owner with an empty hand: sneaking toggles sit, otherwise mounts.
        if (isTame() && isOwnedBy(player) && held.isEmpty()) {
            if (player.isSecondaryUseActive()) {
                if (!level().isClientSide()) {
                    // The toggle runs on the server only, and the sitting pose follows the new
                    // order.
                    setOrderedToSit(!isOrderedToSit());
                    setInSittingPose(isOrderedToSit());
                    getNavigation().stop();
                }
                return InteractionResult.SUCCESS;
            }
            // Mounting needs an adult with no rider and a player who is not already riding.
            // Otherwise the owner gets PASS.
            if (!isBaby() && !isVehicle() && !player.isPassenger()) {
                if (!level().isClientSide()) {
                    // Clears sitting and grazing so the mount can move at once under the rider.
                    setOrderedToSit(false);
                    setInSittingPose(false);
                    setGrazing(false);
                    player.startRiding(this);
                }
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        }
        // Checked before super, which may consume the stack and leave it no longer matching.
        boolean food = isFood(held);
        InteractionResult result = super.mobInteract(player, hand);
        if (food && result.consumesAction()) triggerAnim("action", "eat");
        return result;
    }

    /** Suppress vanilla's particles for entity events 6, 7 and 18. */
    @Override
    public void handleEntityEvent(byte id) {
        if (id != 6 && id != 7 && id != 18) super.handleEntityEvent(id);
    }

    @Override
    public void setInLove(@Nullable Player player) {
        // The love effect is added on the server after the inherited handling runs.
        super.setInLove(player);
        if (level() instanceof ServerLevel server)
            Vfx.at(server, Vfx.Kind.BEAST_LOVE, position()).entity(this).size(1.2).life(40).send();
    }

    @Override
    public void spawnItemParticles(ItemStack stack, int count) {
    }

    @Override
    protected boolean leapsForward() {
        return true;
    }

    /** Trigger the jump clip for the given phase. */
    @Override
    protected void playJumpClip(TempestMount.JumpPhase phase) {
        // Any phase other than LEAP or FALL plays the land clip.
        triggerAnim("jump", switch (phase) {
            case LEAP -> "leap";
            case FALL -> "fall";
            default -> "land";
        });
    }

    // Rider-triggered jump: height scales with the jump power.
    @Override
    protected boolean riderJump(float power, Vec3 input) {
        if (!onGround()) return false; // only from the ground
        Vec3 m = getDeltaMovement();
        // Upward speed is JUMP_STRENGTH × (0.4 + 0.6 × power). With strength 0.9, full power gives
        // 0.9 and zero power gives 0.36. Horizontal motion is kept.
        setDeltaMovement(m.x, getAttributeValue(Attributes.JUMP_STRENGTH) * (.4 + .6 * power), m.z);
        return true;
    }

    /** Jump only while ridden; airborne only on the server. */
    @Override
    public boolean canJump() {
        return isVehicle() && (onGround() || !level().isClientSide());
    }

    /** The rider's seat follows the jump clip's root bob. */
    @Override
    protected Vec3 seat() {
        // Only LEAP and LAND move the seat, so the seat stays level during FALL. For example, a
        // bob of -2.2 units gives (26 - 2.2) / 16 = 1.4875 blocks.
        double t = jumpClipSeconds(), dy = switch (jumpPhase()) {
            case LEAP -> track(JUMP_ROOT_Y, t);
            case LAND -> track(LAND_ROOT_Y, t);
            default -> 0;
        };
        return new Vec3(0, (SEAT_Y + dy) / 16, -SEAT_Z / 16);
    }

    /** Airborne/landing pitch layered over the locomotion pitch. */
    public double jumpPitch() {
        double t = jumpClipSeconds();
        // Unlike seat(), FALL has its own track here. Any other phase gives 0.
        return switch (jumpPhase()) {
            case LEAP -> track(JUMP_PITCH, t);
            case FALL -> track(FALL_PITCH, t);
            case LAND -> track(LAND_PITCH, t);
            default -> 0;
        };
    }

    // Standing idle on the ground: about 1 in 3 ambient sounds also rears.
    @Override
    public void playAmbientSound() {
        // The sound always plays. The rear needs the server, no rider, no sit order, footing, no
        // target and no charge. It also needs horizontal speed under 0.01 block per tick.
        super.playAmbientSound();
        if (!(level() instanceof ServerLevel) || isVehicle() || isOrderedToSit() || !onGround()
                || getTarget() != null || charging() || getDeltaMovement().horizontalDistanceSqr() >= 1.0E-4
                || random.nextInt(3) != 0)
            return;
        triggerAnim("action", "rear");
    }

    /** Head to the ground and crop for a few seconds on grass. */
    final class Graze extends Goal {
        /**
         * Ticks of grazing left. tick() counts it down and canContinueToUse ends the goal at zero.
         */
        private int left;

        Graze() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Rare random start, only when unridden, untargeted and standing on a grass block.
            return !isVehicle() && getTarget() == null && onGround()
                    && random.nextInt(reducedTickDelay(160)) == 0
                    && level().getBlockState(blockPosition().below()).is(Blocks.GRASS_BLOCK);
        }

        @Override
        public void start() {
            // 60 to 159 ticks, scaled by adjustedTickDelay.
            left = adjustedTickDelay(60 + random.nextInt(100));
            getNavigation().stop();
            setGrazing(true);
        }

        @Override
        public boolean canContinueToUse() {
            return left > 0 && getTarget() == null && !isVehicle();
        }

        @Override
        public void tick() {
            left--;
        }

        @Override
        public void stop() {
            // Runs on every exit, whether time ran out, a target appeared or a rider mounted, so
            // the flag never stays set.
            setGrazing(false);
        }
    }

    /** Schedules delayed strike and charge beats. */
    private final BeastKit.Show show = new BeastKit.Show();

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        // The scheduler and cooldowns still advance while dying. Only the charge is cancelled and
        // the kick lock left unapplied.
        show.tick();
        if (chargeCd > 0) chargeCd--;
        if (stampCd > 0) stampCd--;
        if (kickCd > 0) kickCd--;
        if (isDeadOrDying()) {
            chargePhase = -1; // stop any charge on death
            return;
        }
        // When both are active, the kick lock below sets the yaw last and wins for that tick.
        if (charging()) tickCharge(level);
        // Kick lock: hold the facing while the swing plays out.
        if (kickLock > 0) {
            kickLock--;
            setYRot(kickYaw);
            setYBodyRot(kickYaw);
            setYHeadRot(kickYaw);
        }
    }

    /** Plays a named move directly. */
    public void perform(String action) {
        // Server-only direct moves. None of them set cooldowns, and the horn case only shows its
        // effect and deals no damage.
        if (!(level() instanceof ServerLevel level)) return;
        switch (action) {
            case "charge" -> {
                if (!charging()) startCharge(getTarget());
            }
            case "stamp" -> {
                triggerAnim("action", "stamp");
                Tells.begin(this, "stamp", STAMP.contact());
                playSound(JuraBeasts.UNICORN_ANGRY, 1.2F, .9F);
                show.schedule(STAMP.contact(), this::stamp);
            }
            case "kick" -> {
                // Turn the hindquarters to the target before the kick.
                LivingEntity t = getTarget();
                // Turns the rump toward the target when it is not already in the rear arc. This
                // must come before lockFacing, which captures the body yaw that face sets.
                if (t != null && !behind(t, yBodyRot)) face(JuraMoves.toward(this, t).scale(-1));
                lockFacing(KICK.length());
                triggerAnim("action", "kick");
                Tells.begin(this, "kick", KICK.contact());
                playSound(JuraBeasts.UNICORN_ANGRY, .9F, 1.15F);
                show.schedule(KICK.contact(), this::kick);
            }
            case "rear" -> {
                triggerAnim("action", "rear");
                playSound(JuraBeasts.UNICORN_AMBIENT, 1.0F, 1.0F);
            }
            case "horn" -> {
                triggerAnim("action", "horn");
                show.schedule(HORN.contact(), () -> {
                    Vec3 f = Vec3.directionFromRotation(0, getYRot());
                    // The effect appears 2.2 blocks ahead and 2 up, tilted slightly upward.
                    Vfx.at(level, Vfx.Kind.UNICORN_HORN, position().add(f.scale(2.2)).add(0, 2, 0))
                            .dir(f.add(0, .4, 0)).entity(this).param(0).life(12).send();
                });
            }
            case "tame" -> Vfx.at(level, Vfx.Kind.UNICORN_HORN, position()).entity(this).param(1).life(40).send();
            default -> { }
        }
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return JuraBeasts.UNICORN_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return JuraBeasts.UNICORN_HURT;
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        return JuraBeasts.UNICORN_DEATH;
    }

    @Override
    public int getAmbientSoundInterval() {
        // Ticks between ambient sound chances. These chances also gate the rear in
        // playAmbientSound.
        return 300;
    }

    protected void playStepSound(BlockPos pos, BlockState state) {
        Footsteps.play(this, STEPS, state);
    }

    /** Foals drop no loot. */
    @Override
    protected boolean shouldDropLoot(ServerLevel level) {
        return !isBaby() && super.shouldDropLoot(level);
    }

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        if (isAlive() && !charging()) // a charging beast keeps its charge animation through the hit
            triggerAnim("action", "hurt");
    }

    @Override
    protected void tickDeath() {
        BeastKit.quietDeath(this, 34, 15265012);
    }

    /** Body blocks/sec for the walk and run clips, and the speed above which it runs. */
    static double WALK_BPS = .93, RUN_BPS = 4.17, RUN_ABOVE = 2.4;
    /**
     * Walk and run speeds reuse the constants passed to the gait animation, so step timing matches
     * the clip speeds.
     */
    public static final Footsteps.Gait STEPS =
            Footsteps.Gait.walk(Footsteps.Family.HOOF, WALK_BPS, 1.3, 4)
                    .run(RUN_BPS, .5, 4, RUN_ABOVE);

    @Override
    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A 5-tick blend. A dying beast holds DIE, and otherwise the gait helper picks the graze
        // or idle loop, walk or run from the same speed constants.
        controllers.add(new AnimationController<>("base", 5, test -> {
            test.setControllerSpeed(1);
            if (isDeadOrDying()) return test.setAndContinue(DIE);
            return BeastKit.gait(test, this, grazing() ? GRAZE : IDLE, WALK, RUN, WALK_BPS, RUN_BPS, RUN_ABOVE);
        }));
        // Triggered one-shots.
        controllers.add(new AnimationController<Unicorn>("action", 0, test -> PlayState.STOP)
                .triggerableAnim("horn", RawAnimation.begin().thenPlay("attack.horn"))
                .triggerableAnim("rear", RawAnimation.begin().thenPlay("misc.rear"))
                .triggerableAnim("charge", RawAnimation.begin().thenPlay("attack.charge_start")
                        .thenLoop("move.charge"))
                .triggerableAnim("charge_gore", RawAnimation.begin().thenPlay("attack.charge_gore"))
                .triggerableAnim("stamp", RawAnimation.begin().thenPlay("attack.stamp"))
                .triggerableAnim("kick", RawAnimation.begin().thenPlay("attack.kick"))
                .triggerableAnim("eat", RawAnimation.begin().thenPlay("misc.eat"))
                .triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt")));
        // Jump clips, triggered per jump phase.
        controllers.add(new AnimationController<Unicorn>("jump", 0, test -> PlayState.STOP)
                .triggerableAnim("leap", RawAnimation.begin().thenPlayAndHold("misc.jump"))
                .triggerableAnim("fall", RawAnimation.begin().thenPlayAndHold("misc.jump_fall"))
                .triggerableAnim("land", RawAnimation.begin().thenPlay("misc.jump_land")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
