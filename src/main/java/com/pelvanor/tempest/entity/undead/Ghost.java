/*
 * A hostile flying spirit built on UndeadMob. It spawns only in dark two-block air pockets with
 * ground close below, and it flies without gravity. It chooses among four blows: touch, fear, wisp
 * and fade. aiStep counts down the per-move cooldowns and fires fear, fade or wisp by distance and
 * health, while the Haunt goal closes in and starts the touch once in reach. Each blow starts
 * through begin. The during override tracks the fade's age, and impact resolves the blow: fade
 * relocates behind the target, wisp looses a slowing bolt, fear slows and weakens nearby players,
 * and touch hurts the target. While the fade age is inside a window, hurtServer refuses most
 * damage.
 */
package com.pelvanor.tempest.entity.undead;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class Ghost extends UndeadMob {
    public static final int EP = 2500;
    /**
     * The only look; pickLook always returns index 0 into this array.
     */
    private static final String[] LOOKS = {"pale"};

    private static final UndeadMob.Blow TOUCH = new UndeadMob.Blow("touch", 16, 8);
    private static final UndeadMob.Blow FEAR = new UndeadMob.Blow("fear", 24, 12);
    private static final UndeadMob.Blow WISP = new UndeadMob.Blow("wisp", 20, 12);
    private static final UndeadMob.Blow FADE = new UndeadMob.Blow("fade", 30, 12);

    private static final RawAnimation WISP_ANIM = RawAnimation.begin().thenPlay("attack.wisp");
    private static final RawAnimation FADE_ANIM = RawAnimation.begin().thenPlay("misc.fade");

    private static final double WISP_SPEED = 0.85;
    private static final double WISP_RANGE = 22;
    private static final float WISP_DAMAGE = 4;
    private static final int FADE_OUT = 10;

    /**
     * The starting waits keep a freshly spawned ghost from using wisp for 40 ticks and fade for 60
     * ticks. aiStep lowers each by one per server tick.
     */
    private int wispWait = 40;
    private int fadeWait = 60;

    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("move.fly");
    private static final RawAnimation TOUCH_ANIM = RawAnimation.begin().thenPlay("attack.touch");
    private static final RawAnimation FEAR_ANIM = RawAnimation.begin().thenPlay("misc.fear");

    public static final double FEAR_RANGE = 7;
    public static final int FEAR_TICKS = 80;

    /**
     * Fear is likewise held back for 60 ticks after spawn; after each use, fear() resets it to
     * 160–239 ticks.
     */
    private int fearCooldown = 60;
    /** Age of the current `fade` blow; zero while any other blow runs. */
    private int fadeAge;

    public Ghost(EntityType<? extends Ghost> type, Level level) {
        super(type, level);
        // Turns at most 20 degrees per tick, and the true flag lets it hover in place instead of
        // sinking when it has no move target.
        this.moveControl = new FlyingMoveControl(this, 20, true);
        this.setNoGravity(true);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 16)
                .add(Attributes.ATTACK_DAMAGE, 4)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FLYING_SPEED, 0.45)
                .add(Attributes.FOLLOW_RANGE, 32);
    }

    public static boolean checkGhostSpawnRules(EntityType<Ghost> type, ServerLevelAccessor level,
            EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // Peaceful difficulty or too much light rejects the spawn before any block checks run.
        if (level.getDifficulty() == Difficulty.PEACEFUL || !Monster.isDarkEnoughToSpawn(level, pos, random))
            return false;
        // Both the spawn block and the one above must be air, giving a two-block-tall pocket.
        if (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir())
            return false;
        // needs a non-air block within 4 below: no ghosts over open sky
        for (int d = 1; d <= 4; d++)
            if (!level.getBlockState(pos.below(d)).isAir())
                return true;
        // Reached only when all four blocks below are air, e.g. a spot five or more blocks above
        // the ground.
        return false;
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Doors stay shut to it, and floating lets paths cross water.
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        return nav;
    }

    @Override
    protected String[] looks() {
        return LOOKS;
    }

    @Override
    protected int pickLook(ServerLevelAccessor level, BlockPos at) {
        return 0;
    }

    @Override
    protected int riseTicks() {
        return 0; // spirits don't clamber out of the ground
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(2, new Haunt(this));
        goalSelector.addGoal(6, new WaterAvoidingRandomFlyingGoal(this, 0.6));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0F));

        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // --- Commands --------------------------------------------------------------------

    /** The close ghost touch (default action inside reach). */
    @Override
    public void startAttack(LivingEntity target) {
        // Unlike perform("touch"), this path also plays the touch sound.
        begin(TOUCH);
        playSound(Undead.GHOST_TOUCH, 0.9F, getVoicePitch());
    }

    /** Ghostly Fear: a wail that slows and weakens nearby players at impact. */
    public void fear() {
        begin(FEAR);
        // The cooldown runs past the fear's own 80-tick effect: 80 + 80 + 0..79 gives 160–239
        // ticks before aiStep can wail again.
        fearCooldown = FEAR_TICKS + 80 + random.nextInt(80);
        playSound(Undead.GHOST_FEAR, 1.1F, 0.95F + 0.1F * random.nextFloat());
    }

    /** Wisp: a spit of pale spirit that slows whatever it strikes. */
    public void wisp(LivingEntity target) {
        // The target is stored first so the blow and the impact aim at it; the wait resets to
        // 70–119 ticks.
        setTarget(target);
        wispWait = 70 + random.nextInt(50);
        begin(WISP);
        getLookControl().setLookAt(target, 30, 30);
    }

    /** Fade: vanish and reappear behind the target at impact. Begins the blow. */
    public void fade() {
        // The wait resets to 160–239 ticks. The vanish effect is sent only on the server, and it
        // is tied to this entity so it follows the ghost.
        fadeWait = 160 + random.nextInt(80);
        begin(FADE);
        playSound(Undead.GHOST_WISP, 0.9F, 0.6F);
        if (this.level() instanceof ServerLevel level)
            Vfx.at(level, Vfx.Kind.UNDEAD_MOVE, position()).entity(this).size(getBbHeight())
                    .param(4).life(12).send();
    }

    /** True while the ghost is slipped out of the world and ignores ordinary damage. */
    public boolean faded() {
        // The window opens at fade age 8 and closes two ticks after the fade's impact tick.
        // Checking currentMove as well keeps a stale fadeAge from counting once another blow runs.
        return "fade".equals(currentMove()) && fadeAge >= 8 && fadeAge < FADE.impact() + 2;
    }

    @Override
    public boolean perform(String move, @Nullable LivingEntity target) {
        if (target != null)
            setTarget(target);
        switch (move) {
            case "touch" -> begin(TOUCH);
            case "fear" -> fear();
            case "fade" -> fade();
            case "wisp" -> {
                if (target == null)
                    return false;
                wisp(target);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    // --- Attack ----------------------------------------------------------------------

    @Override
    protected void during(UndeadMob.Blow b, int age, @Nullable LivingEntity target) {
        // Runs on both sides before the server check, so faded() agrees on client and server. Any
        // non-fade blow zeroes the age.
        fadeAge = b == FADE ? age : 0;
        if (!(this.level() instanceof ServerLevel level))
            return;
        if (b == WISP && age == 4)
            playSound(Undead.GHOST_WISP, 0.8F, 1.15F);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // a slipped-out ghost feels nothing short of invulnerability-bypassing damage
        if (faded() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            return false;
        // All other damage, and any damage outside the fade window, goes through the normal path.
        return super.hurtServer(level, source, amount);
    }

    /**
     * Chooses where a fade materialises: just off the hunter's flank, far enough to read as a
     * blink but close enough to strike. Falls back to its own spot if every pick clips the world.
     */
    private Vec3 fadeSpot(ServerLevel level, @Nullable LivingEntity t) {
        // Without a target it lands 4 blocks off its own facing, turned 120 degrees, with no
        // collision check.
        if (t == null)
            return position().add(Vec3.directionFromRotation(0, getYRot() + 120).scale(4));
        // behind = opposite the hunter's facing, then fan left/right so it won't pin to one side
        Vec3 back = Vec3.directionFromRotation(0, t.getYRot()).scale(-1);
        // At most six random tries; if all collide, the ghost stays where it is.
        for (int k = 0; k < 6; k++) {
            // The side is random and the swing is 40–109 degrees from straight behind.
            double ang = Math.toRadians((random.nextBoolean() ? 1 : -1) * (40 + random.nextInt(70)));
            // A standard 2D rotation in the x/z plane. With back (0,0,-1) and a 90-degree angle,
            // this gives (1,0,0), the target's flank.
            double ox = back.x * Math.cos(ang) - back.z * Math.sin(ang);
            double oz = back.x * Math.sin(ang) + back.z * Math.cos(ang);
            // The offset is 2.2 to just under 3.2 blocks from the target, lifted 0.4 blocks off
            // its feet.
            Vec3 at = t.position().add(new Vec3(ox, 0, oz).scale(2.2 + random.nextDouble()))
                    .add(0, 0.4, 0);
            // The ghost's current box is shifted by the same displacement the snap would apply, so
            // the test matches where it would land.
            if (level.noCollision(this, getBoundingBox().move(at.subtract(position()))))
                return at;
        }
        return position();
    }

    @Override
    protected void impact(UndeadMob.Blow b, @Nullable LivingEntity target) {
        if (!(this.level() instanceof ServerLevel level))
            return;
        if (b == FADE) {
            // slide back in somewhere behind the hunter, facing them
            Vec3 at = fadeSpot(level, target);
            // Keeps its current rotation; the look control then turns it toward the target.
            snapTo(at.x, at.y, at.z, getYRot(), getXRot());
            if (target != null)
                getLookControl().setLookAt(target, 360, 360);
            Vfx.at(level, Vfx.Kind.UNDEAD_MOVE, at).entity(this).size(getBbHeight())
                    .param(5).life(14).send();
            playSound(Undead.GHOST_WISP, 0.9F, 0.8F);
            return;
        }
        if (b == WISP) {
            // The bolt starts half a block ahead of the body, at 60% of its height.
            Vec3 from = position().add(Vec3.directionFromRotation(0, yBodyRot).scale(0.5))
                    .add(0, getBbHeight() * 0.6, 0);
            // With no target, it fires along its head yaw and pitch instead.
            Vec3 aim = target != null ? target.getBoundingBox().getCenter().subtract(from)
                    : Vec3.directionFromRotation(getXRot(), getYHeadRot());
            playSound(Undead.GHOST_WISP, 1.0F, 1.0F);
            // The direction is normalised before scaling, so the bolt always moves at WISP_SPEED
            // whatever the distance. It flies at most WISP_RANGE. The colour matches crumbleColor.
            bolts.loose(level, from, aim.normalize().scale(WISP_SPEED), WISP_RANGE, 0.3,
                    Vfx.Kind.UNDEAD_BOLT, 0, 10475775, (hit, at) -> {
                        Vfx.at(level, Vfx.Kind.UNDEAD_MOVE, at).size(1.2).color(10475775)
                                .param(13).life(16).send();
                        // Slowness (40 ticks, level I) follows only when the hurt call reports
                        // success, so a blocked or immune hit carries no slow.
                        if (hit != null && hit.hurtServer(level, damageSources().indirectMagic(this, this),
                                WISP_DAMAGE))
                            hit.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0), this);
                    });
            return;
        }
        if (b == FEAR) {
            Vfx.at(level, Vfx.Kind.GHOST_FEAR, position().add(0, getBbHeight() * 0.55, 0))
                    .entity(this).size(FEAR_RANGE).life(30).send();
            // The inflated box is a coarse cube. The distance test trims it to a sphere of
            // FEAR_RANGE, and creative, spectator or dead players are skipped.
            for (Player p : level.getEntitiesOfClass(Player.class,
                    getBoundingBox().inflate(FEAR_RANGE),
                    p -> p.isAlive() && !p.isCreative() && !p.isSpectator()
                            && p.distanceTo(this) <= FEAR_RANGE)) {
                p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, FEAR_TICKS, 0), this);
                p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, FEAR_TICKS, 0), this);
            }
            return;
        }
        // touch
        if (target != null && inReach(target, 1) && doHurtTarget(level, target))
            Vfx.at(level, Vfx.Kind.GHOST_FEAR, target.position().add(0, target.getBbHeight() * 0.6, 0))
                    .entity(target).param(1).size(1).life(16).send();
    }

    // --- AI --------------------------------------------------------------------------

    @Override
    public void aiStep() {
        super.aiStep();
        // The AI runs only on the server and never while dying.
        if (this.level().isClientSide() || isDeadOrDying())
            return;
        // The cooldowns keep ticking even under NoAI; only the move choice below is skipped.
        if (fearCooldown > 0)
            fearCooldown--;
        if (wispWait > 0)
            wispWait--;
        if (fadeWait > 0)
            fadeWait--;
        if (isNoAi())
            return;

        // Priority is fear, then fade, then wisp, and at most one starts per tick. readyToAttack
        // gates all three.
        LivingEntity t = getTarget();
        if (t != null && readyToAttack()) {
            double d = distanceTo(t);
            boolean sees = hasLineOfSight(t);
            if (fearCooldown <= 0 && d < 6 && sees)
                fear();
            else if (fadeWait <= 0 && (getHealth() < getMaxHealth() * 0.66F || (d > 9 && random.nextInt(60) == 0)))
                fade(); // slip away when hurt, or now and then at range
            else if (wispWait <= 0 && d > 5 && d < 14 && sees)
                wisp(t);
        }
    }

    @Override
    protected float sunDamage() {
        return 2;
    }

    // A spirit takes no fall damage.
    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        // Returning false reports that no fall damage happened.
        return false;
    }

    /**
     * Left empty, so fall distance is never accumulated from ground contact.
     */
    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    protected void attackAnims(AnimationController<UndeadMob> attack) {
        // Each trigger name matches the Blow name, so a blow named "x" plays the animation
        // registered as "x".
        attack.triggerableAnim("touch", TOUCH_ANIM)
                .triggerableAnim("fear", FEAR_ANIM)
                .triggerableAnim("wisp", WISP_ANIM)
                .triggerableAnim("fade", FADE_ANIM);
    }

    @Override
    protected PlayState baseAnimation(AnimationTest<UndeadMob> test) {
        test.setControllerSpeed(1);
        if (isDeadOrDying())
            return test.setAndContinue(DIE);
        // The position change since the previous tick; multiplied by 20, it gives blocks per
        // second. Over 0.6 plays FLY, otherwise IDLE.
        Vec3 v = new Vec3(getX() - xo, getY() - yo, getZ() - zo);
        // For example, 0.05 blocks in a tick is 1.0 block per second, which plays FLY.
        return test.setAndContinue(v.length() * 20 > 0.6 ? FLY : IDLE);
    }

    // --- Data ------------------------------------------------------------------------

    @Override
    protected double walkBps() {
        return 1.0;
    }

    @Override
    protected double runBps() {
        return 1.0;
    }

    @Override
    protected int deathTicks() {
        return 28;
    }

    @Override
    protected int crumbleColor() {
        return 10475775;
    }

    @Override
    protected int crumbleKind() {
        return 2;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return Undead.GHOST_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return Undead.GHOST_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return Undead.GHOST_DEATH;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 160;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public float getVoicePitch() {
        // The base pitch is clamped to 0.9–1.1, so the touch sound never strays far from normal.
        return Mth.clamp(super.getVoicePitch(), 0.9F, 1.1F);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // spirits make no footfall
    }

    /**
     * Flying approach: flies straight at a sighted target within 10 blocks, otherwise paths
     * toward it, and touches once in reach.
     */
    static final class Haunt extends Goal {
        private final Ghost ghost;
        /**
         * Starts at 0, so the first path request fires on the first tick that needs one; later
         * requests come every 10 ticks.
         */
        private int repath;

        Haunt(Ghost ghost) {
            this.ghost = ghost;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = ghost.getTarget();
            // Dead targets, creative players and spectators end the chase.
            return t != null && t.isAlive() && !(t instanceof Player p && (p.isCreative() || p.isSpectator()));
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void stop() {
            // Clears any path so the ghost does not keep drifting after the goal ends.
            ghost.getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity t = ghost.getTarget();
            if (t == null)
                return;
            ghost.getLookControl().setLookAt(t, 30, 30);
            if (ghost.busy()) {
                // hold position while a move plays
                ghost.getMoveControl().setWantedPosition(ghost.getX(), ghost.getY(), ghost.getZ(), 0.2);
                return;
            }
            // While in reach but not yet ready, it returns without moving, so it lingers at the
            // target.
            if (ghost.inReach(t, 0.8)) {
                if (ghost.readyToAttack())
                    ghost.startAttack(t);
                return;
            }
            double d = ghost.distanceTo(t);
            // Close and in sight, it flies straight at 35% of the target's height, skipping
            // pathfinding.
            if (d < 10 && ghost.hasLineOfSight(t)) {
                Vec3 to = t.position().add(0, t.getBbHeight() * 0.35, 0);
                ghost.getMoveControl().setWantedPosition(to.x, to.y, to.z, 1.0);
            } else if (--repath <= 0) {
                repath = 10;
                // Otherwise it repaths through the flying navigation, throttled to once per 10
                // ticks.
                ghost.getNavigation().moveTo(t, 1.0);
            }
        }
    }
}
