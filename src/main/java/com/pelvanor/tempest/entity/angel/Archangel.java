package com.pelvanor.tempest.entity.angel;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.combat.body.CreatureBodies;
import com.pelvanor.tempest.combat.body.Reach;
import com.pelvanor.tempest.entity.beast.BeastKit;
import com.pelvanor.tempest.entity.flight.DivePlan;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A leading angel. Opens with a plain spear THRUST; at range it fires a holy RAY, DIVES onto its target or throws a
 * VOLLEY of three light-javelins; up close, and especially against a blocking player, it BASHES with its shield,
 * staggering the target.
 */
public class Archangel extends AngelMob {
    public static final int EP = 60_000;

    private static final Blow THRUST = new Blow("thrust", 16, 8);
    private static final Blow RAY = new Blow("ray", 32, 12);
    private static final Blow DIVE = new Blow("dive", 30, 6);
    private static final RawAnimation THRUST_ANIM = RawAnimation.begin().thenPlay("attack.thrust");
    private static final RawAnimation RAY_ANIM = RawAnimation.begin().thenPlay("attack.ray");
    private static final RawAnimation DIVE_ANIM = RawAnimation.begin().thenPlay("attack.dive");

    private static final Blow BASH = new Blow("bash", 16, 7);
    private static final Blow VOLLEY = new Blow("volley", 24, 12);
    private static final RawAnimation BASH_ANIM = RawAnimation.begin().thenPlay("attack.bash");
    private static final RawAnimation VOLLEY_ANIM = RawAnimation.begin().thenPlay("attack.volley");

    /** Stagger ticks applied by a landed bash. */
    public static final int BASH_STAGGER = 20;
    /** Share of the attack damage a bash deals. */
    public static final float BASH_MULT = 0.8F;
    /** Damage of a single volley javelin. */
    public static final float VOLLEY_SPEAR = 5F;

    /** Flat distance at which the bash rush counts as arrived. */
    static final double BASH_CLOSE = 1.05;
    /** Top closing speed of the bash rush per tick. */
    static final double BASH_DRIVE = 0.32;
    /** Sideways spacing between the volley's javelins, in blocks. */
    static final double VOLLEY_SPREAD = 1.8;

    /**
     * These names match the cases in testMove and the triggerable animation names.
     */
    public static final String[] MOVES = {"thrust", "ray", "dive", "bash", "volley"};

    private static final Logger LOG = LoggerFactory.getLogger("pelvanor_tempest/archangel");

    private int bashWait = 30;
    private int volleyWait = 90;

    public Archangel(EntityType<? extends Archangel> type, Level level) {
        super(type, level);
        this.xpReward = 60;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 160D)
                .add(Attributes.ATTACK_DAMAGE, 10D)
                .add(Attributes.ARMOR, 10D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.FLYING_SPEED, 0.5D)
                .add(Attributes.FOLLOW_RANGE, 40D);
    }

    @Override
    public String look() {
        return "silver";
    }

    @Override
    public boolean leads() {
        return true;
    }

    @Override
    protected double reach() {
        return 2.4D;
    }

    /** Natural and spawn-item spawns call in a host. */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        SpawnGroupData out = super.finalizeSpawn(level, difficulty, reason, data);
        if (reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.SPAWN_ITEM_USE) {
            // Only natural and spawn-item spawns call the host of 3; other spawn reasons arrive
            // alone.
            callHost(level.getLevel(), 3);
        }
        return out;
    }

    @Override
    public void startAttack(LivingEntity target) {
        // A blocking player, a recent hurt or a random roll draws the bash; otherwise the opening is the plain thrust.
        boolean guards = target instanceof Player p && (Guard.guarding(p) || p.isBlocking());
        // bashWait starts at 30, so no bash opens in the first 30 ticks. Otherwise a free bash
        // comes on a guard, a hurt within 30 ticks, or a 1-in-3 roll.
        if (bashWait <= 0 && (guards || hurtWithin(30) || random.nextInt(3) == 0)) {
            bash();
            return;
        }
        begin(THRUST);
        playSound(Angels.SPEAR, 0.7F, 0.8F);
    }

    /** Starts the shield bash. */
    public void bash() {
        begin(BASH);
        // Cooldown 70..109 ticks.
        bashWait = 70 + random.nextInt(40);
    }

    /** Starts the javelin volley at the target. */
    public void volley(LivingEntity target) {
        begin(VOLLEY);
        // Cooldown 110..159 ticks.
        volleyWait = 110 + random.nextInt(50);
        getLookControl().setLookAt(target, 30F, 30F);
    }

    @Override
    public String[] moves() {
        return MOVES;
    }

    @Override
    public void testMove(String move, LivingEntity target) {
        // Moves strike at the current target, so set it first.
        setTarget(target);
        switch (move) {
            case "thrust" -> {
                begin(THRUST);
                playSound(Angels.SPEAR, 0.7F, 0.8F);
            }
            case "ray" -> ray(target);
            case "dive" -> dive(target);
            case "bash" -> bash();
            case "volley" -> volley(target);
            // An unknown move name fails loudly instead of doing nothing.
            default -> throw new IllegalArgumentException("archangel has no move " + move);
        }
    }

    /**
     * Ranged openers in order of preference: a dive from above, then the ray, then the volley.
     */
    @Override
    protected boolean farAttack(LivingEntity target, double distance) {
        // Order matters because the ranges overlap. The dive wins between 8 and 26 blocks if it is
        // no more than 2 blocks below the target. The ray wins between 4 and 24. The volley runs
        // only when both are cooling down or out of range.
        if (diveWait <= 0 && distance > 8 && distance < 26 && getY() > target.getY() - 2) {
            dive(target);
            return true;
        }
        if (rayWait <= 0 && distance > 4 && distance < 24) {
            ray(target);
            return true;
        }
        if (volleyWait <= 0 && distance > 6 && distance < 22) {
            volley(target);
            return true;
        }
        return false;
    }

    // RAY — a single beam along the line to the target.
    private int rayWait = 60;

    public void ray(LivingEntity target) {
        begin(RAY);
        // Cooldown 120..179 ticks.
        rayWait = 20 * 6 + random.nextInt(20 * 3);
        rayDir = null;
        getLookControl().setLookAt(target, 30F, 30F);
    }

    private @Nullable Vec3 rayDir;

    public static final double RAY_RANGE = 24.0D;
    public static final double RAY_WIDTH = 0.9D;

    // DIVE — rise, then fall through the target.
    private int diveWait = 100;
    public static final double DIVE_SPEED = 1.25D;
    public static final float RAY_DAMAGE = 10F;
    public static final float DIVE_DAMAGE = 12F;

    private final Set<LivingEntity> diveHit = new HashSet<>();

    public void dive(LivingEntity target) {
        begin(DIVE);
        // Cooldown 160..239 ticks.
        diveWait = 20 * 8 + random.nextInt(20 * 4);
        // Clearing here lets every foe be struck again by the new dive.
        diveHit.clear();
        playSound(Angels.DIVE, 1.4F, 1.0F);
        if (level() instanceof ServerLevel level) {
            Vfx.at(level, Vfx.Kind.ANGEL_LIGHT, position())
                    .entity(this).size(getBbHeight()).param(3).life(DIVE.length()).send();
        }
    }

    /** The dive and the bash move the body themselves. */
    @Override
    protected boolean steering() {
        return blow() == DIVE || blow() == BASH;
    }

    @Override
    protected void impact(Blow b, @Nullable LivingEntity target) {
        // Every strike resolves only on the server.
        if (!(level() instanceof ServerLevel level)) return;
        if (b == RAY) {
            fireRay(level, target);
            return;
        }
        // The dive deals its damage while it steers, not at the impact beat.
        if (b == DIVE) return;
        if (b == VOLLEY) {
            throwVolley(level, target);
            return;
        }
        if (b == BASH) {
            shieldBash(level, target);
            return;
        }
        if (target != null && inReach(target, reach() + 0.4D)) {
            if (holyHit(level, target, (float) getAttributeValue(Attributes.ATTACK_DAMAGE), false)) {
                lightHit(level, target);
            }
        }
    }

    /**
     * The shield strike at the impact beat, straight ahead of the body's facing. Reach is judged with the move's own
     * body part when one is known, otherwise by plain distance. A landed bash staggers and shoves the target.
     */
    private void shieldBash(ServerLevel level, @Nullable LivingEntity target) {
        Vec3 fwd = Vec3.directionFromRotation(0, yBodyRot);
        // Fwd turned a quarter turn in the flat plane. Facing +z, this points to +x, the body's
        // left, where the shield sits.
        Vec3 left = new Vec3(fwd.z, 0, -fwd.x);
        Vec3 face = position().add(fwd.scale(0.75))
                .add(left.scale(0.3))
                .add(0, getBbHeight() * 0.55, 0);
        Vfx.at(level, Vfx.Kind.ANGEL_LIGHT, face).dir(fwd).size(1.2F).param(7).life(10).send();
        playSound(Angels.BASH, 1.6F, 0.9F + 0.1F * random.nextFloat());
        if (target == null) return;
        CreatureBodies.Body body = CreatureBodies.of(this);
        CreatureBodies.Move move = body == null ? null : body.move("attack.bash");
        if (move != null) {
            // The impact beat is divided by 20 to turn ticks into seconds.
            double g = Reach.partGap(this, body, move, target.getBoundingBox(), yBodyRot, BASH.impact() / 20.0D);
            // This only feeds the log line. The decision below runs the same check again.
            boolean refused = Reach.missed(target, damageSources().mobAttack(this));
            LOG.info("[MOVES] archangel bash slam: shield to target {} (lands within {}), yaw {} to its foe {}, reach {}",
                    String.format(Locale.ROOT, "%.2f", g),
                    String.format(Locale.ROOT, "%.2f", move.slack() + 0.3D),
                    Math.round(yBodyRot), String.format(Locale.ROOT, "%.2f", distanceTo(target)),
                    refused ? "REFUSED" : "accepted");
        }
        // Without a body move, reach falls back to plain distance with the same 0.4 slack as the
        // thrust.
        boolean reaches = move != null
                ? !Reach.missed(target, damageSources().mobAttack(this))
                : inReach(target, reach() + 0.4D);
        if (!reaches) {
            LOG.info("[MOVES] archangel bash slam: its foe out of the shield's reach ({} blocks)",
                    String.format(Locale.ROOT, "%.2f", distanceTo(target)));
            return;
        }
        float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * BASH_MULT;
        // The stagger and shove are passed in with the strike.
        boolean landed = holyStrike(level, target, dmg, false, e -> {
            Guard.stagger(e, BASH_STAGGER);
            BeastKit.shove(e, 1.0D, fwd);
        });
        if (landed) lightHit(level, target);
        LOG.info("[MOVES] archangel bash slam: {} ({} damage)", landed ? "landed" : "did not land", dmg);
    }

    /**
     * Throws three javelins in a fan across the target's predicted position; each lands after its flight time.
     */
    private void throwVolley(ServerLevel level, @Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        Vec3 from = hand().add(0, 0.5, 0);
        // Aim ahead of the target along its current motion.
        Vec3 at = target.position()
                .add(0, target.getBbHeight() * 0.55, 0)
                .add(target.getDeltaMovement().scale(3.0));
        Vec3 way = at.subtract(from);
        // With the aim point at the throw point there is no direction to throw in, so nothing is
        // thrown.
        if (way.lengthSqr() < 1.0E-4) return;
        Vec3 side = new Vec3(-way.z, 0, way.x).normalize().scale(VOLLEY_SPREAD);
        playSound(Angels.VOLLEY, 1.6F, 1.0F);
        // One javelin per side offset; the outer ones fly a tick longer.
        for (int k = -1; k <= 1; k++) {
            Vec3 to = at.add(side.scale(k));
            double dist = from.distanceTo(to);
            // Each javelin is checked on its own, so a long throw may send fewer than three.
            if (dist > 28.0) continue;
            // Flight time is one tick per 1.6 blocks, rounded up, plus one tick for each outer
            // javelin. Example: 16 blocks to the centre gives 10 ticks; an outer one at 16.1
            // blocks gives 11 + 1 = 12. The effect moves dist / flight per tick, so it arrives on
            // the same tick as the delayed hit.
            int flight = (int) Math.ceil(dist / 1.6) + Math.abs(k);
            Vfx.at(level, Vfx.Kind.ANGEL_SPEAR, from)
                    .dir(to.subtract(from).normalize().scale(dist / flight))
                    .entity(this).target(target).size(1.3F).param(0).life(flight).send();
            later(target, flight, VOLLEY_SPEAR, to);
        }
    }

    private void fireRay(ServerLevel level, @Nullable LivingEntity target) {
        Vec3 from = hand();
        Vec3 aim = target != null
                ? target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(from)
                : getLookAngle();
        // A target centred on the hand gives no direction, so the beam falls back to the look
        // direction.
        if (aim.lengthSqr() < 1.0E-4) aim = getLookAngle();
        Vec3 dir = aim.normalize();
        rayDir = dir;
        Vec3 end = from.add(dir.scale(RAY_RANGE));
        // the discharge stops where the world does — no blessing through a wall
        BlockHitResult hit = level.clip(new ClipContext(from, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // The beam is cut short at the first collider, so foes behind a wall fall outside the
        // segment and are never struck.
        if (hit.getType() == HitResult.Type.BLOCK) end = hit.getLocation();
        Vfx.at(level, Vfx.Kind.HOLY_RAY, from)
                .dir(end.subtract(from)).entity(this).size(RAY_WIDTH)
                .life(RAY.length() - RAY.impact()).send();
        playSound(Angels.RAY, 2.0F, 1.0F);
        // The 1.9 growth of the query box only gathers candidates beside the beam; the segment
        // test below decides the hits.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(1.9), this::foe)) {
            // distance to the segment, not the endpoint
            Vec3 c = e.getBoundingBox().getCenter();
            // The nearest point on the beam is found by projecting the centre onto the segment and
            // clamping to 0..1, so foes past either end are measured from that end. The 1.0E-6
            // floor stops a division by zero when a wall right at the hand shrinks the beam to
            // nothing. Example: from (0,0,0), end (10,0,0), centre (4,1,0) gives t = 0.4 and
            // nearest point (4,0,0).
            double t = Math.max(0, Math.min(1, c.subtract(from).dot(end.subtract(from))
                    / Math.max(1.0E-6, end.subtract(from).lengthSqr())));
            Vec3 near = from.add(end.subtract(from).scale(t));
            // A foe is hit only if that nearest point lies inside its box grown by RAY_WIDTH on
            // every side, so the beam's reach is measured from the foe's outline, not its centre.
            if (e.getBoundingBox().inflate(RAY_WIDTH).contains(near)
                    && holyHit(level, e, RAY_DAMAGE, true)) {
                lightHit(level, e);
            }
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Cooldowns count down and steering runs only on the server.
        if (!(level() instanceof ServerLevel level)) return;
        if (rayWait > 0) rayWait--;
        if (diveWait > 0) diveWait--;
        if (bashWait > 0) bashWait--;
        if (volleyWait > 0) volleyWait--;
        if (blow() == DIVE && isAlive()) steerDive(level);
        if (blow() == BASH && isAlive()) steerBash();
    }

    /**
     * The rush before the bash. Until the impact beat it faces the target, picks the turn that brings the shield
     * closest to it and drives in; once it reaches, it holds still.
     */
    private void steerBash() {
        LivingEntity t = getTarget();
        int age = blowAge();
        // Steering stops at the impact beat. After that, speed shrinks to 30% each tick.
        if (t == null || age >= BASH.impact()) {
            // Without a target, or after the impact beat, it slows down in place.
            setDeltaMovement(getDeltaMovement().scale(0.3));
            return;
        }
        Vec3 to = t.getBoundingBox().getCenter()
                .subtract(position().add(0, getBbHeight() * 0.5, 0));
        double flat = Math.hypot(to.x, to.z);
        // Yaw in degrees with 0 facing +z. A target due +x gives -90.
        float facing = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
        float yaw = facing;
        boolean reaches = flat <= BASH_CLOSE;
        CreatureBodies.Body body = CreatureBodies.of(this);
        CreatureBodies.Move move = body == null ? null : body.move("attack.bash");
        if (move != null) {
            // Try each turn and keep the one whose shield comes closest to the target.
            double best = Double.MAX_VALUE;
            for (float off : BASH_TURNS) {
                double g = Reach.partGap(this, body, move, t.getBoundingBox(), facing + off, BASH.impact() / 20.0);
                // Only a strictly smaller gap replaces the best one, so on ties the earlier entry
                // in BASH_TURNS wins, and head-on is tried first.
                if (g < best) {
                    best = g;
                    yaw = facing + off;
                }
            }
            // With a known body move, reach means the best shield gap is within 60% of the move's
            // slack, or the target is within 0.8 blocks flat.
            reaches = best <= move.slack() * 0.6 || flat <= 0.8;
        }
        setYRot(yaw);
        yBodyRot = yaw;
        // The head keeps the true facing while the body takes the turn that places the shield.
        setYHeadRot(facing);
        if (reaches) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Damp the vertical part of the drive.
        Vec3 v = to.normalize().scale(Math.min(BASH_DRIVE, Math.max(0.05D, flat - 0.8)));
        setDeltaMovement(v.x, v.y * 0.5, v.z);
    }

    // Yaw offsets tried for the bash, head-on first.
    private static final float[] BASH_TURNS = {0, 15F, -15F, 30F, -30F, 45F, -45F};

    private void steerDive(ServerLevel level) {
        LivingEntity t = getTarget();
        int age = blowAge();
        DivePlan dp = flight().dive();
        if (t != null) dp.watchPass(this, t);
        // Until impact it backs off 0.15 and climbs 0.18 per tick.
        if (age < DIVE.impact()) {
            // back off and climb before the fall
            setDeltaMovement(getLookAngle().multiply(-0.15, 0, -0.15).add(0, 0.18, 0));
            return;
        }
        // Commitment is signalled once, exactly on the impact tick.
        if (age == DIVE.impact()) {
            dp.committedByMove();
        }
        if (t == null || !t.isAlive()) {
            dp.moveDone();
            return;
        }
        Vec3 mid = position().add(0, getBbHeight() * 0.5, 0);
        double d0 = t.position().add(0, t.getBbHeight() * 0.5, 0).distanceTo(mid);
        // Lead time in ticks is the current distance over the dive speed. Example: 15 blocks at
        // 1.25 gives 12 ticks ahead.
        Vec3 want = dp.lead(t, d0 / DIVE_SPEED).add(0, t.getBbHeight() * 0.5, 0);
        Vec3 to = dp.bodyFor(this, want).subtract(position());
        double d = to.length();
        // The dive ends once something is hit or the move runs out.
        if (!diveHit.isEmpty() || age >= DIVE.length() - 1) {
            dp.moveDone();
        }
        // Below 0.3 blocks it stops chasing rather than normalize a tiny offset.
        if (d > 0.3D && diveHit.isEmpty()) {
            Vec3 v = to.normalize().scale(DIVE_SPEED);
            setDeltaMovement(v);
            turnToward(v);
            // pitch the body along the fall
            setXRot((float) -Math.toDegrees(Math.atan2(v.y, Math.hypot(v.x, v.z))));
        } else if (!diveHit.isEmpty()) {
            // after a hit, pull back and up and level out
            Vec3 back = Vec3.directionFromRotation(0, yBodyRot).scale(-0.25);
            setDeltaMovement(back.add(0, 0.28, 0));
            setXRot(0);
        } else {
            setDeltaMovement(getDeltaMovement().scale(0.6));
        }
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(0.8), this::foe)) {
            // Each foe is struck at most once per dive; the set is cleared only when a dive
            // starts. Foes touched on later ticks are still struck once each.
            if (!diveHit.add(e)) continue;
            if (holyHit(level, e, DIVE_DAMAGE, false)) {
                // knock the foe away from the diver
                Vec3 push = e.position().subtract(position()).multiply(1, 0, 1);
                // A foe straight above or below has no flat direction, so it gets no push.
                if (push.lengthSqr() > 1.0E-4) {
                    Vec3 f = push.normalize().scale(0.7);
                    e.push(f.x, 0.3, f.z);
                    e.needsSync = true;
                    if (e instanceof Player pl) pl.syncVelocity = true;
                }
                lightHit(level, e);
                Vfx.at(level, Vfx.Kind.ANGEL_LIGHT, e.position())
                        .size(2.5).param(4).life(14).send();
            }
        }
    }

    @Override
    protected void attackAnims(AnimationController<AngelMob> attack) {
        attack.triggerableAnim("thrust", THRUST_ANIM)
                .triggerableAnim("ray", RAY_ANIM)
                .triggerableAnim("dive", DIVE_ANIM)
                .triggerableAnim("bash", BASH_ANIM)
                .triggerableAnim("volley", VOLLEY_ANIM);
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return Angels.ANGEL_AMBIENT;
    }

    @Override
    public float getVoicePitch() {
        return 0.8F;
    }
}
