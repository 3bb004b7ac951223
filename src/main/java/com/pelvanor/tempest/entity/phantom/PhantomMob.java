package com.pelvanor.tempest.entity.phantom;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.combat.body.Reach;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Base for the hovering phantom mobs: flying movement, squads that keep formation behind a leader,
 * prepared moves picked by {@link #close} (target in reach) and {@link #far} (otherwise), and
 * server-side bolts for ranged attacks.
 */
public abstract class PhantomMob extends Monster implements GeoEntity {

    protected static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    protected static final RawAnimation FLY = RawAnimation.begin().thenLoop("move.fly");
    protected static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");
    protected static final RawAnimation HURT = RawAnimation.begin().thenPlay("misc.hurt");

    /** One prepared move: its animation, total length, and the tick the strike lands. */
    protected record Move(String anim, int length, int impact) {}

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** The move in progress (null when free). */
    private @Nullable Move move;
    /** Ticks the current move has played. */
    private int moveAge;
    /** Ticks before the next move may start. */
    private int cooldown;

    /** Projectiles in flight. */
    private final List<Bolt> bolts = new ArrayList<>();

    /** Squad: whom I follow (persisted). */
    private @Nullable UUID leaderId;
    /** My place in the formation behind the leader. */
    private int slot;
    /** Where the mob spawned; idle drifting stays around it. */
    private @Nullable Vec3 home;
    /** Freshly spawned and not emerged yet; the emerge effect plays a couple of ticks later. Not persisted. */
    private boolean emerging;
    /** Id of the shadow effect worn by this body; 0 when none. */
    private int shadeId;

    protected PhantomMob(EntityType<? extends PhantomMob> type, Level level) {
        super(type, level);
        // Turns at most 10 degrees per tick and hovers in place when no position is wanted.
        this.moveControl = new FlyingMoveControl(this, 10, true);
        // Without gravity the body keeps its height when no movement is wanted.
        this.setNoGravity(true);
        this.xpReward = 10;
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        return nav;
    }

    /** The name of this kind's look. */
    public abstract String look();

    /** Whether this kind leads a squad and passes its target on to it. */
    public boolean leads() {
        return false;
    }

    /** This kind's hover height above the ground, used to lift natural spawns. */
    protected double floatHeight() {
        return 0.6;
    }

    // --- Squad: who leads, and the place in the formation --------------------------------------

    /** Joins the given leader's squad at the given slot. */
    public void follow(PhantomMob leader, int slot) {
        this.leaderId = leader.getUUID();
        this.slot = slot;
    }

    /** My leader, while alive and loaded. */
    public @Nullable PhantomMob leader() {
        if (this.leaderId == null || !(this.level() instanceof ServerLevel level)) return null;
        Entity e = level.getEntity(this.leaderId);
        // Returns null when the leader is dead, unloaded or not a phantom. Such a follower then
        // falls to Drift instead of KeepPlace.
        return e instanceof PhantomMob p && p.isAlive() ? p : null;
    }

    /** My followers within 48 blocks, found by the leader id they carry. */
    public java.util.List<PhantomMob> squad() {
        java.util.UUID me = this.getUUID();
        // Followers farther than 48 blocks from the leader are not counted.
        return this.level().getEntitiesOfClass(PhantomMob.class, this.getBoundingBox().inflate(48.0),
                p -> p != this && p.isAlive() && me.equals(p.leaderId));
    }

    /** The nominal formation spot behind the leader: slots pair up per rank on alternating sides,
     *  each rank further back and out. */
    public Vec3 placeIn(PhantomMob leader) {
        // Slot 0 is rank 1, 1.8 to the left, 1.6 back and 0.2 up. Slot 1 mirrors it on the right.
        // Slot 2 is rank 2, at 3.6 left, 3.2 back and 0.4 up.
        int rank = this.slot / 2 + 1;                       // 1,1,2,2,3,3 - pairs flank one step out
        double side = (this.slot % 2 == 0 ? 1 : -1) * 1.8 * rank;
        double back = 1.6 * rank;
        Vec3 fwd = Vec3.directionFromRotation(0F, leader.yBodyRot);
        // Horizontal perpendicular to the facing. Even slots take the positive side.
        Vec3 left = new Vec3(fwd.z, 0, -fwd.x);
        return leader.position()
                .add(fwd.scale(-back))
                .add(left.scale(side))
                .add(0, 0.2 * rank, 0);                     // each rank floats a little higher
    }

    /** The nearest fitting place in widening rings around the nominal slot, or the nominal spot itself
     *  when none fits. */
    public Vec3 freePlaceIn(PhantomMob leader) {
        Vec3 p = placeIn(leader);
        if (fitsAt(p, leader)) return p;
        // Half-block steps are exact in double, so the 3.0 ring is included. Rings are tried
        // smallest first, then lowest height, then around the circle.
        for (double r = 0.5; r <= 3.0; r += 0.5) {
            // About 8 points per block of radius: 4 at r = 0.5, 24 at r = 3.0.
            int n = (int) Math.ceil(r * 8);
            for (double up = 0.0; up <= 2.0; up += 0.5) {
                for (int k = 0; k < n; k++) {
                    double a = Math.PI * 2 * k / n;        // full circle around the nominal spot
                    Vec3 q = p.add(Math.cos(a) * r, up, Math.sin(a) * r);
                    if (fitsAt(q, leader)) return q;
                }
            }
        }
        return p;                                           // all full - wait at the nominal place
    }

    /** The place fits when my body would, without touching the leader's. */
    private boolean fitsAt(Vec3 at, PhantomMob leader) {
        net.minecraft.world.phys.AABB box = this.getDimensions(this.getPose()).makeBoundingBox(at);
        // The 0.1 margin keeps a small gap from the leader's box, not just no overlap.
        return this.level().noCollision(this, box)
                && !box.inflate(0.1).intersects(leader.getBoundingBox());
    }

    /** When the leader lies across the straight path to the goal, aims at a point beside him instead,
     *  on the side away from him, so the follower rounds him rather than pushing through. */
    public Vec3 steerRound(PhantomMob leader, Vec3 goal) {
        Vec3 me = this.position();
        Vec3 c = leader.position();
        Vec3 way = new Vec3(goal.x - me.x, 0, goal.z - me.z);
        double len = way.length();
        // Goal straight above or below: no horizontal direction to test, so go directly.
        if (len < 0.001) return goal;
        Vec3 dir = way.scale(1 / len);
        Vec3 toC = new Vec3(c.x - me.x, 0, c.z - me.z);
        double along = toC.dot(dir);
        // the clearance needed: both half-widths plus a margin
        double clear = (this.getBbWidth() + leader.getBbWidth()) / 2.0
                + 0.35;
        // along is the leader's distance along the path. Outside 0 to len he is behind me or past
        // the goal.
        if (along <= 0 || along >= len) return goal;        // the leader is not between me and the goal
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        double off = toC.dot(side);
        if (Math.abs(off) >= clear) return goal;            // the line already passes clear
        // Aims to the side opposite the leader's offset, 0.4 beyond the needed clearance, lifted
        // 0.3 above the goal.
        double s = off > 0 ? -1 : 1;
        Vec3 round = c.add(side.scale(s * (clear + 0.4)));
        return new Vec3(round.x, goal.y + 0.3, round.z);
    }

    /** A leader that picks a new target while free passes it to the idle members of its squad. */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Read before super.setTarget so the change test compares against the old target.
        LivingEntity was = this.getTarget();
        super.setTarget(target);
        // Only a new, non-null target while the leader is free is passed on. Members that already
        // have a target keep it.
        if (target != null && target != was && this.leads()
                && this.level() instanceof ServerLevel && !this.busy()) {
            java.util.List<PhantomMob> squad = this.squad();
            if (!squad.isEmpty()) {
                // commanded runs only when at least one member was found in range.
                this.commanded();
                for (PhantomMob p : squad) {
                    if (p.getTarget() == null) p.setTarget(target);
                }
            }
        }
    }

    /** Hook run when a leader rallies its squad onto a target. */
    protected void commanded() {}

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        SpawnGroupData out = super.finalizeSpawn(level, difficulty, reason, data);
        if (reason == EntitySpawnReason.NATURAL
                || reason == EntitySpawnReason.CHUNK_GENERATION) {
            // lift natural spawns to hover: the highest free offset from just above the float height down
            double k = this.floatHeight() + 0.4;
            while (k >= 0.2) {
                if (level.noCollision(this, this.getBoundingBox().move(0, k, 0))) {
                    this.setPos(this.getX(), this.getY() + k, this.getZ());
                    break;
                }
                k -= 0.2;
            }
        }
        // home is where it stands; only fresh spawns emerge, not reloads or dimension travel
        this.home = this.position();
        if (reason != EntitySpawnReason.LOAD && reason != EntitySpawnReason.DIMENSION_TRAVEL) {
            this.emerging = true;
        }
        return out;
    }

    /** The short shade effect played where the body first appears. */
    public void emerge(net.minecraft.server.level.ServerLevel level) {
        Vfx.at(level, Vfx.Kind.PHANTOM_SHADE, this.position()).entity(this).size(this.getBbHeight())
                .param(0).life(24).send();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (this.leaderId != null) output.putString("Leader", this.leaderId.toString());
        output.putInt("Slot", this.slot);
        if (this.home != null) {
            output.putDouble("HomeX", this.home.x);
            output.putDouble("HomeY", this.home.y);
            output.putDouble("HomeZ", this.home.z);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing or empty string gives no leader, and a malformed one is dropped instead of
        // failing the load.
        String l = input.getStringOr("Leader", "");
        try { this.leaderId = l.isEmpty() ? null : java.util.UUID.fromString(l); }
        catch (IllegalArgumentException e) { this.leaderId = null; }
        this.slot = input.getIntOr("Slot", 0);
        // NaN marks a save without home. Then home stays null and aiStep takes the current
        // position.
        double hy = input.getDoubleOr("HomeY", Double.NaN);
        this.home = Double.isNaN(hy) ? null : new Vec3(
                input.getDoubleOr("HomeX", 0), hy,
                input.getDoubleOr("HomeZ", 0));
    }

    /** Mid-move. */
    public boolean attacking() {
        return this.move != null;
    }

    /** In a move or dying: nothing else may start. */
    public boolean busy() {
        return this.move != null || this.isDeadOrDying();
    }

    /** May start a move right now. */
    public boolean ready() {
        return !this.busy() && this.cooldown <= 0;
    }

    /** Starts a move: plays its animation on the shared "attack" controller, stops navigating and
     *  opens the tell up to the impact tick. */
    protected void begin(Move m) {
        this.move = m;
        this.moveAge = 0;
        // The name must be a triggerable animation registered on the "attack" controller by
        // attackAnims.
        this.triggerAnim("attack", m.anim());
        this.getNavigation().stop();
        Tells.begin(this, m.anim(), m.impact());
    }

    /** The current move, while one is in progress. */
    protected @Nullable Move move() {
        return this.move;
    }

    /** The move names of this kind. */
    public abstract String[] moves();

    /** Fires one move by its name. */
    public abstract void testMove(String anim, LivingEntity target);

    /** Whether this kind steers itself during moves; otherwise it holds still while busy. */
    protected boolean steering() {
        return false;
    }

    // --- The toolkit the moves are built from ------------------------------------------------

    /** Hit within this many ticks. */
    protected boolean hurtWithin(int ticks) {
        // The hurt timestamp is in tickCount units, so this compares ticks directly.
        return this.getLastHurtByMob() != null
                && this.tickCount - this.getLastHurtByMobTimestamp() <= ticks;
    }

    /** Teleports beside the target at the first free spot and faces it. */
    protected boolean blinkBeside(ServerLevel level, LivingEntity target, double gap) {
        Vec3 from = this.position();
        Vec3 way = new Vec3(target.getX() - from.x, 0, target.getZ() - from.z);
        // Target directly above or below: falls back to +Z so the side vector is defined.
        way = way.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : way.normalize();
        Vec3 side = new Vec3(-way.z, 0, way.x).scale(this.random.nextBoolean() ? 1 : -1);
        double off = (this.getBbWidth() + target.getBbWidth()) / 2.0
                + gap; // both radii, then the gap
        // a random side first, the other side next, past the target last
        Vec3[] tries = {
                target.position().add(side.scale(off)).add(way.scale(-0.3)),
                target.position().add(side.scale(-off)).add(way.scale(-0.3)),
                target.position().add(way.scale(off)),
        };
        for (Vec3 at : tries) {
            // Tests the same 0.25 lift the teleport uses, so the checked box is the one it lands
            // in.
            if (level.noCollision(this, this.getBoundingBox().move(at.add(0, 0.25, 0).subtract(this.position())))) {
                this.teleportTo(at.x, at.y + 0.25, at.z);
                this.face(target);
                return true;
            }
        }
        return false;
    }

    /** The move to start while the target is in reach, or null for none. */
    protected abstract @Nullable Move close(LivingEntity target);

    /** The move to start at the given distance when no close move was picked, or null for none. */
    protected abstract @Nullable Move far(LivingEntity target, double distance);

    /** Lands the move on the target at its impact tick. */
    protected abstract void impact(ServerLevel level, Move move, @Nullable LivingEntity target);

    /** Runs on every tick of a move. */
    protected void during(ServerLevel level, Move move, int age, @Nullable LivingEntity target) {
    }

    /** Recovery ticks between moves. */
    protected int interval() {
        return 12;
    }

    /** Melee reach beyond both bodies' half-widths. */
    protected abstract double reach();

    /** Uses the measured reach where one exists, otherwise half-widths plus {@link #reach()}. */
    public boolean inReach(LivingEntity t) {
        if (Reach.measuredMelee(this)) return Reach.inReach(this, t);
        // Width 0.6 for both and reach 1.0 give r = 1.6. Distance is horizontal at my own height,
        // and the target must sit from 2 below my feet to below my top.
        double r = this.getBbWidth() / 2 + t.getBbWidth() / 2 + this.reach();
        double dy = t.getY() - this.getY();
        return dy > -2 && dy < this.getBbHeight()
                && this.distanceToSqr(t.getX(), this.getY(), t.getZ()) <= r * r;
    }

    @Override
    public boolean isWithinMeleeAttackRange(LivingEntity t) {
        return this.inReach(t) || super.isWithinMeleeAttackRange(t);
    }

    // --- Damage that lands, plus shove and lift ---------------------------------------------

    /** A blow: damage scaled by the spiritual balance, then a shove out and up. */
    protected boolean strike(ServerLevel level, LivingEntity t, DamageSource source,
                             float amount, double shove, double up) {
        boolean hit = t.hurtServer(level, source, amount
                * com.pelvanor.tempest.entity.angel.SpiritualBalance.outgoing(this, t));
        if (hit && (shove > 0 || up > 0)) {
            push(t, this.position(), shove, up);
        }
        return hit;
    }

    /** Pushes the entity away from the point and up, syncing the motion to clients. */
    protected static void push(LivingEntity e, Vec3 from, double strength, double up) {
        Vec3 away = new Vec3(e.getX() - from.x, 0, e.getZ() - from.z);
        // Directly above or below: no horizontal shove, only the lift.
        away = away.lengthSqr() < 1E-4 ? net.minecraft.world.phys.Vec3.ZERO
                : away.normalize().scale(strength);
        e.push(away.x, up, away.z);
        // Marks the new motion for sending to clients. Players get their own flag as well.
        e.needsSync = true;
        if (e instanceof Player p) p.syncVelocity = true;
    }

    /** Beings an attack can strike: the living, but never this body, creative or spectating players,
     *  or another phantom unless it is my target. */
    protected boolean harmable(LivingEntity e) {
        if (e == this || !e.isAlive()) return false;
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        // Phantoms spare each other unless one is the explicit target, which allows retaliation
        // inside a group.
        return !(e instanceof PhantomMob) || e == this.getTarget();
    }

    /** Harmable bodies within a front cone of the given radius. */
    protected List<LivingEntity> inFront(ServerLevel level, double radius, double halfAngle) {
        Vec3 look = Vec3.directionFromRotation(0F, this.getYRot());
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(radius, 2.0, radius), this::harmable)) {
            Vec3 to = e.position().subtract(this.position()).multiply(1, 0, 1);
            double d = to.length();
            // Adds the body's half-width so a body whose edge reaches the radius counts.
            if (d > radius + e.getBbWidth() / 2) continue;
            // too close to call an angle: a body right at the centre is always hit
            if (d > 0.5 && Math.toDegrees(Math.acos(Mth.clamp(to.normalize().dot(look), -1, 1))) > halfAngle) continue;
            out.add(e);
        }
        return out;
    }

    /** The weapon hand in world space, estimated from the body's facing and height. */
    protected Vec3 handPos() {
        Vec3 fwd = Vec3.directionFromRotation(0F, this.yBodyRot);
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        // 0.55 forward, 0.3 to the right and 62% up the body.
        return this.position().add(fwd.scale(0.55)).add(right.scale(0.3)).add(0, this.getBbHeight() * 0.62, 0);
    }

    /** Turns yaw, body and head toward the target. */
    public void face(net.minecraft.world.entity.Entity t) {
        double dx = t.getX() - this.getX();
        double dz = t.getZ() - this.getZ();
        // Minecraft yaw: 0 faces +Z. A target toward +X gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
    }

    // --- Projectiles -------------------------------------------------------------------------

    /** Looses a bolt flown in server steps with a matching client effect; no entity is spawned. */
    protected void loose(ServerLevel level, Vec3 from, Vec3 vel, double range, double radius, Vfx.Kind look,
                         BiConsumer<@Nullable LivingEntity, Vec3> hit) {
        Bolt b = new Bolt(from, vel, range, radius, hit);
        // Client effect life is the flight time plus 4 ticks. Speed is floored at 0.05 to avoid
        // dividing by zero. Range 20 at speed 1.0 gives 24 ticks.
        int ticks = (int) Math.ceil(range / Math.max(0.05, vel.length())) + 4;
        Vfx.at(level, look, from).dir(vel).life(ticks).id(b.id).entity(this).send();
        this.bolts.add(b);
    }

    /** A flyer loosed from the body: block-clips and hit-checks each step, and ends on the first hit
     *  or at its range. */
    private final class Bolt {
        final int id = Vfx.nextId();   // identifies the flyer's effect on the clients
        Vec3 pos, vel;
        final double range, radius;
        final BiConsumer<@Nullable LivingEntity, Vec3> hit;
        double travelled;

        Bolt(Vec3 pos, Vec3 vel, double range, double radius,
                    BiConsumer<@Nullable LivingEntity, Vec3> hit) {
            this.pos = pos; this.vel = vel; this.range = range; this.radius = radius; this.hit = hit;
        }

        boolean tick(ServerLevel level) {
            // Splits each tick's velocity into sub-steps of at most 0.4 blocks so a fast bolt
            // cannot pass through a thin body or block. A speed of 1.0 gives 3 steps of about
            // 0.33.
            int steps = Math.max(1, (int) Math.ceil(vel.length() / 0.4));
            Vec3 step = vel.scale(1.0 / steps);
            for (int i = 0; i < steps; i++) {
                Vec3 next = pos.add(step);
                // Blocks are tested before bodies on each step, so a wall stops the bolt before
                // anything behind it is hit.
                net.minecraft.world.phys.BlockHitResult block = level.clip(new net.minecraft.world.level.ClipContext(
                        pos, next,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, PhantomMob.this));
                if (block.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
                    return this.land(level, null, block.getLocation());
                }
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new net.minecraft.world.phys.AABB(pos, next).inflate(radius + 0.5, radius + 0.5,
                                radius + 0.5), PhantomMob.this::harmable)) {
                    net.minecraft.world.phys.AABB box = e.getBoundingBox().inflate(radius);
                    // Counts a hit when the step ends inside the body box widened by the bolt
                    // radius, or when the step's segment crosses that box.
                    if (box.contains(next) || box.clip(pos, next).isPresent()) {
                        return this.land(level, e, next);
                    }
                }
                pos = next;
                travelled += step.length();
                // Range is checked after moving, so the bolt ends at its range with a null entity
                // rather than flying on.
                if (travelled >= range) return this.land(level, null, pos);
            }
            // False keeps the bolt in the list for the next tick. Any landing returns true and
            // removes it.
            return false;
        }

        private boolean land(ServerLevel level, @Nullable LivingEntity e, Vec3 at) {
            // The callback gets a null entity when the bolt ends on a block or at its range.
            hit.accept(e, at);
            Vfx.end(level, id, at);   // ends the client effect where it landed
            return true;
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return super.hurtServer(level, source, amount);
    }

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        // The hurt flinch plays only if the blow did not kill.
        if (this.isAlive()) this.triggerAnim("hurt", "hurt");
    }

    // a hovering body: no fall damage, no fluid pushing, no step sounds
    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    /** Ticks the death pose holds before the body is removed. */
    protected int deathTicks() {
        return 30;
    }

    /** Every loosed flyer and the shade end with the body. */
    @Override
    public void die(DamageSource source) {
        // Ends each bolt's client effect where it last was. Clearing the list means no bolt lands
        // after death.
        super.die(source);
        if (this.level() instanceof ServerLevel level) {
            for (Bolt b : this.bolts) {
                Vfx.end(level, b.id, b.pos);
            }
            if (this.shadeId != 0) {
                Vfx.end(level, this.shadeId, this.position());
            }
        }
        this.bolts.clear();
        this.shadeId = 0;
    }

    /** After {@link #deathTicks()}, plays the closing shade effect and removes the body. */
    @Override
    protected void tickDeath() {
        // Counted on both sides. Only the server removes the body.
        this.deathTime++;
        if (!(this.level() instanceof ServerLevel level) || this.isRemoved()) return;
        if (this.deathTime >= this.deathTicks()) {
            Vfx.at(level, Vfx.Kind.PHANTOM_SHADE, this.position()).entity(this)
                    .size(this.getBbHeight()).param(2).life(30).send();
            // By now die has zeroed shadeId, so remove sends no second end.
            this.remove(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        // Covers every removal, including unloading, not only death.
        if (this.shadeId != 0 && this.level() instanceof ServerLevel level) {
            Vfx.end(level, this.shadeId, this.position());  // the shade vanishes with the body
        }
        this.shadeId = 0;
        super.remove(reason);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!(this.level() instanceof ServerLevel level)) return;
        // A dying body's move stops advancing, and its cooldown does not count down.
        if (this.move != null && !this.isDeadOrDying()) {
            this.moveAge++;
            this.during(level, this.move, this.moveAge, this.getTarget());
            // The impact fires once, on the tick moveAge equals Move.impact. moveAge is 1 on the
            // first counted tick, so an impact of 0, or one above the move's length, never lands.
            if (this.move != null && this.moveAge == this.move.impact()) {
                this.impact(level, this.move, this.getTarget());
            }
            // The cooldown is set only when the move ends and counts down only while no move runs.
            // After a move of length 20 with interval 12, the next move can start about 32 ticks
            // after it began.
            if (this.move != null && this.moveAge >= this.move.length()) {
                this.move = null;
                this.cooldown = this.interval();
            }
        } else if (this.cooldown > 0) {
            this.cooldown--;
        }
        // flown bolts move and end
        this.bolts.removeIf(b -> b.tick(level));

        // killed this tick: no new effects for a dead body
        if (!this.isAlive()) return;

        // the emerge effect, once, shortly after a fresh spawn
        if (this.emerging && this.tickCount >= 2) {
            this.emerging = false;
            this.emerge(level);
        }

        // the shade worn by the body: sent when missing and re-sent every 1200 ticks, living 1210
        if (this.tickCount % 1200 == 3 || (this.shadeId == 0 && this.tickCount > 2)) {
            // The old effect is ended before the new id is sent, so two never overlap.
            if (this.shadeId != 0) Vfx.end(level, this.shadeId, this.position());
            this.shadeId = Vfx.nextId();
            Vfx.at(level, Vfx.Kind.PHANTOM_SHADE, this.position()).entity(this)
                    .size(this.getBbHeight()).param(1).life(1210)
                    .id(this.shadeId).send();
        }

        // a mob without a saved home takes the place where it is now
        if (this.home == null) this.home = this.position();

        // an idle follower picks up the leader's target every 10 ticks
        if (this.tickCount % 10 == 0 && this.getTarget() == null && !this.leads()) {
            PhantomMob l = this.leader();
            if (l != null && l.getTarget() != null && l.getTarget().isAlive()) {
                this.setTarget(l.getTarget());
            }
        }
    }

    /** Air below the body, sampled up to 12 blocks down. */
    protected double airBelow() {
        Vec3 from = this.position();
        net.minecraft.world.phys.BlockHitResult hit = this.level().clip(new net.minecraft.world.level.ClipContext(
                from, from.add(0, -12.0, 0),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.ANY, this));
        // Fluids stop the ray, so water counts as ground. No hit within 12 blocks reports 12.
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? 12.0 : from.y - hit.getLocation().y;
    }

    // --- Sound --------------------------------------------------------------------

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return Phantoms.AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return Phantoms.HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return Phantoms.DEATH;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 220;
    }

    // --- Animation ----------------------------------------------------------------

    /** Routes the shared "attack" controller to this kind's move animations. */
    protected abstract void attackAnims(AnimationController<PhantomMob> controller);

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("base", 5, this::baseAnimation));
        // Returns STOP unless triggered, so it plays only moves started by begin.
        AnimationController<PhantomMob> attack = new AnimationController<>("attack", 2, test -> PlayState.STOP);
        this.attackAnims(attack);
        controllers.add(attack);
        // Zero transition so the flinch starts at once.
        controllers.add(new AnimationController<>("hurt", 0, test -> PlayState.STOP)
                .triggerableAnim("hurt", HURT));
    }

    protected PlayState baseAnimation(AnimationTest<PhantomMob> test) {
        test.setControllerSpeed(1.0F);
        if (this.isDeadOrDying()) {
            return test.setAndContinue(DIE);
        }
        net.minecraft.world.phys.Vec3 v = new net.minecraft.world.phys.Vec3(
                this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo);
        // flying only above a real speed; slow drift stays idle
        return test.setAndContinue(v.length() * 20 > 0.8 ? FLY : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    // --- Goals ---------------------------------------------------------------------

    @Override
    protected void registerGoals() {
        // own combat goal only: no melee attack goal, no random stroll
        this.goalSelector.addGoal(1, new Fight(this));
        // Fight at 1 takes MOVE from KeepPlace and Drift whenever a target exists.
        this.goalSelector.addGoal(3, new KeepPlace(this));
        this.goalSelector.addGoal(5, new Drift(this));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 16.0F));
        // being hurt alerts the other phantoms nearby
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers(PhantomMob.class));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** Free flight at the target: start a close or far move when ready, otherwise close in. */
    static final class Fight extends Goal {
        private final PhantomMob mob;
        private int repath;

        Fight(PhantomMob mob) {
            this.mob = mob;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = this.mob.getTarget();
            // Reads as: not a player, or a player neither creative nor spectating.
            return t != null && t.isAlive() && (!(t instanceof Player p) || !p.isCreative() && !p.isSpectator());
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void start() {
            this.mob.setAggressive(true);
        }

        @Override
        public void stop() {
            this.mob.getNavigation().stop();
            this.mob.setAggressive(false);
        }

        @Override
        public void tick() {
            LivingEntity t = this.mob.getTarget();
            if (t == null) return;
            this.mob.getLookControl().setLookAt(t, 30.0F, 30.0F);
            if (this.mob.busy()) {
                // hold still through the move unless the kind steers itself
                if (!this.mob.steering()) {
                    // Targets its own position at low speed, which stops the flying move control
                    // from drifting.
                    this.mob.getMoveControl().setWantedPosition(this.mob.getX(), this.mob.getY(), this.mob.getZ(), 0.2);
                }
                return;
            }
            double d = this.mob.distanceTo(t);
            boolean sees = this.mob.hasLineOfSight(t);
            // Close moves are tried only in reach. If none is picked, a far move may still start
            // at any distance.
            if (sees && this.mob.ready() && this.mob.inReach(t)) {
                Move m = this.mob.close(t);
                if (m != null) {
                    this.mob.face(t);
                    this.mob.begin(m);
                    return;
                }
            }
            if (sees && this.mob.ready()) {
                Move m = this.mob.far(t, d);
                if (m != null) {
                    this.mob.face(t);
                    this.mob.begin(m);
                    return;
                }
            }
            if (d < 14.0 && sees) {
                // fly straight to a point just inside reach on my side of the target
                Vec3 to = t.position().add(0, Math.max(0.3, t.getBbHeight() * 0.15), 0);
                Vec3 off = this.mob.position().subtract(to);
                Vec3 flat = new Vec3(off.x, 0, off.z);
                // Stand-off is half the reach plus both half-widths. Reach 1.0 and widths 0.6 give
                // 1.1 blocks. Directly above the target, it aims at the point itself.
                Vec3 at = to.add(flat.lengthSqr() < 1.0E-4 ? Vec3.ZERO
                        : flat.normalize().scale(this.mob.reach() * 0.5 + (this.mob.getBbWidth() + t.getBbWidth()) / 2.0F));
                this.mob.getMoveControl().setWantedPosition(at.x, at.y, at.z, 1.0);
            } else if (--this.repath <= 0) {
                this.repath = 10;
                this.mob.getNavigation().moveTo(t, 1.0);
            }
        }
    }

    /** Without a target, a follower keeps its place in the formation behind its leader. */
    static final class KeepPlace extends Goal {
        private final PhantomMob mob;
        private @Nullable Vec3 goal;
        private int age;

        KeepPlace(PhantomMob mob) {
            this.mob = mob;
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return this.mob.getTarget() == null && !this.mob.leads() && this.mob.leader() != null;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            PhantomMob l = this.mob.leader();
            if (l == null) return;
            Vec3 p = this.mob.placeIn(l);
            // the nominal place is blocked -> a free one nearby, re-chosen every 10 ticks
            if (!this.mob.fitsAt(p, l)) {
                // age counts only while blocked. The spot is chosen at once, then every 10th
                // blocked tick.
                if (this.goal == null || ++this.age % 10 == 0) {
                    this.goal = this.mob.freePlaceIn(l);
                }
                p = this.goal;
            } else {
                this.goal = null;
            }
            double d = this.mob.position().distanceTo(p);
            // The snap also turns the follower to the leader's yaw.
            if (d > 24) {                         // left far behind: snap back into place
                this.mob.snapTo(p.x, p.y, p.z, l.getYRot(), 0);
                return;
            }
            if (d <= 0.5) return;                // holding station
            Vec3 to = this.mob.steerRound(l, p);
            // Speed grows with distance and is capped at 1.2: d = 2 gives 0.65, and the cap is
            // reached from about 5.7 blocks.
            this.mob.getMoveControl().setWantedPosition(to.x, to.y, to.z, Math.min(1.2, 0.35 + d * 0.15));
        }
    }

    /** Without a target, a leader or a mob without one now and then glides to a random free point
     *  2-10 blocks around home at 0.3 speed, every 120-319 ticks. */
    static final class Drift extends Goal {
        private final PhantomMob mob;
        private @Nullable Vec3 to;
        /**
         * First drift comes after the first 60 counted checks.
         */
        private int wait = 60;

        Drift(PhantomMob mob) {
            this.mob = mob;
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // followers keep their place instead
            if (this.mob.getTarget() != null || this.mob.home == null
                    || this.mob.isNoAi() || !this.mob.leads() && this.mob.leader() != null) return false;
            // wait counts down only in calls that pass the checks above. nextInt(200) gives 120 to
            // 319.
            if (--this.wait > 0) return false;
            this.wait = 120 + this.mob.getRandom().nextInt(200);
            return true;
        }

        @Override
        public void start() {
            Vec3 h = this.mob.home;
            if (h == null) return;
            double a = this.mob.getRandom().nextDouble() * Math.PI * 2;
            double r = 2 + this.mob.getRandom().nextDouble() * 8;
            // Ring of 2 to 10 blocks around home, up to 1.5 above it.
            Vec3 at = h.add(Math.cos(a) * r, this.mob.getRandom().nextDouble() * 1.5, Math.sin(a) * r);
            // only to a free spot; a blocked one leaves no goal
            this.to = this.mob.level().noCollision(this.mob,
                    this.mob.getBoundingBox().move(at.subtract(this.mob.position()))) ? at : null;
        }

        @Override
        public boolean canContinueToUse() {
            // Arrived within 0.6 blocks, or a target appeared.
            return this.to != null && this.mob.getTarget() == null
                    && this.mob.position().distanceTo(this.to) > 0.6;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            if (this.to != null) {
                this.mob.getMoveControl().setWantedPosition(this.to.x, this.to.y, this.to.z, 0.3);
            }
        }

        @Override
        public void stop() {
            this.to = null;
        }
    }
}
