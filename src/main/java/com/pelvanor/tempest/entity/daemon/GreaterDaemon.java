/*
 * Defines the Greater Daemon's fighting and feeding by overriding DaemonMob's move hooks: choose()
 * picks a move from the target's distance and three cooldown counters, during() shows ranged moves
 * forming, and impact() applies each move's effect. The counters lanceWait, shardWait and feedWait
 * are the shared state; choose(), lance() and feed() set them, and aiStep() lowers each by one per
 * server tick down to zero. Feeding starts from outside, through onDeathNear via the death
 * listener in Daemons, or by name through perform(). At low health it looks for a host to possess,
 * which choose() tries before any attack.
 */
package com.pelvanor.tempest.entity.daemon;

import com.geckolib.animation.AnimationController;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.combat.Hurts;
import com.pelvanor.tempest.skill.SkillBurn;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Greater Daemon: a claw rake up close, a fire lance and a shard volley at range, and a corpse feed
 * that heals and strengthens it.
 */
public class GreaterDaemon extends DaemonMob {
    public static final int EP = 40000;

    private static final String[] LOOKS = LINEAGES;

    /**
     * Each move name matches a triggerable animation in moveAnims() and a case in perform().
     */
    static final Move RAKE = new Move("rake", 20, 10);
    static final Move LANCE = new Move("lance", 26, 18);
    static final Move FEED = new Move("feed", 40, 20);
    static final Move SHARDS = new Move("shards", 28, 16);
    static final Move POSSESS = new Move("possess", 20, 18);
    static final Move EMERGE = new Move("emerge", 28, 4);

    /** Shards: a fan of dark bolts loosed around the aim. */
    private static final int SHARD_COUNT = 5;
    /**
     * The spread is halved per step of the fan: with 5 shards the yaw offsets are -14, -7, 0, 7
     * and 14 degrees.
     */
    private static final double SHARD_SPREAD = 14.0;
    private static final double SHARD_SPEED = 1.4;
    private static final float SHARD_DAMAGE = 4.0f;

    /**
     * Not final, but STEPS copies it once at class load, so a later change alters walkBps() and
     * not the footstep gait.
     */
    static double WALK_BPS = 0.893;
    public static final double FEED_RANGE = 16.0;

    /**
     * Countdowns in ticks, lowered in aiStep(); the start values hold off the first lance for 40
     * ticks and the first shards for 70.
     */
    private int lanceWait = 40;
    private int feedWait = 0;
    private int shardWait = 70;
    /**
     * Set only by feed() and never cleared in this class, so fed() stays true once any feed has
     * begun.
     */
    private @Nullable Vec3 feedAt = null;

    public GreaterDaemon(EntityType<? extends GreaterDaemon> type, Level level) {
        super(type, level);
        this.xpReward = 40;
    }

    /**
     * With MAX_HEALTH 110, wantsHost() triggers below 33 health and a feed heals 27.5.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 110.0)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.STEP_HEIGHT, 1.2);
    }

    @Override
    protected String[] looks() {
        return LOOKS;
    }

    @Override
    protected String pickLook(ServerLevelAccessor level, BlockPos at) {
        // A lineage found for the surrounding domain wins; only when there is none is one drawn
        // uniformly from LINEAGES.
        String l = domainLineage(level, at);
        return l != null ? l : LINEAGES[random.nextInt(LINEAGES.length)];
    }

    @Override
    protected @Nullable Move choose(LivingEntity target, double distance) {
        // Possession comes first: if tryPossess() starts one, no attack is chosen this time.
        if (tryPossess()) {
            return null;
        }
        // A target in reach is always raked, whatever the cooldowns.
        if (inReach(target)) {
            return RAKE;
        }
        // Shards only while the lance is still well off cooldown.
        if (shardWait <= 0 && distance > 4 && distance < 24 && lanceWait > 20) {
            // Shards need their cooldown done, the target between 4 and 24 blocks, and over 20
            // ticks left on the lance; since the start shardWait (70) outlasts lanceWait (40), the
            // first volley can only follow a lance. The next volley then waits 90 to 139 ticks.
            this.shardWait = 90 + random.nextInt(50);
            this.playSound(com.pelvanor.tempest.entity.daemon.Daemons.FORGE, 1.4f, 1.0f);
            return SHARDS;
        }
        // Shards need lanceWait above 20 and the lance needs it at 0, so the two never compete;
        // the lance fires between 5 and 30 blocks and then waits 80 to 139 ticks.
        if (lanceWait <= 0 && distance > 5 && distance < 30) {
            this.lanceWait = 80 + random.nextInt(60);
            this.playSound(com.pelvanor.tempest.entity.daemon.Daemons.FIRE_LANCE, 1.6f, 1.0f);
            return LANCE;
        }
        // Nothing is chosen when out of reach but outside the ranged windows, or while both ranged
        // moves cool.
        return null;
    }

    /** Casts the fire lance at the target and resets the lance cooldown. */
    public void lance(LivingEntity target) {
        // Unlike choose(), this sets a flat 80-tick cooldown with no random part.
        this.setTarget(target);
        this.lanceWait = 80;
        this.playSound(com.pelvanor.tempest.entity.daemon.Daemons.FIRE_LANCE, 1.6f, 1.0f);
        begin(LANCE);
    }

    /** Starts the melee rake. */
    public void rake() {
        begin(RAKE);
    }

    /** Runs a move by name; returns whether it was started. */
    @Override
    public boolean perform(String move, @Nullable LivingEntity target) {
        // A given target replaces the current one; null keeps the current target.
        if (target != null) {
            setTarget(target);
        }
        switch (move) {
            case "rake" -> rake();
            case "shards" -> { this.playSound(com.pelvanor.tempest.entity.daemon.Daemons.FORGE, 1.4f, 1.0f); begin(SHARDS); }
            // Only the lance refuses a missing target; rake and shards start without one.
            case "lance" -> { if (target == null) return false; lance(target); }
            case "feed" -> {
                // With no corpse given, the feed point is 2 blocks ahead along the body's yaw; the
                // result is feed()'s, false while busy, hidden or cooling.
                Vec3 corpse = position().add(Vec3.directionFromRotation(0.0f, getYRot()).scale(2.0));
                return feed(corpse);
            }
            case "possess" -> {
                // False when no host is found or possessInto() refuses it.
                LivingEntity host = findHost();
                return host != null && possessInto(host);
            }
            default -> { return false; }
        }
        // Rake, shards and lance report true once begun.
        return true;
    }

    @Override
    protected @Nullable Move possessMove() {
        return POSSESS;
    }

    @Override
    protected @Nullable Move emergeMove() {
        return EMERGE;
    }

    @Override
    protected boolean wantsHost() {
        // Below 30% of max health, e.g. under 33 of 110, it seeks a host.
        return getHealth() < getMaxHealth() * 0.3f;
    }

    @Override
    protected boolean worthyHost(LivingEntity e) {
        return e.getMaxHealth() >= 30.0f; // greaters want big bodies
    }

    @Override
    protected float possessPitch() {
        return 0.8f;
    }

    @Override
    protected boolean inMeleeMood() {
        LivingEntity t = getTarget();
        // Melee while the lance cools, with no target, or within 5 blocks of the target.
        return lanceWait > 0 || t == null || distanceTo(t) < 5;
    }

    @Override
    protected double standOff() {
        return 9.0;
    }

    @Override
    protected void during(ServerLevel level, Move m, int age, @Nullable LivingEntity target) {
        // Show each ranged move forming before it is loosed.
        if (m == SHARDS && age == 4) {
            // Starts at move age 4 and lives SHARDS.impact() - 4 ticks, so it ends on the impact
            // tick.
            Vfx.at(level, Vfx.Kind.DAEMON_MOVE, handPos().add(0, 0.9, 0)).entity(this).size(5.0)
                    .color(lineageRgb()).param(3.0).life(SHARDS.impact() - 4).send();
        }
        if (m == LANCE && age == 4) {
            Vfx.at(level, Vfx.Kind.FIRE_LANCE_FORM, handPos().add(0, 1.0, 0)).entity(this)
                    .color(lineageRgb()).life(14).send();
        }
    }

    @Override
    protected void impact(ServerLevel level, Move m, @Nullable LivingEntity target) {
        // Possess and emerge are handled by the shared possession code and end here.
        if (possessionImpact(level, m)) {
            return;
        }
        if (m == SHARDS) {
            // The aim is fixed once at the target's center (or the head's facing), and the shards fan
            // out around it.
            Vec3 from = handPos().add(0, 0.9, 0);
            // Normalized so the rotation below works on a unit vector and each shard leaves at
            // exactly SHARD_SPEED.
            Vec3 aim = (target != null ? target.getBoundingBox().getCenter().subtract(from)
                    : Vec3.directionFromRotation(getXRot(), getYHeadRot())).normalize();
            this.playSound(com.pelvanor.tempest.entity.daemon.Daemons.FORGE, 1.2f, 1.4f);
            for (int k = 0; k < SHARD_COUNT; k++) {
                // yaw offset around the aim, in degrees between neighbouring shards
                double a = Math.toRadians((k - (SHARD_COUNT - 1) / 2.0) * (SHARD_SPREAD / 2.0));
                // Rotates the aim's horizontal part by a about the vertical axis and keeps its
                // height, so the fan spreads sideways only.
                Vec3 dir = new Vec3(aim.x * Math.cos(a) - aim.z * Math.sin(a), aim.y,
                        aim.x * Math.sin(a) + aim.z * Math.cos(a)).normalize();
                loose(level, from, dir.scale(SHARD_SPEED), 30, 0.25, Vfx.Kind.DAEMON_SHARD, lineageRgb(), (hit, at) -> {
                    Vfx.at(level, Vfx.Kind.DAEMON_MOVE, at).size(0.8).color(lineageRgb()).param(6.0).life(12).send();
                    // The burst shows even on a miss; only an entity struck takes SHARD_DAMAGE (4)
                    // as a mob projectile from this daemon.
                    if (hit != null) {
                        Hurts.letThrough(hit);
                        hurt(level, hit, damageSources().mobProjectile(this, this), SHARD_DAMAGE);
                    }
                });
            }
            return;
        }
        if (m == RAKE) {
            Vec3 fwd = Vec3.directionFromRotation(0.0f, getYRot());
            Vfx.at(level, Vfx.Kind.DAEMON_CLAW, position().add(fwd.scale(1.6)).add(0, 1.4, 0))
                    .dir(fwd).size(2.6).param(1.0).color(lineageRgb()).life(12).send();
            // Rake damage follows the ATTACK_DAMAGE attribute, 12 by default, so changes to that
            // attribute scale it.
            hitInFront(level, 3.6, 70.0, (float) getAttributeValue(Attributes.ATTACK_DAMAGE), 0.6);
            return;
        }
        if (m == LANCE) {
            // The lance flies as a projectile and bursts where it lands; with no target it flies along
            // the head's facing.
            Vec3 from = handPos().add(0, 0.8, 0);
            // Computed separately from the shards' aim and normalized to speed 1.6 below.
            Vec3 aim = target != null ? target.getBoundingBox().getCenter().subtract(from) : Vec3.directionFromRotation(getXRot(), getYHeadRot());
            loose(level, from, aim.normalize().scale(1.6), 36, 0.35, Vfx.Kind.FIRE_LANCE, lineageRgb(), (hit, at) -> {
                Vfx.at(level, Vfx.Kind.FIRE_LANCE_HIT, at).size(1.8).color(lineageRgb()).life(18).send();
                level.playSound(null, at.x, at.y, at.z, ModSounds.DARK_FIREBALL_BURST, getSoundSource(), 1.6f, 1.1f);
                // the direct hit takes more than those caught in the burst
                for (LivingEntity e : around(level, at, 1.8)) {
                    // Each living entity found within 1.8 of the burst takes indirect magic damage
                    // and is set burning: 13 for the entity struck, 5 for the rest.
                    Hurts.letThrough(e);
                    hurt(level, e, damageSources().indirectMagic(this, this), e == hit ? 13.0f : 5.0f);
                    SkillBurn.ignite(e, 4f, SkillBurn.Style.ELEMENT);
                }
            });
            return;
        }
        if (m == FEED) {
            this.heal(getMaxHealth() * 0.25f);
            addEffect(new MobEffectInstance(MobEffects.STRENGTH, 600, 0, true, false), this);
            this.playSound(com.pelvanor.tempest.entity.daemon.Daemons.GREATER_FEED, 0.8f, 0.8f);
        }
    }

    /** Starts feeding on the corpse at {@code at}; returns false if busy, hidden or on cooldown.
     * Also called from {@link #onDeathNear}. */
    public boolean feed(Vec3 at) {
        // Refused while another move runs, while hidden, or within 200 ticks of the last feed.
        if (busy() || hidden() || feedWait > 0) {
            return false;
        }
        // 200 ticks is 10 seconds at 20 ticks per second.
        this.feedWait = 200;
        this.feedAt = at;
        getLookControl().setLookAt(at.x, at.y, at.z);
        this.playSound(com.pelvanor.tempest.entity.daemon.Daemons.GREATER_FEED, 1.8f, 1.0f);
        begin(FEED);
        // Effects are sent only from the server level.
        if (level() instanceof ServerLevel sl) {
            Vfx.at(sl, Vfx.Kind.DAEMON_FEED, at).entity(this).color(lineageRgb()).life(34).send();
        }
        return true;
    }

    /** Whether a feed has been started. */
    public boolean fed() {
        return feedAt != null;
    }

    /** When something dies, the nearest idle Greater Daemon within 16 blocks that is off its feed
     * cooldown goes to feed on it. */
    static void onDeathNear(LivingEntity dead, DamageSource source) {
        // Client-side deaths are ignored.
        if (!(dead.level() instanceof ServerLevel level)) {
            return;
        }
        if (dead instanceof DaemonMob || dead.getBbHeight() < 0.4) {
            return; // no feeding on daemons or tiny bodies
        }
        GreaterDaemon best = null;
        double bestD = Double.MAX_VALUE;
        // Searches the dead body's box grown 16 each way, a cube and not a sphere, for living
        // Greater Daemons not mid-move.
        for (GreaterDaemon g : level.getEntitiesOfClass(GreaterDaemon.class, dead.getBoundingBox().inflate(16.0),
                g -> g.isAlive() && !g.busy())) {
            // Squared distance orders the same as real distance without a square root; daemons
            // still cooling are passed over, so the nearest ready one wins.
            double d = g.distanceToSqr(dead);
            if (d < bestD && g.feedWait <= 0) {
                bestD = d;
                best = g;
            }
        }
        if (best != null) {
            // feed() may still refuse, e.g. if that daemon is hidden; no other daemon is tried
            // then.
            best.feed(dead.getBoundingBox().getCenter());
        }
    }

    @Override
    public void aiStep() {
        // Base AI runs first; the countdowns then tick only on the server, where moves are chosen,
        // and stop at zero.
        super.aiStep();
        if (!(level() instanceof ServerLevel)) {
            return;
        }
        if (lanceWait > 0) { lanceWait--; }
        if (feedWait > 0) { feedWait--; }
        if (shardWait > 0) { shardWait--; }
    }

    @Override
    protected double reach() {
        return 2.2;
    }

    @Override
    protected double flySpeed() {
        return 0.42;
    }

    @Override
    protected double hoverHeight() {
        return 1.5;
    }

    @Override
    protected boolean prefersAir() {
        return true;
    }

    @Override
    protected double walkBps() {
        return WALK_BPS;
    }

    @Override
    protected void moveAnims(AnimationController<DaemonMob> attack) {
        // Every move plays a one-shot clip except possess, which uses held().
        attack.triggerableAnim("rake", clip("attack.rake"))
                .triggerableAnim("lance", clip("attack.lance"))
                .triggerableAnim("feed", clip("misc.feed"))
                .triggerableAnim("shards", clip("attack.shards"))
                .triggerableAnim("possess", held("misc.possess"))
                .triggerableAnim("emerge", clip("misc.emerge"));
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return com.pelvanor.tempest.entity.daemon.Daemons.GREATER_AMBIENT;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return com.pelvanor.tempest.entity.daemon.Daemons.GREATER_HURT;
    }

    protected SoundEvent getDeathSound() {
        return com.pelvanor.tempest.entity.daemon.Daemons.GREATER_DEATH;
    }

    public int getAmbientSoundInterval() {
        // 240 ticks between ambient sounds, longer than the Mob default of 80.
        return 240;
    }

    /** Hoof footstep gait, matched to the walk speed. */
    private static final Footsteps.Gait STEPS =
            Footsteps.Gait.walk(Footsteps.Family.HOOF, WALK_BPS, 1.4, 2).plainSpeed();

    protected float nextStep() {
        // Step timing comes from the hoof gait built from WALK_BPS at class load.
        return Footsteps.nextStep(this, STEPS);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // No hoof sounds while flying.
        if (onTheWing()) {
            return;
        }

        // Volume grows with the entity's scale, 1.5 at normal size.
        Footsteps.play(this, STEPS, state, 1.5f * getScale());
    }
}
