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
import com.pelvanor.tempest.vfx.Vfx;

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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Hell's Moth — a nocturnal flyer that sheds toxic dust.
 *
 * <p>DAY: with no target it settles on the ground and rests (gravity on). NIGHT:
 * wanders on the wing and hunts (hurt-by-others + a darkness-gated nearest-player target).
 *
 * <p>FIGHT:
 * <ul>
 *   <li>{@code dust}    — M   shed a dust cloud at melee: a hit + nausea/darkness.</li>
 *   <li>{@code gust}    — R   a wind gust onto foes below: a light hit + a shove outward.</li>
 *   <li>{@code trail}   — Mv  glides over the foe and leaves a dust line that lingers
 *       for a few seconds and applies nausea/darkness to anyone in it.</li>
 *   <li>{@code phantoms}— S   spawns a ring of short-lived dust "phantoms" that orbit the
 *       foe and burst with nausea/darkness when they touch someone, or fade on time-out.</li>
 * </ul>
 * The phantoms are {@code HellMoth}s flagged {@link #PHANTOM}: never saved, no loot or
 * experience, one health, and any hit makes them burst.
 */
public class HellMoth extends Monster implements GeoEntity {

    /** EP value of this beast. */
    public static final int EP = 7000;
    /** Size of the body dust-shed cloud. */
    public static final double DUST_RADIUS = 3.5;

    /** Palette keys — pale / dusk. */
    private static final String[] LOOKS = {"pale", "dusk"};

    private static final EntityDataAccessor<Integer> LOOK =
            SynchedEntityData.defineId(HellMoth.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> RESTING =
            SynchedEntityData.defineId(HellMoth.class, EntityDataSerializers.BOOLEAN);
    /** True on the short-lived swarm phantoms. */
    private static final EntityDataAccessor<Boolean> PHANTOM =
            SynchedEntityData.defineId(HellMoth.class, EntityDataSerializers.BOOLEAN);

    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("move.fly");
    private static final RawAnimation HOVER = RawAnimation.begin().thenLoop("misc.hover");
    private static final RawAnimation REST = RawAnimation.begin().thenLoop("misc.rest");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    // ── tuning (ticks) ───────────────────────────────────────────────────────────────
    /** Body dust cue → shed. */
    static final int DUST_CONTACT = 12, DUST_LENGTH = 24, DUST_COOLDOWN = 70;
    /** Wind gust cue → blow. */
    static final int GUST_CONTACT = 10, GUST_LENGTH = 20, GUST_COOLDOWN = 140;
    static final double GUST_RADIUS = 4.0, GUST_DEPTH = 6.0;
    /** Toxic trail: glide over the foe, then a lingering dust line along the stretch. */
    static final int TRAIL_CONTACT = 16, TRAIL_LENGTH = 20, TRAIL_LINGER = 60, TRAIL_COOLDOWN = 200;
    /** Phantom swarm: ring of short-lived drifters. */
    static final int SWARM_CONTACT = 14, SWARM_LENGTH = 28, SWARM_COOLDOWN = 520;
    static final int PHANTOM_LIFE = 160;
    static final double PHANTOM_ORBIT = 3.0;

    static final int DUST_COLOR = 0xD8CCEE;

    public static final List<JuraMoves.Move> MOVES = List.of(
            new JuraMoves.Move("dust", DUST_CONTACT, "M"),
            new JuraMoves.Move("gust", GUST_CONTACT, "R"),
            new JuraMoves.Move("trail", TRAIL_CONTACT, "Mv"),
            new JuraMoves.Move("phantoms", SWARM_CONTACT, "S"));

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** wander target + body dust-shed state */
    private @Nullable Vec3 wanderTo;
    /**
     * -1 means no shed in progress. 0 up to DUST_LENGTH counts the shed's ticks.
     */
    private int dusting = -1;
    /**
     * The first shed waits 40 ticks after spawn.
     */
    private int cooldown = 40;
    private int flutter;

    /** chosen move + elapsed move-ticks (-1 idle — ALWAYS reset between uses) + foe. */
    private String move = "";
    /**
     * -1 means idle. Otherwise it counts ticks since begin().
     */
    private int moveT = -1;
    /** per-move cooldowns, decremented every tick. */
    private int gustCd = 60, trailCd = 100, swarmCd = 200;
    private @Nullable LivingEntity moveFoe;
    /** trail pass anchors (glide from → to over the move). */
    private Vec3 passFrom = Vec3.ZERO, passTo = Vec3.ZERO;
    /** laid dust-line endpoints + how long it hangs. */
    private Vec3 lineFrom = Vec3.ZERO, lineTo = Vec3.ZERO;
    /**
     * Ticks left before the laid line fades. At 0 the line has no effect.
     */
    private int lineLeft;

    /** phantom state (server-side, phantom copies only) */
    private @Nullable LivingEntity phantomFoe;
    private Vec3 phantomAt = Vec3.ZERO;
    private float phantomAngle;
    private int phantomLife;

    public HellMoth(EntityType<? extends HellMoth> type, Level level) {
        super(type, level);
        this.xpReward = 15;
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 53.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.FLYING_SPEED, 0.30)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    // ── synced state ─────────────────────────────────────────────────────────────────

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LOOK, 0)
                .define(RESTING, false)
                .define(PHANTOM, false);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Look", entityData.get(LOOK));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // LOOK is clamped on load, set and read, so any stored or synced value still indexes LOOKS
        // (0 or 1).
        entityData.set(LOOK, Mth.clamp(input.getIntOr("Look", 0), 0, LOOKS.length - 1));
    }

    /** Palette key for the renderer. */
    public String look() {
        return LOOKS[Mth.clamp(entityData.get(LOOK), 0, LOOKS.length - 1)];
    }

    public void setLook(int look) {
        entityData.set(LOOK, Mth.clamp(look, 0, LOOKS.length - 1));
    }

    /** Resting on the ground? (gravity on + idle rig) */
    public boolean resting() {
        return entityData.get(RESTING);
    }

    public void setResting(boolean on) {
        entityData.set(RESTING, on);
        // Resting and gravity always switch together. A flying moth has no gravity.
        setNoGravity(!on);
    }

    public boolean isPhantom() {
        return entityData.get(PHANTOM);
    }

    /** Phantoms never persist and never drop/grant anything. */
    @Override
    public boolean shouldBeSaved() {
        return !isPhantom() && super.shouldBeSaved();
    }

    @Override
    protected boolean shouldDropLoot(ServerLevel level) {
        return !isPhantom() && super.shouldDropLoot(level);
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        return isPhantom() ? 0 : super.getBaseExperienceReward(level);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason reason, @Nullable SpawnGroupData groupData) {
        // light ART variety — most are pale, some dusk; zero stat/loot bearing.
        setLook(random.nextInt(3) == 0 ? 1 : 0);
        return super.finalizeSpawn(level, difficulty, reason, groupData);
    }

    // ── ai ───────────────────────────────────────────────────────────────────────────

    @Override
    protected void registerGoals() {
        // deliberately NO melee goal — the hunt is steered manually in customServerAiStep.
        // Targeting only.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // nocturnal: hunts only when it is dark outside, when a player strays within 20.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<Player>(this, Player.class, 10, true, false,
                (e, level) -> level.isDarkOutside() && distanceTo(e) < 20.0F));
    }

    /** No fall damage. */
    @Override
    public boolean causeFallDamage(double distance, float damageMultiplier, DamageSource source) {
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (isPhantom()) return; // phantoms steer + expire in their own tick
        LivingEntity target = getTarget();
        // Dead, creative and spectator targets are dropped before any decision.
        if (target != null && (!target.isAlive() || target instanceof Player p && (p.isCreative() || p.isSpectator()))) {
            setTarget(null);
            target = null;
        }
        // The dusting < 0 test lets a shed already under way finish in daylight before the moth
        // settles.
        boolean rest = target == null && level.isBrightOutside() && dusting < 0;
        if (rest) {
            if (!resting()) {
                if (onGround()) { setResting(true); }
                else {
                    // Sinks 1.5 blocks at a time until it touches ground. Only then does gravity
                    // come on.
                    steer(position().add(0.0, -1.5, 0.0), 0.12);
                }
            }
            return;
        }
        // Waking lifts off with a small upward kick so the moth doesn't drag along the ground once
        // gravity is off again.
        if (resting()) { setResting(false); setDeltaMovement(0.0, 0.25, 0.0); }
        if (cooldown > 0) cooldown--;
        if (++flutter % 14 == 0) {
            playSound(JuraBeasts.MOTH_FLUTTER, 0.5F, 0.9F + 0.2F * random.nextFloat());
        }
        // While a move runs, tickMoves owns the velocity. Returning here keeps steer and the
        // dust-shed from fighting it.
        if (moveT >= 0) {
            // mid-move: hover; lock the head unless trailing (the glide owns aim).
            if (moveFoe != null && !move.equals("trail")) getLookControl().setLookAt(moveFoe, 40.0F, 40.0F);
            return;
        }
        if (dusting >= 0) {
            dusting++;
            if (target != null) getLookControl().setLookAt(target, 40.0F, 40.0F);
            setDeltaMovement(getDeltaMovement().scale(0.7)); // plant to shed
            if (dusting == DUST_CONTACT) shedDust(level);
            if (dusting >= DUST_LENGTH) { dusting = -1; cooldown = DUST_COOLDOWN; }
            return;
        }
        if (target != null) {
            getLookControl().setLookAt(target, 30.0F, 30.0F);
            double d = distanceTo(target);
            Vec3 above = target.position().add(0.0, target.getBbHeight() + 1.2, 0.0);
            // close-quarters shed first; then the occasional phantom swarm; then a wind gust
            // onto a foe right below; then a toxic trail at mid range.
            if (cooldown <= 0 && d < 4.0) {
                dusting = 0; triggerAnim("action", "dust");
            } else {
                double flat = Math.sqrt(target.position().subtract(position()).horizontalDistanceSqr());
                // At most 1 in 40 per tick once the swarm cooldown is over and the foe is within
                // 14 blocks.
                if (swarmCd <= 0 && d < 14.0 && random.nextInt(40) == 0) {
                    startPhantoms(target);
                } else if (gustCd <= 0 && target.getY() < getY() - 0.8 && flat < 3.5 && hasLineOfSight(target)) {
                    // a close foe below gets blown off its feet
                    startGust(target);
                } else if (trailCd <= 0 && cooldown > 15 && d > 4.0 && d < 12.0
                        && hasLineOfSight(target) && random.nextInt(25) == 0) {
                    startTrail(target);
                } else if (cooldown <= 0) {
                    steer(above, 0.40); // press the dive
                } else {
                    // circle above the foe while cooling down.
                    float a = tickCount * 0.05F + getId();
                    steer(above.add(Mth.cos(a) * 5.0, 2.5, Mth.sin(a) * 5.0), 0.30);
                }
            }
            return;
        }
        // no foe: wander on the wing.
        if (wanderTo == null || position().distanceToSqr(wanderTo) < 2.0 || random.nextInt(200) == 0) {
            // Picks a spot within ±10 blocks on x and z. It hovers 3 to 8 blocks above the
            // motion-blocking surface there.
            BlockPos p = blockPosition().offset(random.nextInt(21) - 10, 0, random.nextInt(21) - 10);
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, p.getX(), p.getZ());
            wanderTo = new Vec3(p.getX() + 0.5, ground + 3 + random.nextInt(6), p.getZ() + 0.5);
        }
        steer(wanderTo, 0.18);
    }

    /**
     * Drives the velocity directly: lerp toward a speed-capped heading at the goal (with a
     * soft bob), and turn the body toward where it's going at a limited turn rate.
     */
    private void steer(Vec3 goal, double vmax) {
        Vec3 to = goal.subtract(position());
        double d = to.length();
        // Speed is min(vmax, d * 0.25), so the moth eases in within 4 × vmax of the goal. With
        // vmax 0.40 it holds full speed beyond 1.6 blocks and drops to 0.25 per tick at 1 block.
        // The d < 1e-3 guard avoids dividing by zero.
        Vec3 want = d < 1.0e-3 ? Vec3.ZERO
                : to.scale(Math.min(vmax, d * 0.25) / d);
        want = want.add(0.0, 0.03 * Mth.sin(tickCount * 0.4F), 0.0); // the soft moth-bob
        // Each tick closes 20% of the gap to the wanted velocity, which keeps turns and stops
        // smooth.
        setDeltaMovement(getDeltaMovement().lerp(want, 0.20));
        Vec3 v = getDeltaMovement();
        // Yaw is left alone when horizontal speed is under 0.01 per tick, so a pure hover or bob
        // doesn't spin the body.
        if (v.horizontalDistanceSqr() > 1.0e-4) {
            // atan2(z, x) minus 90 degrees converts the heading to Minecraft yaw. approachDegrees
            // caps the turn at 10 degrees per tick.
            float yaw = (float) (Mth.atan2(v.z, v.x) * (180.0F / (float) Math.PI)) - 90.0F;
            setYRot(Mth.approachDegrees(getYRot(), yaw, 10.0F));
            yBodyRot = getYRot();
        }
    }

    /** Body dust-shed: a toxic FORWARD cloud at melee ({@link Vfx.Kind#MOTH_DUST} dir = mist travel). */
    void shedDust(ServerLevel level) {
        Vec3 f = Vec3.directionFromRotation(getXRot(), getYRot());
        // The cloud centre sits 0.4 up and half a block ahead along the look direction.
        Vec3 at = position().add(0.0, 0.4, 0.0).add(f.scale(0.5));
        playSound(JuraBeasts.MOTH_DUST, 1.2F, 1.0F);
        Vfx.at(level, Vfx.Kind.MOTH_DUST, at).dir(f.add(0.0, -0.4, 0.0))
                .size(DUST_RADIUS).entity(this).life(60).send();
        // The box is only a coarse pre-filter. The real reach is 4 blocks (squared distance 16)
        // around the cloud centre, and the target also needs line of sight. Other HellMoths,
        // phantoms included, are never hit.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(DUST_RADIUS + 1.0),
                e -> e != this && e.isAlive() && !(e instanceof HellMoth)
                        && e.distanceToSqr(at) < 16.0 && hasLineOfSight(e))) {
            e.hurtServer(level, damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
            // Nausea lasts 160 ticks and darkness 80. Both are hidden-particle effects that still
            // show their icon.
            e.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 160, 0, false, false, true), this);
            e.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0, false, false, true), this);
        }
    }

    // ── moves ────────────────────────────────────────────────────────────────────────

    private void begin(String name, @Nullable LivingEntity foe, int contact) {
        // moveT starts at 0. tickMoves raises it to 1 on its first pass, so contact ticks count
        // from the next tick.
        move = name; moveT = 0; moveFoe = foe;
        triggerAnim("action", name);
        Tells.begin(this, name, contact); // telegraph the move
    }

    /** {@code gust} — a wind blow onto foes below: a light hit + a shove outward. */
    public void startGust(@Nullable LivingEntity foe) {
        gustCd = GUST_COOLDOWN;
        begin("gust", foe, GUST_CONTACT);
        playSound(JuraBeasts.MOTH_FLUTTER, 1.0F, 0.7F);
    }

    /** {@code trail} — glide over the foe, leaving a lingering toxic-dust line. */
    public void startTrail(@Nullable LivingEntity foe) {
        trailCd = TRAIL_COOLDOWN;
        // The direction is flattened to the horizontal plane. With no foe, or a foe straight
        // below, it falls back to the current facing.
        Vec3 f = foe != null
                ? foe.position().subtract(position()).multiply(1, 0, 1)
                : Vec3.directionFromRotation(0, getYRot());
        f = f.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0, getYRot()) : f.normalize();
        Vec3 over = foe != null
                ? foe.position().add(0.0, foe.getBbHeight() + 0.9, 0.0)
                : position().add(f.scale(4.0));
        passFrom = position();
        // Ending 4 blocks past the point above the foe carries the glide fully across it.
        passTo = over.add(f.scale(4.0)); // glide THROUGH the foe off the other side
        begin("trail", foe, TRAIL_CONTACT);
        playSound(JuraMoves.WINGS, 1.0F, 1.3F);
    }

    /** {@code phantoms} — a ring of short-lived dust bodies orbiting the foe. */
    public void startPhantoms(@Nullable LivingEntity foe) {
        swarmCd = SWARM_COOLDOWN;
        begin("phantoms", foe, SWARM_CONTACT);
        playSound(JuraBeasts.MOTH_FLUTTER, 1.2F, 0.6F);
    }

    private void tickMoves(ServerLevel level) {
        if (gustCd > 0) gustCd--;
        if (trailCd > 0) trailCd--;
        if (swarmCd > 0) swarmCd--;
        // The line outlives the move. It re-applies on each tick where lineLeft is a multiple of 5
        // (55, 50 … 0), which is 12 more times after layLine's first pass.
        if (lineLeft > 0) {
            lineLeft--;
            if (lineLeft % 5 == 0) dustLine(level);
        }
        if (moveT < 0) return;
        moveT++;
        // A dead foe counts as no foe, so contact effects fall back to their no-foe positions.
        LivingEntity foe = moveFoe != null && moveFoe.isAlive() ? moveFoe : null;
        switch (move) {
            case "gust" -> {
                setDeltaMovement(getDeltaMovement().scale(0.6)); // plant to blow
                if (moveT == GUST_CONTACT) gust(level);
                if (moveT >= GUST_LENGTH) endMove();
            }
            case "trail" -> {
                if (moveT >= 2 && moveT <= TRAIL_CONTACT) {
                    // k runs from 1/15 at moveT 2 to exactly 1.0 at TRAIL_CONTACT (16), so the
                    // glide reaches passTo on the contact tick, the same tick the line is laid.
                    double k = (moveT - 1) / (double) (TRAIL_CONTACT - 1);
                    Vec3 want = passFrom.lerp(passTo, k);
                    Vec3 step = want.subtract(position());
                    // Moving with MoverType.SELF respects block collisions, so a wall can stop the
                    // glide short. layLine then uses the actual position as the line's far end.
                    move(MoverType.SELF, step); // drive the glide directly
                    // Velocity is zeroed because this tick's position is set by the glide. Any
                    // leftover speed would carry the moth past the lerped point.
                    setDeltaMovement(Vec3.ZERO); // no leftover velocity during the move
                    if (step.horizontalDistanceSqr() > 1.0e-4) {
                        float yaw = (float) (Mth.atan2(step.z, step.x) * (180.0F / (float) Math.PI)) - 90.0F;
                        setYRot(yaw);
                        yBodyRot = yaw;
                    }
                }
                if (moveT == TRAIL_CONTACT) layLine(level, foe);
                if (moveT >= TRAIL_LENGTH) endMove();
            }
            case "phantoms" -> {
                setDeltaMovement(getDeltaMovement().scale(0.6));
                if (moveT == SWARM_CONTACT) castPhantoms(level, foe);
                if (moveT >= SWARM_LENGTH) endMove();
            }
            // Any unknown move name ends at once, so moveT can't stay stuck above -1.
            default -> endMove();
        }
    }

    private void endMove() {
        move = ""; moveT = -1; moveFoe = null; // ALWAYS reset + clear the foe
        // Every move leaves at least 30 ticks before the next body shed.
        cooldown = Math.max(cooldown, 30);
    }

    /** The wind gust: a {@link Vfx.Kind#DRAGON_GUST} ring at the feet, clip + shove off. */
    void gust(ServerLevel level) {
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(getX()), Mth.floor(getZ()));
        // The ring is drawn on the surface under the moth, or at its own height if it is below
        // that surface, for example under a roof.
        double gy = Math.min(getY(), ground);
        playSound(JuraMoves.WINGS, 1.8F, 0.75F);
        Vfx.at(level, Vfx.Kind.DRAGON_GUST, new Vec3(getX(), gy, getZ()))
                .size(GUST_RADIUS).param(0.0).life(24).send();
        // Only targets in a cylinder are hit: horizontal radius GUST_RADIUS, feet between
        // GUST_DEPTH below the moth and 0.5 above it, and in line of sight.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(GUST_RADIUS, GUST_DEPTH, GUST_RADIUS),
                e -> e != this && e.isAlive() && !(e instanceof HellMoth)
                        && e.getY() < getY() + 0.5 && e.getY() > getY() - GUST_DEPTH
                        && e.position().subtract(position()).horizontalDistanceSqr() < GUST_RADIUS * GUST_RADIUS
                        && hasLineOfSight(e))) {
            // The shove points horizontally and vertically away from the moth's position.
            Vec3 out = e.position().subtract(position());
            Guard.hit(this, e, 0.5F, t -> BeastKit.shove(t, 1.5, out));
        }
    }

    /** The dust line: one visual along the glide + a lingering area. */
    private void layLine(ServerLevel level, @Nullable LivingEntity foe) {
        // The line sits at 70% of the foe's height, or 1.5 below passTo with no foe. Both ends
        // share this y, so the line is level.
        double y = foe != null ? foe.getY() + foe.getBbHeight() * 0.7 : passTo.y - 1.5;
        lineFrom = new Vec3(passFrom.x, y, passFrom.z);
        // The far end is where the glide actually stopped, not passTo.
        lineTo = new Vec3(getX(), y, getZ());
        lineLeft = TRAIL_LINGER;
        playSound(JuraBeasts.MOTH_DUST, 1.2F, 1.2F);
        // a single effect covers the whole line for its lifetime
        JuraMoves.fx(level, 3, lineFrom)
                .dir(lineTo.subtract(lineFrom)).color(DUST_COLOR).life(TRAIL_LINGER).send();
        dustLine(level);
    }

    /** Affect anyone caught in the lingering line — nausea + darkness, re-applied while it lasts. */
    private void dustLine(ServerLevel level) {
        Vec3 ab = lineTo.subtract(lineFrom);
        // The 1e-4 floor keeps the projection finite when both ends coincide.
        double len2 = Math.max(1.0e-4, ab.lengthSqr());
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(lineFrom, lineTo).inflate(1.5),
                e -> e != this && e.isAlive() && !(e instanceof HellMoth))) {
            Vec3 p = e.position().add(0.0, e.getBbHeight() * 0.5, 0.0);
            // Projects the body centre onto the segment and clamps it to the ends. A hit needs
            // that centre within 1.4 blocks, which the 1.5 box inflation covers.
            double k = Mth.clamp(p.subtract(lineFrom).dot(ab) / len2, 0.0, 1.0);
            if (p.distanceToSqr(lineFrom.add(ab.scale(k))) > 1.4D * 1.4D) continue;
            e.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 80, 0, false, false, true), this);
            // The 80- and 30-tick effects outlast the 5-tick re-application, so someone standing
            // in the line stays affected until it fades.
            e.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 30, 0, false, false, true), this);
        }
    }

    /** The phantom swarm: 3 dust bodies materialise in a ring around the foe. */
    private void castPhantoms(ServerLevel level, @Nullable LivingEntity foe) {
        // With no foe the ring centres 4 blocks ahead of the caster and 2 below.
        Vec3 at = foe != null ? foe.position()
                : position().add(Vec3.directionFromRotation(0, getYRot()).scale(4.0)).add(0, -2, 0);
        playSound(JuraMoves.WINGS, 1.5F, 0.6F);
        playSound(JuraBeasts.MOTH_DUST, 1.0F, 0.8F);
        // The start angle is random. The three phantoms then sit 120 degrees apart at
        // PHANTOM_ORBIT.
        float a0 = random.nextFloat() * Mth.TWO_PI;
        for (int k = 0; k < 3; k++) {
            HellMoth p = JuraBeasts.HELL_MOTH.create(level, EntitySpawnReason.MOB_SUMMONED);
            // If creation fails, the remaining phantoms of this cast are skipped.
            if (p == null) return;
            float a = a0 + Mth.TWO_PI * k / 3.0F;
            Vec3 spot = at.add(Mth.cos(a) * PHANTOM_ORBIT, (foe != null ? foe.getBbHeight() : 1.8) + 0.6, Mth.sin(a) * PHANTOM_ORBIT);
            p.snapTo(spot.x, spot.y, spot.z, getYRot(), 0);
            p.setLook(entityData.get(LOOK)); // the same palette as the caster
            // The flag is set before addFreshEntity, so the phantom's first tick already runs
            // tickPhantom and it is never saved.
            p.entityData.set(PHANTOM, true);
            // These fields are plain server-side state, neither synced nor saved. That is enough
            // because phantoms never persist.
            p.phantomFoe = foe; p.phantomAt = at; p.phantomAngle = a; p.phantomLife = PHANTOM_LIFE;
            p.setHealth(1.0F);
            level.addFreshEntity(p);
            Vfx.at(level, Vfx.Kind.MOTH_DUST, spot).dir(new Vec3(0, -0.3, 0)).size(1.2).life(24).send();
        }
    }

    /** Phantom brain: tick-life, orbit the foe (slow vertical bob), burst on contact or expiry. */
    private void tickPhantom(ServerLevel level) {
        // phantomLife 160 ticks is an 8-second life.
        if (--phantomLife <= 0) { burst(level, false); return; }
        // If the foe dies, the phantom keeps orbiting the spot where it was cast.
        LivingEntity foe = phantomFoe != null && phantomFoe.isAlive() ? phantomFoe : null;
        Vec3 c = foe != null ? foe.position() : phantomAt;
        double h = foe != null ? foe.getBbHeight() : 1.8;
        // 0.07 radians per tick makes a full orbit in about 90 ticks. The height bobs ±0.4 twice
        // per orbit.
        phantomAngle += 0.07F; // advance along the orbit
        steer(c.add(Mth.cos(phantomAngle) * PHANTOM_ORBIT, h + 0.4 + 0.4 * Mth.sin(phantomAngle * 2.0F),
                Mth.sin(phantomAngle) * PHANTOM_ORBIT), 0.35);
        if (++flutter % 14 == 0) playSound(JuraBeasts.MOTH_FLUTTER, 0.4F, 1.1F);
        // Touching means any living non-HellMoth within 0.2 blocks of the phantom's box.
        if (!level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.2),
                e -> e != this && e.isAlive() && !(e instanceof HellMoth)).isEmpty()) {
            burst(level, true);
        }
    }

    /** A phantom's end: the dust blooms (nausea + darkness if it was touched) and it's gone. */
    private void burst(ServerLevel level, boolean touched) {
        Vec3 at = position().add(0.0, getBbHeight() * 0.5, 0.0);
        playSound(JuraBeasts.MOTH_DUST, touched ? 1.0F : 0.5F, 1.4F);
        Vfx.at(level, Vfx.Kind.MOTH_DUST, at).dir(new Vec3(0, -0.4, 0))
                .size(touched ? 2.0 : 1.0).life(touched ? 40 : 24).send();
        if (touched) {
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(2.2), e -> e.isAlive() && !(e instanceof HellMoth)
                            && e.distanceToSqr(at) < 2.2 * 2.2)) {
                e.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 100, 0, false, false, true), this);
                e.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 50, 0, false, false, true), this);
            }
        }
        // discard removes the phantom with no death, loot or death animation.
        discard();
    }

    /** Force a dust-shed now. */
    public void dustNow() {
        dusting = 0; triggerAnim("action", "dust");
    }

    /** A hit phantom bursts and takes no damage; a resting moth wakes up. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // isRemoved stops a second hit in the same tick from bursting the phantom twice. Returning
        // true registers the hit while health stays at one.
        if (isPhantom()) { if (!isRemoved()) burst(level, true); return true; }
        if (resting()) setResting(false);
        return super.hurtServer(level, source, amount);
    }

    // ── tick ─────────────────────────────────────────────────────────────────────────

    private final BeastKit.Show show = new BeastKit.Show();

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel level) {
            // Phantoms return before show and tickMoves, so they never run moves, cooldowns or a
            // trail line.
            if (isPhantom()) { tickPhantom(level); return; }
            show.tick();
            tickMoves(level);
        }
    }

    /** Staged showcase cue: dust cue 12 → its shed. */
    public void perform(String action) {
        switch (action) {
            case "gust" -> startGust(getTarget());
            case "trail" -> startTrail(getTarget());
            case "phantoms" -> startPhantoms(getTarget());
            default -> {
                triggerAnim("action", action);
                if (action.equals("dust")) {
                    // A staged dust runs only through the scheduled shed. It leaves dusting and
                    // the shed cooldown untouched, unlike the hunt path.
                    show.schedule(DUST_CONTACT, () -> {
                        Level l = level();
                        if (l instanceof ServerLevel s) shedDust(s);
                    });
                }
            }
        }
    }

    // ── sound ────────────────────────────────────────────────────────────────────────

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return resting() ? null : JuraBeasts.MOTH_FLUTTER; // silent while resting
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return JuraBeasts.MOTH_HURT;
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        return JuraBeasts.MOTH_DEATH;
    }

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        // The hurt clip only plays outside a move, so it doesn't replace a move's clip on the
        // shared action controller.
        if (isAlive() && moveT < 0) triggerAnim("action", "hurt");
    }

    @Override
    protected void tickDeath() {
        // Gravity comes back on even if the moth was flying, so the body drops while the death
        // plays out.
        setNoGravity(false); // it falls when dying
        BeastKit.quietDeath(this, 30, DUST_COLOR);
    }

    // ── animation ────────────────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("base", 5, test -> {
            test.setControllerSpeed(1.0F);
            if (isDeadOrDying()) return test.setAndContinue(DIE);
            if (resting()) return test.setAndContinue(REST);
            double dx = getX() - xo, dy = getY() - yo, dz = getZ() - zo;
            // Displacement per tick times 20 gives blocks per second. Above 1.5 (0.075 per tick)
            // the fly loop plays, otherwise the hover.
            double v = Math.sqrt(dx * dx + dy * dy + dz * dz) * 20.0;
            return test.setAndContinue(v > 1.5 ? FLY : HOVER);
        }));
        // This controller plays only triggered clips. Its idle state is STOP.
        controllers.add(new AnimationController<>("action", 0, test -> PlayState.STOP)
                .triggerableAnim("dust", RawAnimation.begin().thenPlay("attack.dust"))
                .triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt"))
                .triggerableAnim("gust", RawAnimation.begin().thenPlay("attack.gust"))
                .triggerableAnim("trail", RawAnimation.begin().thenPlay("move.dash"))
                .triggerableAnim("phantoms", RawAnimation.begin().thenPlay("attack.phantoms")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
