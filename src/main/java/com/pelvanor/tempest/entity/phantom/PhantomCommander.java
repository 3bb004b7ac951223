package com.pelvanor.tempest.entity.phantom;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A phantom mid-boss. It parries melee hits coming from the front, blocks
 * projectiles from the front with a barrier, flares and blinks beside its
 * target, and can throw its soul at a target to possess it, pulling it closer
 * for a while. It leads a squad of soldiers and can call more.
 * <p>
 * The moves play on the {@code attack} layer.
 * <ul>
 *   <li>{@code punch} - a jab.</li>
 *   <li>{@code flare} - a slam, with a blink beside or behind the target
 *       partway through.</li>
 *   <li>{@code possess} - the soul is thrown at the target. On a hit the
 *       target is weakened, {@link #possessed()} is set, and it is pulled
 *       toward the commander for {@link #POSSESS_TICKS} ticks.</li>
 *   <li>{@code parry} / {@code barrier} - only play their animations when
 *       called as a move.</li>
 * </ul>
 */
public class PhantomCommander extends PhantomMob {

    private static final RawAnimation PUNCH = RawAnimation.begin()
        .thenPlay("attack.punch");
    private static final RawAnimation PARRY = RawAnimation.begin()
        .thenPlay("attack.parry");
    private static final RawAnimation FLARE = RawAnimation.begin()
        .thenPlay("attack.flare");
    private static final RawAnimation BARRIER = RawAnimation.begin()
        .thenPlay("attack.barrier");
    private static final RawAnimation COMMAND = RawAnimation.begin()
        .thenPlay("misc.command");

    static final PhantomMob.Move PUNCH_MOVE = new PhantomMob.Move("punch", 16, 8);
    static final PhantomMob.Move FLARE_MOVE = new PhantomMob.Move("flare", 20, 14);
    static final PhantomMob.Move POSSESS_MOVE = new PhantomMob.Move("possess", 30, 14);

    private static final RawAnimation POSSESS = RawAnimation.begin()
        .thenPlay("attack.possess");

    /** How long a possession (and its weakness) lasts, in ticks. */
    public static final int POSSESS_TICKS = 60;

    /** How hard the possessed entity is pulled toward the commander each tick. */
    static final double DRAG = 0.13;
    /** Damage the thrown soul deals on a hit. */
    static final float POSSESS_HIT = 4F;

    /**
     * The names must match the cases in testMove.
     */
    public static final String[] MOVES = {
        "punch", "flare", "possess", "parry", "barrier"
    };

    /** Ticks until the possess move may be chosen again. */
    private int possessIn = 40;
    private int possessedUntil;

    @Nullable
    private LivingEntity possessed;

    /** The tick of the flare move at which the blink happens. */
    public static final int BLINK_AT = 9;
    /** The share of a hit that still gets through a successful parry. */
    public static final float PARRY_SHARE = 0.33333334F;
    /** The chance that a hit from the front is parried. */
    public static final float PARRY_CHANCE = 0.5F;
    /** Soldiers called in on a natural or spawn-item spawn. */
    public static final int SQUAD = 2;

    /**
     * At 20 ticks a second the first flare comes after at least 3 seconds. Possess can come first,
     * after 2 seconds.
     */
    private int flareIn = 60;
    private int guardIn;

    public PhantomCommander(EntityType<? extends PhantomCommander> type, Level level) {
        super(type, level);
        this.xpReward = 30;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 90D)
            .add(Attributes.ATTACK_DAMAGE, 11D)
            .add(Attributes.FLYING_SPEED, 0.5D)
            .add(Attributes.MOVEMENT_SPEED, 0.3D)
            .add(Attributes.FOLLOW_RANGE, 40D)
            .add(Attributes.ARMOR, 8D)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.6D);
    }

    @Override
    public String look() {
        return "slate";
    }

    @Override
    public boolean leads() {
        return true;
    }

    @Override
    protected double floatHeight() {
        return 0.3D;
    }

    @Override
    protected double reach() {
        return 1.4D;
    }

    @Override
    protected void commanded() {
        triggerAnim("attack", "command");
    }

    /**
     * Natural and spawn-item spawns bring a squad along; any other spawn comes
     * alone.
     */
    @Override
    public SpawnGroupData finalizeSpawn(
        ServerLevelAccessor level, DifficultyInstance difficulty,
        EntitySpawnReason reason, @Nullable SpawnGroupData data
    ) {
        SpawnGroupData out = super.finalizeSpawn(level, difficulty, reason, data);
        if (reason == EntitySpawnReason.NATURAL
            || reason == EntitySpawnReason.SPAWN_ITEM_USE) {
            callSquad(level.getLevel(), SQUAD);
        }
        return out;
    }

    /**
     * Spawns soldiers in free spots around the commander; each follows it and
     * takes over its current target.
     */
    public void callSquad(ServerLevel level, int count) {
        for (int i = 0; i < count; i++) {
            PhantomSoldier s = Phantoms.SOLDIER.create(
                level, EntitySpawnReason.REINFORCEMENT
            );
            // A soldier that fails to be created is skipped, not retried, so fewer than count may
            // arrive.
            if (s == null) {
                continue;
            }
            s.follow(this, i);
            Vec3 p = s.freePlaceIn(this);
            s.snapTo(p.x, p.y, p.z, getYRot(), 0F);
            s.finalizeSpawn(
                level, level.getCurrentDifficultyAt(s.blockPosition()),
                EntitySpawnReason.REINFORCEMENT, null
            );
            // Soldiers of a persistent commander are kept from despawning too.
            if (isPersistenceRequired()) {
                s.setPersistenceRequired();
            }
            if (getTarget() != null) {
                s.setTarget(getTarget());
            }
            // The soldier is added to the world only after it is placed and set up.
            level.addFreshEntity(s);
        }
    }

    // -- The move list --------------------------------------------------

    @Override
    protected PhantomMob.@Nullable Move close(LivingEntity target) {
        return PUNCH_MOVE;
    }

    @Override
    protected PhantomMob.@Nullable Move far(LivingEntity target, double distance) {
        // Possess is checked before flare. It needs no one already possessed and a distance of 4
        // to 16. The cooldown is redrawn between 200 and 279 ticks.
        if (possessIn <= 0 && distance >= 4D && distance <= 16D && possessed == null) {
            possessIn = 200 + random.nextInt(80);
            return POSSESS_MOVE;
        }
        // The flare needs 5 to 14 blocks. The cooldown between 120 and 179 ticks is spent as soon
        // as it is chosen, and the flare effect plays at that moment.
        if (flareIn > 0 || distance < 5D || distance > 14D) {
            return null;
        }
        flareIn = 120 + random.nextInt(60);
        flareUp();
        return FLARE_MOVE;
    }

    /**
     * The flare effect and sound, shown at the commander's current position
     * before the blink.
     */
    private void flareUp() {
        if (level() instanceof ServerLevel level) {
            Vfx.at(level, Vfx.Kind.PHANTOM_FLARE, position())
                .entity(this)
                .size(getBbHeight())
                .param(0D)
                .life(9)
                .send();
        }
        playSound(Phantoms.FLARE, 1.4F, 0.9F);
    }

    /** Starts the possess move against the target right away. */
    public void possess(LivingEntity target) {
        face(target);
        setTarget(target);
        // A fixed cooldown. This path skips the distance window and the already-possessed check of
        // far().
        possessIn = 200;
        begin(POSSESS_MOVE);
    }

    @Override
    public String[] moves() {
        return MOVES;
    }

    @Override
    public void testMove(String move, LivingEntity target) {
        switch (move) {
            case "punch" -> punch(target);
            case "flare" -> flare(target);
            case "possess" -> possess(target);
            case "parry" -> triggerAnim("attack", "parry");
            case "barrier" -> triggerAnim("attack", "barrier");
            default -> throw new IllegalArgumentException(
                "phantom commander has no move " + move
            );
        }
    }

    /** The entity currently possessed, or null. */
    @Nullable
    public LivingEntity possessed() {
        return possessed;
    }

    public void punch(LivingEntity target) {
        face(target);
        setTarget(target);
        begin(PUNCH_MOVE);
    }

    public void flare(LivingEntity target) {
        face(target);
        setTarget(target);
        // A fixed cooldown, with no distance window.
        flareIn = 120;
        flareUp();
        begin(FLARE_MOVE);
    }

    // -- The flare: hit, then blink ----------------------------------------

    @Override
    protected void during(
        ServerLevel level, PhantomMob.Move m, int age,
        @Nullable LivingEntity target
    ) {
        // Runs only on the flare's BLINK_AT tick, and only while its target lives.
        if (m != FLARE_MOVE || age != BLINK_AT || target == null
            || !target.isAlive()) {
            return;
        }
        Vec3 from = position();
        // Beside the target on a random side, then the other side, then behind
        // it: the first spot with room wins.
        Vec3 way = new Vec3(
            target.getX() - from.x, 0D, target.getZ() - from.z
        );
        // A near-zero horizontal direction (target straight above or below) would put all three
        // tries on the target's own spot, so a fixed axis stands in.
        way = way.lengthSqr() < 1.0E-4D ? new Vec3(0D, 0D, 1D) : way.normalize();
        // This is the direction rotated 90 degrees in the horizontal plane. The random sign picks
        // which side is tried first.
        Vec3 side = new Vec3(-way.z, 0D, way.x)
            .scale(random.nextBoolean() ? 1D : -1D);
        // Edge-to-edge gap of 0.6 blocks. For example, two widths of 0.6 give (0.6 + 0.6) / 2 +
        // 0.6 = 1.2 blocks between centres.
        double off = (getBbWidth() + target.getBbWidth()) / 2F + 0.6D;
        Vec3[] tries = {
            target.position().add(side.scale(off)).add(way.scale(-0.3D)),
            target.position().add(side.scale(-off)).add(way.scale(-0.3D)),
            target.position().add(way.scale(-off))
        };
        for (Vec3 at : tries) {
            // The box is tested 0.25 higher, matching the lift in teleportTo below. The two
            // offsets must stay equal or the checked spot is not the one used.
            if (!level.noCollision(
                this, getBoundingBox().move(
                    at.add(0D, 0.25D, 0D).subtract(position())
                )
            )) {
                continue;
            }
            // Effects and sound come only after a free spot is found. If none of the three has
            // room, there is no blink and no effect, and the flare hit still follows.
            Vfx.at(level, Vfx.Kind.PHANTOM_FLARE, from)
                .size(getBbHeight())
                .param(0D)
                .life(2)
                .send();
            teleportTo(at.x, at.y + 0.25D, at.z);
            face(target);
            Vfx.at(level, Vfx.Kind.PHANTOM_FLARE, position())
                .size(getBbHeight())
                .param(1D)
                .life(8)
                .send();
            playSound(Phantoms.BLINK, 1.3F, 1F);
            return;
        }
    }

    @Override
    protected void impact(
        ServerLevel level, PhantomMob.Move m, @Nullable LivingEntity target
    ) {
        // Possess is handled before the target checks because the soul is thrown even with no
        // target, along the look direction.
        if (m == POSSESS_MOVE) {
            loosePossession(level, target);
            return;
        }
        float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean flare = m == FLARE_MOVE;
        if (target == null || !target.isAlive() || !harmable(target)) {
            return;
        }
        // Out of reach is a miss; the flare reaches a little further.
        if (!inReach(target) && !(flare && distanceTo(target) < 3.5D)) {
            return;
        }
        face(target);
        // The flare deals 85 % of attack damage, so 11 gives 9.35.
        if (!strike(
            level, target, damageSources().mobAttack(this),
            flare ? dmg * 0.85F : dmg, flare ? 1.3D : 1.7D, flare ? 0.75D : 0.25D
        )) {
            // The flash and sound appear only on a hit that landed.
            return;
        }
        Vec3 at = target.position().add(0D, target.getBbHeight() * 0.55D, 0D);
        // Barrier flash where the hit landed, facing the way the commander looks.
        Vfx.at(level, Vfx.Kind.PHANTOM_BARRIER, at)
            .dir(Vec3.directionFromRotation(0F, getYRot()))
            .size(1D)
            .param(2D)
            .life(10)
            .send();
        playSound(Phantoms.PUNCH, 1.4F, flare ? 0.85F : 1F);
    }

    // -- Possession ----------------------------------------------------------

    /**
     * Throws the soul at the target; a hit weakens it and starts the
     * possession.
     */
    private void loosePossession(
        ServerLevel level, @Nullable LivingEntity target
    ) {
        Vec3 from = position()
            .add(Vec3.directionFromRotation(0F, yBodyRot).scale(0.5D))
            .add(0D, getBbHeight() * 0.6D, 0D);
        Vec3 aim = target != null
            ? target.getBoundingBox().getCenter().subtract(from)
            : Vec3.directionFromRotation(getXRot(), getYRot());
        // A near-zero aim, with the target's centre at the throw point, falls back to the
        // horizontal facing.
        if (aim.lengthSqr() < 1.0E-4D) {
            aim = Vec3.directionFromRotation(0F, getYRot());
        }
        playSound(Phantoms.POSSESS, 1.6F, 0.9F + 0.1F * random.nextFloat());
        loose(
            level, from, aim.normalize().scale(0.7D), 20D, 0.5D,
            Vfx.Kind.SPLIT_BODY, (hit, at) -> {
                // The soul may land after the commander has died. Then, and on a miss (null),
                // nothing happens.
                if (hit == null || !isAlive()) {
                    return;
                }
                if (!strike(
                    level, hit, damageSources().indirectMagic(this, this),
                    POSSESS_HIT, 0D, 0D
                )) {
                    // If the strike fails, there is no weakness and no possession.
                    return;
                }
                // Amplifier 1 is Weakness II, lasting as long as the possession.
                hit.addEffect(new MobEffectInstance(
                    MobEffects.WEAKNESS, POSSESS_TICKS, 1
                ), this);
                // A later hit replaces the reference. The earlier entity is then no longer pulled,
                // but its weakness and shade keep running.
                possessed = hit;
                // The pull lasts through tick possessedUntil inclusive. For example, a hit at tick
                // 1000 is last pulled at tick 1060.
                possessedUntil = tickCount + POSSESS_TICKS;
                // Shade on the possessed entity.
                Vfx.at(level, Vfx.Kind.PHANTOM_SHADE, hit.position())
                    .entity(hit)
                    .size(hit.getBbHeight())
                    .param(3D)
                    .life(POSSESS_TICKS)
                    .send();
                // Link from the commander to it.
                Vfx.at(level, Vfx.Kind.PHANTOM_SHADE, position())
                    .entity(this)
                    .target(hit)
                    .param(5D)
                    .life(POSSESS_TICKS)
                    .send();
                level.playSound(
                    null, hit.getX(), hit.getY(), hit.getZ(),
                    Phantoms.CLING, getSoundSource(), 1.2F, 0.8F
                );
            }
        );
    }

    /**
     * Pulls the possessed entity toward the commander every tick, until the
     * possession runs out, either of them dies, or they are more than 24
     * blocks apart.
     */
    private void drag() {
        LivingEntity p = possessed;
        if (p == null) {
            return;
        }
        // Clearing the reference is what lets far() pick possess again.
        if (!isAlive() || !p.isAlive() || tickCount > possessedUntil
            || p.distanceTo(this) > 24F) {
            possessed = null;
            return;
        }
        Vec3 to = new Vec3(getX() - p.getX(), 0D, getZ() - p.getZ());
        // Inside combined half-widths plus 1.2 the pull pauses but the possession goes on. Two
        // widths of 0.6 stop it at 1.8 blocks.
        if (to.length() < (getBbWidth() + p.getBbWidth()) / 2F + 1.2D) {
            // Close enough: stop pulling.
            return;
        }
        // Each tick adds 0.13 to the horizontal velocity, so the pull builds up against the
        // entity's own friction.
        Vec3 f = to.normalize().scale(DRAG);
        p.push(f.x, 0D, f.z);
        p.needsSync = true;
        // For a player the velocity is also flagged for sending, but only on even ticks.
        if (p instanceof Player pl && tickCount % 2 == 0) {
            pl.syncVelocity = true;
        }
    }

    // -- Parry and barrier ------------------------------------------------

    /** Whether the entity is within 70 degrees of where the body faces. */
    private boolean before(Entity from) {
        Vec3 to = from.position().subtract(position()).multiply(1D, 0D, 1D);
        // An entity at the same horizontal spot counts as in front.
        if (to.lengthSqr() < 1.0E-4D) {
            return true;
        }
        Vec3 look = Vec3.directionFromRotation(0F, yBodyRot);
        // Clamping keeps acos inside its domain when rounding pushes the dot product just past ±1,
        // which would give NaN and fail the test. The cone is 70 degrees each side, 140 in all.
        return Math.toDegrees(Math.acos(
            Mth.clamp(to.normalize().dot(look), -1D, 1D)
        )) <= 70D;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Dying or bypassing damage skips both barrier and parry.
        if (isDeadOrDying() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurtServer(level, source, amount);
        }
        Entity direct = source.getDirectEntity();
        Entity by = source.getEntity();
        // The barrier: projectiles from the front are blocked outright.
        if (source.is(DamageTypeTags.IS_PROJECTILE)
            && direct != null && before(direct)) {
            Vec3 at = direct.position();
            Vec3 face = at.subtract(position()).multiply(1D, 0D, 1D);
            Vfx.at(level, Vfx.Kind.PHANTOM_BARRIER, at)
                .dir(face)
                .size(0.9D)
                .param(0D)
                .life(10)
                .send();
            // Don't cut off an attack animation.
            if (!attacking()) {
                triggerAnim("attack", "barrier");
            }
            playSound(Phantoms.BARRIER, 1.2F, 1F);
            return false;
        }
        // The parry: a direct melee hit from the front may be turned aside,
        // letting only part of it through.
        if (by != null && direct == by && !attacking() && guardIn <= 0
            && before(by) && !source.is(DamageTypeTags.IS_EXPLOSION)
            && random.nextFloat() < PARRY_CHANCE) {
            guardIn = 20;
            // Only a third gets through. For example, a hit of 12 becomes 4.
            amount *= PARRY_SHARE;
            triggerAnim("attack", "parry");
            Vec3 arm = position()
                .add(Vec3.directionFromRotation(0F, yBodyRot).scale(0.5D))
                .add(0D, getBbHeight() * 0.7D, 0D);
            Vfx.at(level, Vfx.Kind.PHANTOM_BARRIER, arm)
                .dir(by.position().subtract(position()))
                .size(0.6D)
                .param(1D)
                .life(8)
                .send();
            playSound(
                Phantoms.PARRY, 1.2F, 0.9F + 0.2F * random.nextFloat()
            );
        }
        return super.hurtServer(level, source, amount);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // All three timers stop at zero. They count down on both sides, while the pull runs only
        // on the server.
        if (flareIn > 0) {
            flareIn--;
        }
        if (guardIn > 0) {
            guardIn--;
        }
        if (possessIn > 0) {
            possessIn--;
        }
        if (!level().isClientSide()) {
            drag();
        }
    }

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        return Phantoms.COMMANDER_LAUGH;
    }

    @Override
    public float getVoicePitch() {
        return super.getVoicePitch() * 0.85F;
    }

    @Override
    protected int deathTicks() {
        return 32;
    }

    /** Clears the parry cooldown. */
    public void resetGuard() {
        guardIn = 0;
    }

    /** The soldiers he still leads. */
    public List<PhantomMob> soldiers() {
        return squad();
    }

    @Override
    protected void attackAnims(AnimationController<PhantomMob> attack) {
        // These keys are the names passed to triggerAnim.
        attack.triggerableAnim("punch", PUNCH)
            .triggerableAnim("parry", PARRY)
            .triggerableAnim("flare", FLARE)
            .triggerableAnim("barrier", BARRIER)
            .triggerableAnim("command", COMMAND)
            .triggerableAnim("possess", POSSESS);
    }
}
