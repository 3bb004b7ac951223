package com.pelvanor.tempest.entity.cryptid;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Cryptid Hare, a nimble cryptid with the "ash" look.
 *
 * <p>{@code kick} is a back-kick and {@code stomp} leaps in for a landing shockwave;
 * {@code crystal} bursts around the hare when a crowd is near (or on a one-in-three
 * chance), and {@code bound} springs away after it has just been hurt.
 */
public class CryptidHare extends CryptidMob {

    private static final RawAnimation KICK = RawAnimation.begin().thenPlay("attack.kick");
    private static final RawAnimation STOMP = RawAnimation.begin().thenPlay("attack.stomp");
    /** Back-kick whatever is behind the hare. */
    static final Move KICK_MOVE = new Move("kick", 14, 7);
    /** Leap to close a far target, shockwave on landing. */
    static final Move STOMP_MOVE = new Move("stomp", 28, 5);
    /** Burst of crystal force around the hare. */
    static final Move CRYSTAL_MOVE = new Move("crystal", 22, 12);
    /** Spring backward away from the target to open distance. */
    static final Move BOUND_MOVE = new Move("bound", 16, 3);
    private static final RawAnimation CRYSTAL = RawAnimation.begin().thenPlay("attack.crystal");
    private static final RawAnimation BOUND = RawAnimation.begin().thenPlay("attack.bound");

    /** Crystal burst radius, blocks, before scaling with size. */
    static final double CRYSTAL_REACH = 5.0;
    /** Crystal burst damage multiplier over base. */
    static final float CRYSTAL_MULT = 0.8f;

    /** Move ids accepted by {@link #testMove}. */
    public static final String[] MOVES = {"kick", "stomp", "crystal", "bound"};

    private int crystalIn = 40;   // crystal cooldown, ticks
    private int boundIn = 20;     // bound cooldown, ticks

    public static final double HEALTH = 30.0;
    public static final double DAMAGE = 5.0;
    public static final double WALK_BPS = 1.25;   // blocks/sec
    public static final double RUN_BPS = 5.0;

    /** Stomp cooldown, ticks. */
    private int stompIn = 50;
    private boolean leaping;    // airborne from a stomp — track it for the landing shockwave
    private boolean airborne;   // seen off the ground this leap — so touch-down really is a landing
    private int leapTicks;

    public static final int LEAP_MAX = 200;

    public CryptidHare(EntityType<? extends CryptidHare> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.ATTACK_DAMAGE, DAMAGE)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3);
    }

    @Override protected double bornHealth() { return HEALTH; }
    @Override protected double bornDamage() { return DAMAGE; }
    @Override public String look() { return "ash"; }
    @Override protected double walkBps() { return WALK_BPS; }
    @Override protected double runBps() { return RUN_BPS; }
    private static final Footsteps.Gait STEPS =
            Footsteps.Gait.walk(Footsteps.Family.LIGHT_PAW, WALK_BPS, 0.60, 2)
                    .run(RUN_BPS, 0.50, 2, 0.80 * 2.5)
                    .plainSpeed();
    @Override protected Footsteps.Gait steps() { return STEPS; }

    /** Kick reach, scaled with size. */
    @Override
    protected double reach() { return 1.0 * getScale(); }

    @Override
    protected @Nullable Move close(LivingEntity target, double gap) {
        // Bound only fires from the ground and when hurtWithin(30) holds, and it blocks itself for
        // 120–179 ticks.
        if (boundIn <= 0 && hurtWithin(30) && onGround()) { boundIn = 120 + random.nextInt(60); return BOUND_MOVE; }   // a hit just landed — open up
        // A crowd nearby, or a one-in-three chance.
        if (crystalIn <= 0 && (near(4.0).size() >= 2 || random.nextInt(3) == 0)) return crystalMove();
        return KICK_MOVE;
    }

    /** Start the crystal cooldown and play its tell. */
    private Move crystalMove() {
        crystalIn = 110 + random.nextInt(60);
        // Pitch is 1/√scale, so a scale-4 hare plays at 0.5 pitch. The tell sounds when the move
        // is chosen, before impact.
        playSound(Cryptids.HARE_CRYSTAL, 1.3f, 1f / (float) Math.sqrt(getScale()));
        return CRYSTAL_MOVE;
    }

    @Override
    public String[] moves() { return MOVES; }

    @Override
    public void testMove(String move, LivingEntity target) {
        switch (move) {
            case "kick" -> kick(target);
            case "stomp" -> stomp(target);
            case "crystal" -> { face(target); setTarget(target); begin(crystalMove()); }
            // A test bound sets the fixed 120-tick cooldown, not the random one.
            case "bound" -> { face(target); setTarget(target); boundIn = 120; begin(BOUND_MOVE); }
            default -> throw new IllegalArgumentException("cryptid hare has no move " + move);
        }
    }

    @Override
    protected @Nullable Move far(LivingEntity target, double gap) {
        // Crystals first when the target is inside the burst — no footing needed.
        if (crystalIn <= 0 && gap <= 5.0 * getScale() - 1) return crystalMove();
        // Stomp needs the hare on the ground and a gap of 2.5 to 8 blocks.
        if (stompIn > 0 || gap < 2.5 || gap > 8.0 || !onGround()) return null;
        stompIn = 90 + random.nextInt(60);
        return STOMP_MOVE;
    }

    /** Start a kick; it hits whatever is behind the hare at impact. */
    public void kick(LivingEntity target) {
        face(target);
        setTarget(target);
        begin(KICK_MOVE);
    }

    /** Start a stomp: leap at impact, shockwave on landing. */
    public void stomp(LivingEntity target) {
        face(target);
        setTarget(target);
        stompIn = 90; // cooldown — don't chain leaps
        begin(STOMP_MOVE);
    }

    /** Turn the hare's back to the target, for the back-kick. */
    private void backTo(LivingEntity t) {
        face(t);
        // The hare faces the target and then turns 180°. Body and head are set too so all three
        // rotations agree.
        float yaw = net.minecraft.util.Mth.wrapDegrees(getYRot() + 180f);
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    @Override
    protected void during(ServerLevel level, Move m, int age, @Nullable LivingEntity target) {
        if (m == KICK_MOVE) {
            // Aiming follows the target through tick 6 and then freezes, so a target can still
            // step out of the kick's cone.
            if (age <= 6 && target != null) backTo(target);   // track the target, then lock the line
            return;
        }
    }

    /** Fire a stomp's shockwave on touch-down. */
    private void trackLeap(ServerLevel level) {
        if (!leaping) return;
        // LEAP_MAX caps tracking at 200 ticks.
        if (!isAlive() || isInWater() || ++leapTicks > LEAP_MAX) { leaping = false; return; }
        if (!onGround()) { airborne = true; return; }
        // A hare that stays grounded for 12 ticks never left the ground. Tracking then ends
        // without a shockwave.
        if (!airborne && leapTicks <= 12) return; // still on the ground that launched it
        leaping = false;
        if (airborne) shock(level);
    }

    /** The crystal burst: strikes everything in sight within the scaled radius around the hare. */
    private void burst(ServerLevel level) {
        Vfx.at(level, Vfx.Kind.CRYPTID_MAGICULES, position().add(0, getBbHeight() * 0.6, 0))
                .size(getScale()).param(5.0).life(14).send();
        double r = CRYSTAL_REACH * getScale();
        float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * CRYSTAL_MULT;
        for (LivingEntity e : near(r)) {
            // Distance is measured to the entity's near edge, and a target out of sight is
            // skipped.
            if (e.distanceTo(this) > r + e.getBbWidth() / 2f || !hasLineOfSight(e)) continue;
            strike(level, e, dmg, 0.4, 0.1);
        }
    }

    /** The stomp lands: a shockwave from the foot that hurts and knocks back those nearby. */
    private void shock(ServerLevel level) {
        // The search box reaches 1.5 blocks up and down from the feet.
        double r = 2.5 * getScale();
        Vfx.at(level, Vfx.Kind.CRYPTID_MAGICULES, position())
                .size(getScale()).param(3.0).life(16).send();
        playSound(Cryptids.HARE_KICK, 1.6f, 0.7f);   // a dull, low-pitched landing
        float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.1f;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(position(), position()).inflate(r, 1.5, r), this::harmable)) {
            if (e.position().distanceTo(position()) > r + e.getBbWidth() / 2f) continue;
            // Anything standing, lower, or at most 1.2 blocks above the hare's feet is hit, for
            // 1.1 × damage.
            if (e.onGround() || e.getY() - getY() <= 1.2) strike(level, e, dmg, 0.7, 0.35);   // those high in the air are spared
        }
    }

    @Override
    protected void impact(ServerLevel level, Move m, @Nullable LivingEntity target) {
        if (m == CRYSTAL_MOVE) { burst(level); return; }
        if (m == BOUND_MOVE) {
            // Spring away from the target (or backward when there is none).
            Vec3 away = target != null ? position().subtract(target.position()).multiply(1, 0, 1)
                    : Vec3.directionFromRotation(0, getYRot() + 180f);
            // With the target in the same column, the hare falls back to springing straight behind
            // itself.
            away = away.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, getYRot() + 180f) : away.normalize();
            Vec3 v = away.scale(0.55 + 0.25 * gravityShare());
            setDeltaMovement(v.x, 0.5, v.z);
            needsSync = true;
            // Min only shortens a longer stomp cooldown to 12 ticks. A shorter one is kept.
            stompIn = Math.min(stompIn, 12);   // a stomp can follow soon after the bound
            playSound(Cryptids.HARE_BOUND, 1.3f, 1f / (float) Math.sqrt(getScale()));
            Vfx.at(level, Vfx.Kind.CRYPTID_MAGICULES, position()).entity(this).size(getScale()).param(4.0).life(14).send();
            return;
        }
        if (m == STOMP_MOVE) {
            if (target != null) {
                face(target);
                // Arc at the target; the shockwave fires on landing.
                leapAt(target.position(), 0.62, 8.0);
                leaping = true;
                airborne = false;
                leapTicks = 0;
            }
            return;
        }
        Vec3 back = Vec3.directionFromRotation(0, getYRot() + 180f);
        // This covers the hare's half-width, the kick reach, and a 0.5-block margin, measured
        // against each target's near edge.
        double r = getBbWidth() / 2f + reach() + 0.5;
        boolean any = false;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(r, 1, r), this::harmable)) {
            Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
            double d = to.length();
            if (d > r + e.getBbWidth() / 2f) continue;
            // Within 0.4 blocks any direction counts, and this also avoids normalizing a near-zero
            // vector. Otherwise the target must lie within 75° of straight back. The clamp keeps
            // rounding from pushing acos outside its domain.
            if (d > 0.4 && Math.toDegrees(Math.acos(net.minecraft.util.Mth.clamp(to.normalize().dot(back), -1, 1))) > 75) continue;
            // A strong back-kick with heavy knockback.
            any |= strike(level, e, (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.3f, 1.9, 0.3);
        }
        // The sound only plays when at least one strike reports a hit.
        if (any) playSound(Cryptids.HARE_KICK, 1.3f, 1.0f);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (stompIn > 0) stompIn--;
        if (crystalIn > 0) crystalIn--;
        if (boundIn > 0) boundIn--;
        if (level() instanceof ServerLevel level) trackLeap(level);
    }

    @Override protected Item pelt() { return Cryptids.PELT; }
    @Override protected Item stone() { return Cryptids.HARE_STONE; }
    @Override protected @Nullable SoundEvent getAmbientSound() { return Cryptids.HARE_AMBIENT; }
    protected SoundEvent getHurtSound(DamageSource source) { return Cryptids.HARE_HURT; }
    protected SoundEvent getDeathSound() { return Cryptids.HARE_DEATH; }

    @Override
    protected void attackAnims(AnimationController<CryptidMob> attack) {
        attack.triggerableAnim("kick", KICK)
                .triggerableAnim("stomp", STOMP)
                .triggerableAnim("crystal", CRYSTAL)
                .triggerableAnim("bound", BOUND);
    }
}
