/*
 * An undead skeleton mob with three looks, picked by biome at spawn, each fighting differently.
 * Look 0 thrusts, sweeps on every third blow and charges targets at mid range from aiStep. Look 1
 * slashes, bashes on every third blow or right after blocking, and raises a block after repeated
 * hits. Look 2 (archer) keeps distance through the Archery goal, shooting arrows and hopping
 * backwards when close, and melees only when cornered. Moves start with begin. Charges resolve per
 * tick in during, and other blows resolve in impact. Cooldown counters shared by these paths tick
 * down in aiStep.
 */
package com.pelvanor.tempest.entity.undead;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.entity.MoveDrive;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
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
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class UndeadSkeleton extends UndeadMob {

    public static final int EP = 800;

    /**
     * Order matters: lookId indices 0, 1 and 2 are compared directly throughout the class, and 2
     * is the archer.
     */
    private static final String[] LOOKS = {"soldier", "swordsman", "archer"};
    private static final Blow THRUST = new Blow("thrust", 14, 8);
    private static final Blow SLASH = new Blow("slash", 14, 8);
    private static final Blow SHOOT = new Blow("shoot", 25, 18);
    private static final Blow SWEEP = new Blow("sweep", 16, 9);
    private static final Blow CHARGE = new Blow("charge", 28, 20);
    private static final Blow BASH = new Blow("bash", 14, 7);
    private static final Blow HOP = new Blow("hop", 14, 3);

    private static final RawAnimation SWEEP_ANIM = RawAnimation.begin().thenPlay("attack.sweep");
    private static final RawAnimation CHARGE_ANIM = RawAnimation.begin().thenPlay("attack.charge");
    private static final RawAnimation BASH_ANIM = RawAnimation.begin().thenPlay("attack.bash");
    private static final RawAnimation HOP_ANIM = RawAnimation.begin().thenPlay("misc.hop");
    private static final RawAnimation BLOCK_ANIM = RawAnimation.begin().thenPlayAndHold("misc.block");

    /**
     * CHARGE_OFF is the blow age at which the charge dash starts; CHARGE_TICKS and HOP_TICKS are
     * the lengths of the drives started for the charge and the hop.
     */
    private static final int CHARGE_OFF = 8;
    private static final int CHARGE_TICKS = 12;
    private static final int HOP_TICKS = 9;
    /**
     * Ticks the block lasts, counted down in aiStep.
     */
    private static final int BLOCK_TICKS = 24;
    private static final RawAnimation THRUST_ANIM = RawAnimation.begin().thenPlay("attack.thrust");
    private static final RawAnimation SLASH_ANIM = RawAnimation.begin().thenPlay("attack.slash");
    private static final RawAnimation SHOOT_ANIM = RawAnimation.begin().thenPlay("attack.shoot");
    private static final TagKey<Biome> JISTAV = TagKey.create(
            Registries.BIOME, PelvanorTempest.id("region/jistav"));

    /**
     * Not final. STEPS copies these values once at class initialisation, so later changes reach
     * walkBps and runBps but not the footstep gait.
     */
    static double WALK_BPS = 1.0, RUN_BPS = 3.0;

    /**
     * Counts every startAttack call so that each third swing can be a heavy blow.
     */
    private int blows;
    /**
     * Starts at 40 so a fresh skeleton cannot charge during its first 40 ticks.
     */
    private int chargeWait = 40;
    private int hopWait;
    private int blockTicks;
    /**
     * Hits taken while not blocking or attacking; cleared when hitDecay runs out or a block
     * starts.
     */
    private int recentHits;
    private int hitDecay;
    /**
     * Ensures a charge lands at most one hit.
     */
    private boolean chargeHit;
    /**
     * Set by block so the next swing of look 1 is a bash.
     */
    private boolean bashNext;

    public UndeadSkeleton(EntityType<? extends UndeadSkeleton> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected String[] looks() {
        return LOOKS;
    }
    public boolean archer() { return lookId() == 2; }

    @Override
    protected int pickLook(ServerLevelAccessor level, BlockPos at) {
        var biome = level.getBiome(at);
        float r = random.nextFloat();
        // The biome tag shifts the odds from 30/25/45 to 50/25/25 percent. For example, r = 0.6
        // gives look 1 in the tagged biome but look 2 elsewhere.
        if (biome.is(JISTAV)) return r < 0.5f ? 0 : r < 0.75f ? 1 : 2;
        return r < 0.3f ? 0 : r < 0.55f ? 1 : 2;
    }
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Archery outranks melee. Archery refuses to run when cornered, while the archer's melee
        // runs only when cornered, so the two hand over at the same 2.5-block line.
        this.goalSelector.addGoal(2, new Archery(this));
        this.goalSelector.addGoal(3, new UndeadMob.Melee(this, 1.0, 0.9) {
            @Override
            public boolean canUse() {
                return super.canUse() && (!archer() || cornered());
            }
        });
        this.goalSelector.addGoal(4, new UndeadMob.SeekShade(this));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }
    /**
     * 6.25 is 2.5 squared, so a target closer than 2.5 blocks counts as cornered.
     */
    boolean cornered() {
        LivingEntity t = getTarget();
        return t != null && distanceToSqr(t) < 6.25;
    }

    @Override
    public void startAttack(LivingEntity target) {
        // The pre-increment makes the 3rd, 6th, 9th and later calls heavy. Look 2 still advances
        // the counter but always slashes.
        boolean third = ++blows % 3 == 0;
        Blow b = switch (lookId()) {
            case 1 -> third || bashNext ? BASH : SLASH;
            case 0 -> third ? SWEEP : THRUST;
            default -> SLASH;
        };
        // Cleared on every swing, so a pending bash is used at most once.
        bashNext = false;
        begin(b);
        // Bash and sweep play at 0.8 times the voice pitch to sound heavier.
        playSound(Undead.SKELETON_SWING, 0.8f,
                b == BASH || b == SWEEP ? getVoicePitch() * 0.8f : getVoicePitch());
    }
    public boolean blocking() { return blockTicks > 0; }

    @Override
    public boolean busy() { return super.busy() || blocking(); }

    public void charge(LivingEntity target) {
        setTarget(target);
        // The next charge is allowed after 120 to 179 ticks.
        chargeWait = 120 + random.nextInt(60);
        chargeHit = false;
        begin(CHARGE);
        getLookControl().setLookAt(target, 30, 30);
    }

    public void hop(LivingEntity target) {
        setTarget(target);
        // The next hop is allowed after 60 to 99 ticks.
        hopWait = 60 + random.nextInt(40);
        begin(HOP);
    }

    /**
     * Holds the block animation, which aiStep stops when blockTicks reaches zero. It also stops
     * pathing, clears the hit count and queues a bash as the reply.
     */
    public void block() {
        blockTicks = BLOCK_TICKS;
        recentHits = 0;
        bashNext = true;
        triggerAnim("attack", "block");
        getNavigation().stop();
    }

    @Override
    public boolean perform(String move, @Nullable LivingEntity target) {
        // The target is set before dispatch, even when the move turns out to be unknown.
        if (target != null) setTarget(target);
        switch (move) {
            case "thrust" -> begin(THRUST);
            case "slash" -> begin(SLASH);
            case "sweep" -> begin(SWEEP);
            case "bash" -> begin(BASH);
            case "shoot" -> begin(SHOOT);
            case "block" -> block();
            // Charge and hop both need a target and return false without one.
            case "charge", "hop" -> {
                if (target == null) return false;
                if (move.equals("charge")) charge(target);
                else hop(target);
            }
            default -> { return false; }
        }
        return true;
    }

    @Override
    protected void during(Blow b, int age, @Nullable LivingEntity target) {
        if (!(level() instanceof ServerLevel level)) return;
        if (b == CHARGE) {
            // With a target, the dash point comes from MoveDrive.toward. Without one, it is 6
            // blocks ahead along the current yaw.
            if (age == CHARGE_OFF) {
                Vec3 to = target != null
                        ? MoveDrive.toward(position(), target.position(), 6.0, 0.6)
                        : position().add(Vec3.directionFromRotation(0.0F, getYRot()).scale(6.0));
                drive.start(this, to, CHARGE_TICKS, 0.0);
                UndeadMoves.dust(level, this, to.subtract(position()), 18);
                playSound(Undead.SKELETON_SWING, 1.0f, 0.7f);
            }
            // Checked every tick after the dash starts. First contact within reach 1.5 halts the
            // drive and hits once, pushing the target along the skeleton's facing.
            if (age > CHARGE_OFF && !chargeHit && target != null
                    && inReach(target, 1.5)) {
                chargeHit = true;
                drive.stop(this);
                Vec3 way = Vec3.directionFromRotation(0.0F, getYRot());
                Guard.hit(this, target, 1.3f, t -> {
                    t.push(way.x * 0.6, 0.15, way.z * 0.6);
                    // Only players get syncVelocity set after the push.
                    if (t instanceof Player) t.syncVelocity = true;
                });
            }
        }
    }

    @Override
    protected void impact(Blow b, @Nullable LivingEntity target) {
        if (!(level() instanceof ServerLevel level)) return;
        if (b == HOP) {
            // With no target, the point one block ahead is used, so away points straight back.
            Vec3 from = target != null ? target.position()
                    : position().add(Vec3.directionFromRotation(0.0F, getYRot()));
            Vec3 away = position().subtract(from).multiply(1, 0, 1);
            // A target at the same horizontal spot gives a near-zero vector that cannot be
            // normalised, so the hop falls back to yaw plus 180 degrees.
            away = away.lengthSqr() < 1.0e-4
                    ? Vec3.directionFromRotation(0.0F, getYRot() + 180.0F)
                    : away.normalize();
            // Example: a target offset (3, 0, 4) gives away (-0.6, 0, -0.8), and the skeleton is
            // driven to (-2.7, 0, -3.6) from where it stands.
            drive.startBack(this, position().add(away.scale(4.5)), HOP_TICKS, 1.1);
            UndeadMoves.dust(level, this, away, 8);
            playSound(ModSounds.STEP_BONE, 0.9f, 0.7f);
            return;
        }
        // The charge hit is dealt in during, so CHARGE does nothing on impact.
        if (target == null || b == CHARGE) return;
        if (b == SHOOT) {
            shoot(level, target);
            return;
        }
        if (b == SWEEP) {
            // Applies Slowness at amplifier 1 (level II) for 30 ticks.
            if (inReach(target, 1.5))
                Guard.hit(this, target, 0.9f, t -> t.addEffect(
                        new MobEffectInstance(MobEffects.SLOWNESS, 30, 1), this));
            return;
        }
        if (b == BASH) {
            // The bash has the shortest reach; on a hit it pushes, staggers the target for 12 and
            // shows a hit effect at 60 percent of its height.
            if (!inReach(target, 1.1)) return;
            Vec3 way = Vec3.directionFromRotation(0.0F, getYRot());
            Guard.hit(this, target, 0.6f, t -> {
                t.push(way.x * 0.9, 0.2, way.z * 0.9);
                if (t instanceof Player) t.syncVelocity = true;
                Guard.stagger(t, 12);
                Vfx.at(level, Vfx.Kind.UNDEAD_MOVE,
                                t.position().add(0, t.getBbHeight() * 0.6, 0))
                        .dir(way).size(1.0).param(3).life(10).send();
                playSound(ModSounds.ARMOUR_STEP, 1.2f, 0.6f);
            });
            return;
        }
        // Thrust reaches 1.6, while slash and any other blow reach 1.2.
        if (inReach(target, b == THRUST ? 1.6 : 1.2)) doHurtTarget(level, target);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        Entity by = source.getDirectEntity();
        // The direct entity is used, so for an arrow the arrow's own position decides the facing.
        // Damage tagged as bypassing armour is never reduced.
        if (blocking() && by != null && !source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            Vec3 to = by.position().subtract(position()).multiply(1, 0, 1).normalize();
            Vec3 look = Vec3.directionFromRotation(0.0F, getYRot());
            // Both vectors are horizontal unit vectors, so a dot product above 0.3 means the hit
            // comes from within about 72 degrees of where the skeleton faces. Damage of 8 then
            // drops to 2.
            if (to.dot(look) > 0.3) {
                amount *= 0.25f;
                Vfx.at(level, Vfx.Kind.UNDEAD_MOVE,
                                position().add(look.scale(0.45)).add(0, 1.1, 0))
                        .dir(look).size(1.0).param(2).life(10).send();
                playSound(ModSounds.ARMOUR_STEP, 1.1f, 1.3f);
            }
        }
        boolean hurt = super.hurtServer(level, source, amount);
        // Short-circuiting means recentHits only rises for look 1 when it is hurt while neither
        // blocking nor attacking. The second such hit then raises a block with 60 percent chance.
        if (hurt && lookId() == 1 && !blocking() && !attacking() && isAlive()
                && ++recentHits >= 2 && random.nextFloat() < 0.6f) {
            block();
        }
        // Reset on every call, even when no damage is taken, so hits are forgotten only after 60
        // quiet ticks.
        hitDecay = 60;
        return hurt;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!(level() instanceof ServerLevel)) return;
        // Counters tick before the isNoAi return, so cooldowns and blocks still expire on a mob
        // without AI.
        if (blockTicks > 0 && --blockTicks == 0) stopTriggeredAnim("attack", "block");
        if (hitDecay > 0 && --hitDecay == 0) recentHits = 0;
        if (chargeWait > 0) chargeWait--;
        if (hopWait > 0) hopWait--;
        if (isNoAi()) return;
        LivingEntity t = getTarget();
        // Only look 0 charges. It must be on the ground, off cooldown and ready to attack, and it
        // never charges creative or spectator players.
        if (lookId() != 0 || t == null || chargeWait > 0 || !readyToAttack()
                || !onGround() || (t instanceof Player p && (p.isCreative() || p.isSpectator())))
            return;
        double d = distanceTo(t);
        // The target must be 4.5 to 9 blocks away, within 1.5 blocks of height and in sight.
        if (d > 4.5 && d < 9.0 && Math.abs(t.getY() - getY()) < 1.5 && hasLineOfSight(t))
            charge(t);
    }
    private void shoot(ServerLevel level, LivingEntity target) {
        ItemStack bow = new ItemStack(Items.BOW);
        AbstractArrow arrow = ProjectileUtil.getMobArrow(this, new ItemStack(Items.ARROW), 1f, bow);
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // Aims at a third of the target's height, then lifts by a fifth of the horizontal
        // distance. For example, 10 blocks flat adds 2 to dy.
        double dy = target.getY(0.3333) - arrow.getY();
        double flat = Math.sqrt(dx * dx + dz * dz);
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        Projectile.spawnProjectileUsingShoot(arrow, level, new ItemStack(Items.ARROW),
                dx, dy + flat * 0.2, dz, 1.6f, 14 - level.getDifficulty().getId() * 4);
        playSound(Undead.SKELETON_SHOOT, 1f, 0.9f + 0.2f * random.nextFloat());
    }

    @Override
    protected void attackAnims(AnimationController<UndeadMob> attack) {
        // The keys match the Blow names and the "block" key that block triggers and aiStep stops.
        attack.triggerableAnim("thrust", THRUST_ANIM)
                .triggerableAnim("slash", SLASH_ANIM)
                .triggerableAnim("shoot", SHOOT_ANIM)
                .triggerableAnim("sweep", SWEEP_ANIM)
                .triggerableAnim("charge", CHARGE_ANIM)
                .triggerableAnim("bash", BASH_ANIM)
                .triggerableAnim("hop", HOP_ANIM)
                .triggerableAnim("block", BLOCK_ANIM);
    }

    @Override protected double walkBps() { return WALK_BPS; }
    @Override protected double runBps() { return RUN_BPS; }

    @Override
    protected Optional<ResourceKey<LootTable>> lookLoot() {
        // Only the archer gets its own loot table; the other looks return empty.
        return archer() ? Optional.of(loot("entities/skeleton_archer")) : Optional.empty();
    }

    @Override protected int crumbleColor() { return 0xD9D1BC; }
    @Override protected int crumbleKind() { return 1; }

    @Override
    protected @Nullable SoundEvent getAmbientSound() { return Undead.SKELETON_AMBIENT; }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return Undead.SKELETON_HURT; }

    @Override
    protected SoundEvent getDeathSound() { return Undead.SKELETON_DEATH; }

    /**
     * Must stay declared after WALK_BPS and RUN_BPS. Static initialisers run in text order, so an
     * earlier position would read them as 0.
     */
    private static final Footsteps.Gait STEPS = Footsteps.Gait
            .walk(Footsteps.Family.BONE, WALK_BPS, 1.0, 2)
            .run(RUN_BPS, 0.6, 2, 3.0)
            .plainSpeed();

    @Override
    protected float nextStep() { return Footsteps.nextStep(this, STEPS); }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        Footsteps.play(this, STEPS, state);
    }

    /**
     * Keeps the archer between 6 and 14 blocks from its target, shooting when it has had sight
     * long enough and hopping away when it is too close.
     */
    static final class Archery extends Goal {
        private final UndeadSkeleton mob;
        private int repath, seen;

        Archery(UndeadSkeleton mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = mob.getTarget();
            // Stops when the target is cornered, handing over to the melee goal, and never runs
            // against creative or spectator players.
            return mob.archer() && t != null && t.isAlive() && !mob.rising()
                    && !mob.cornered()
                    && !(t instanceof Player p && (p.isCreative() || p.isSpectator()));
        }

        @Override
        public void start() {
            mob.setAggressive(true);
            seen = 0;
        }

        @Override
        public void stop() {
            mob.setAggressive(false);
            mob.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity t = mob.getTarget();
            if (t == null) return;
            mob.getLookControl().setLookAt(t, 30, 30);
            boolean sees = mob.getSensing().hasLineOfSight(t);
            // Saturates between 0 and 40, so regaining sight after losing it needs more than 5 net
            // ticks of sight before a shot.
            seen = sees ? Math.min(seen + 1, 40) : Math.max(seen - 1, 0);
            // While a blow or block is in progress, the archer stands still and does not start
            // another move.
            if (mob.busy()) {
                mob.getNavigation().stop();
                return;
            }
            double d = mob.distanceTo(t);
            // Far or hidden targets are chased, with the path renewed every 10 ticks. Targets
            // under 6 blocks trigger a retreat to a random point away every 20 ticks, and in
            // between the archer holds still.
            if (d > 14.0 || !sees) {
                if (--repath <= 0) {
                    repath = 10;
                    mob.getNavigation().moveTo(t, 1.0);
                }
            } else if (d < 6.0) {
                if (--repath <= 0) {
                    repath = 20;
                    Vec3 away = DefaultRandomPos.getPosAway(mob, 8, 4, t.position());
                    if (away != null) mob.getNavigation().moveTo(away.x, away.y, away.z, 1.15);
                }
            } else {
                mob.getNavigation().stop();
            }
            // Under 4.5 blocks a ready hop takes priority, and the return prevents a shot on the
            // same tick.
            if (d < 4.5 && mob.hopWait <= 0 && mob.onGround() && mob.readyToAttack()) {
                mob.getNavigation().stop();
                mob.hop(t);
                return;
            }
            if (sees && seen > 5 && mob.readyToAttack() && d <= 16.0) {
                mob.getNavigation().stop();
                // Turns the body to the head's yaw so the shot leaves where the archer is looking.
                mob.setYRot(mob.yHeadRot);
                mob.begin(SHOOT);
            }
        }
    }

    @Override
    protected int attackInterval() {
        // Archers wait 20 to 34 ticks between attacks; other looks wait 14.
        return archer() ? 20 + random.nextInt(15) : 14;
    }

    /**
     * Starts a shot directly, without the range, sight or readiness checks Archery makes.
     */
    public void shootNow() {
        begin(SHOOT);
    }
    @Override
    public float getVoicePitch() {
        // Clamps the inherited pitch to 0.85 to 1.15.
        return Mth.clamp(super.getVoicePitch(), 0.85f, 1.15f);
    }
}
