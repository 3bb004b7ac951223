/*
 * A staff-wielding undead boss that raises skeleton and zombie thralls, curses its target, and
 * with its wilder arts fires bolts, steps through the ground and raises its fallen thralls again.
 * The Necromancy goal picks a spell and Melee picks staff swings. Each move starts through
 * begin(blow) and resets its own cooldown counter, aiStep counts the counters down on the server,
 * and the effect happens in impact when the blow lands. Thralls carry RAISED plus an owner tag
 * holding the king's UUID, so the AFTER_DEATH hook set up by registerEvents can find the living
 * king and record each dead thrall in the fallen list. The legion cast then spends that list,
 * newest first, and while the step is underway sunk() makes hurtServer refuse most damage.
 */
package com.pelvanor.tempest.entity.undead;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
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
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A great wight with a staff. He raises skeleton and zombie thralls beside him, curses his foe,
 * and with his wilder arts fires bolts, steps through the ground and calls his fallen back.
 */
public class WightKing extends UndeadMob {
    public static final int EP = 450_000;
    /** Tag on thralls the Wight King raised; RAISED_BY prefixes the raiser's UUID. */
    public static final String RAISED = "pelvanor_tempest.raised_by_wight_king";
    /**
     * ownerTag appends getStringUUID() to this prefix, and onDeath cuts the prefix off again and
     * parses the rest as a UUID, so the two must match exactly.
     */
    public static final String RAISED_BY = "pelvanor_tempest.raised_by:";
    /** Most thralls near him at once. */
    public static final int MAX_RAISED = 6;

    /** Skin variants. */
    private static final String[] LOOKS = { "black", "violet", "ashen" };

    // Staff swing, raising gesture, curse.
    protected static final Blow STRIKE = new Blow("strike", 18, 9);
    protected static final Blow RAISE  = new Blow("raise", 40, 20);
    protected static final Blow CURSE  = new Blow("curse", 20, 10);

    private static final RawAnimation STRIKE_ANIM = RawAnimation.begin().thenPlay("attack.strike");
    private static final RawAnimation RAISE_ANIM = RawAnimation.begin().thenPlay("misc.raise");
    private static final RawAnimation CURSE_ANIM = RawAnimation.begin().thenPlay("attack.curse");

    // Walking speed in blocks per second.
    static double WALK_BPS = 0.54;

    /**
     * Ticks until raise and curse may be cast again; aiStep counts them down, so a freshly spawned
     * king waits 40 and 60 ticks before his first raise and curse.
     */
    private int raiseWait = 40;
    private int curseWait = 60;
    /** Ticks until the next bolt. */
    private int boltWait = 50;
    /** Ticks until the next shadow step. */
    private int stepWait = 80;
    /** Ticks until the next legion cast. */
    private int legionWait = 200;

    /** Tag on attendants raised by the legion; they are not recorded as fallen again. */
    public static final String LEGION = "pelvanor_tempest.immortal_legion";

    // ── Wilder arts ──────────────────────────────────────────────────────────────────────────
    protected static final Blow BOLT       = new Blow("bolt", 22, 14);
    protected static final Blow STEP       = new Blow("step", 36, 14);
    protected static final Blow LEGION_CAST = new Blow("legion", 40, 22);

    private static final RawAnimation BOLT_ANIM = RawAnimation.begin().thenPlay("attack.bolt");
    private static final RawAnimation STEP_ANIM = RawAnimation.begin().thenPlay("misc.step");

    private static final RawAnimation LEGION_ANIM = RawAnimation.begin().thenPlay("attack.legion");
    /**
     * Duration in ticks of the legion attendants' buffs and of their attached effect, 2400 ticks
     * being two minutes at 20 ticks per second.
     */
    private static final int LEGION_TICKS = 2400;
    /**
     * Most attendants one legion cast brings back.
     */
    private static final int LEGION_MOST = 3;

    /** Recently fallen thralls (type, look and spot), at most six, for the legion to raise again. */
    private final List<Fallen> fallen = new ArrayList<>();

    /**
     * A snapshot taken at death, so the legion can rebuild the thrall with the same type and look
     * at the same place even though the original entity is gone.
     */
    private record Fallen(EntityType<? extends UndeadMob> type, String look, Vec3 at) {}

    public WightKing(EntityType<? extends WightKing> type, Level level) {
        super(type, level);
        xpReward = 100;
    }

    /**
     * Base attribute values for this mob; MOVEMENT_SPEED here is a separate value from WALK_BPS,
     * which feeds walkBps and the footstep gait.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 160.0)
                .add(Attributes.ATTACK_DAMAGE, 10.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.7)
                .add(Attributes.MOVEMENT_SPEED, 0.22)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected String[] looks() {
        return LOOKS;
    }

    @Override
    protected int pickLook(ServerLevelAccessor level, BlockPos at) {
        // Ignores the level and position, so each of the three looks is equally likely anywhere.
        return random.nextInt(looks().length);
    }

    /** Blows a subclass may swap out. */
    protected Blow strikeBlow()  {
        return STRIKE;
    }
    protected Blow raiseBlow()   {
        return RAISE;
    }
    protected Blow curseBlow()   {
        return CURSE;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Necromancy runs at priority 1, ahead of Melee at 2, so a spell that is ready is tried
        // before a swing.
        goalSelector.addGoal(1, new Necromancy(this));
        goalSelector.addGoal(2, new Melee(this, 0.9, 1.6));
        goalSelector.addGoal(3, new UndeadMob.SeekShade(this));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.6));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** Who a raised soul calls its lord. */
    public String ownerTag() {
        // For example, the prefix followed by the king's UUID string; every thrall he raises gets
        // exactly this tag.
        return RAISED_BY + getStringUUID();
    }

    /** How many of this wight's thralls still walk near him. */
    public int raisedNear(ServerLevel level) {
        String own = ownerTag();
        // The box reaches 32 blocks sideways and 12 up or down, so thralls that wander farther no
        // longer count toward MAX_RAISED and he may raise more.
        return level.getEntitiesOfClass(UndeadMob.class, getBoundingBox().inflate(32.0, 12.0, 32.0),
                u -> u.isAlive() && u.entityTags().contains(own)).size();
    }

    /** Raise is off cooldown and fewer than MAX_RAISED thralls are near. */
    public boolean canRaise(ServerLevel level) {
        return raiseWait <= 0 && raisedNear(level) < MAX_RAISED;
    }

    /** Starts the raising cast; the thralls appear on impact. */
    public void raise() {
        begin(raiseBlow());
        // 300 ticks, fifteen seconds, before the next raise; it is set when the cast starts, not
        // when the thralls appear.
        raiseWait = 300;
        playSound(UndeadII.WIGHT_RAISE, 1.6f, 1.0f);
        // The cast effect is only sent when running on the server.
        if (level() instanceof ServerLevel level)
            Vfx.at(level, Vfx.Kind.WIGHT_CAST, position()).entity(this).size(4.5)
                    .param(0).life(44).send();
    }

    /** Starts the curse cast, facing the target. */
    public void curse(LivingEntity target) {
        begin(curseBlow());
        // 140 ticks before the next curse.
        curseWait = 140;
        getLookControl().setLookAt(target, 30.0f, 30.0f);
        playSound(UndeadII.WIGHT_CURSE, 1.4f, 1.0f);
    }

    @Override
    public void startAttack(LivingEntity target) {
        begin(strikeBlow());
        // Same swing sound as the skeleton, at a lower pitch of 0.7.
        playSound(Undead.SKELETON_SWING, 1.0f, 0.7f);
    }

    /** Whether the bolt, step and legion moves are available. */
    protected boolean wildArts() {
        return true;
    }

    /** Tries step, legion, then bolt; true if one of them started. */
    protected boolean cast(ServerLevel level, LivingEntity t, double d) {
        // Subclasses that turn wildArts off get no bolt, step or legion from the AI.
        if (!wildArts()) return false;
        // Step is tried first and only when the target is closer than 3.5 blocks, as an escape
        // from melee range.
        if (stepWait <= 0 && d < 3.5) { step(t); return true; }
        // Legion needs at least two fallen thralls here, so the empty-list fallback in legion() is
        // only reached through perform.
        if (legionWait <= 0 && fallen.size() >= 2) { legion(); return true; }
        // Bolt needs a distance between 4 and 26; for example at d = 3 with step on cooldown and
        // under two fallen, nothing starts and the result is false.
        if (boltWait <= 0 && d > 4.0 && d < 26.0) { bolt(t); return true; }
        return false;
    }

    /** Starts a bolt cast at the target. */
    public void bolt(LivingEntity target) {
        setTarget(target);
        // Next bolt in 60 to 99 ticks.
        boltWait = 60 + random.nextInt(40);
        begin(BOLT);
        getLookControl().setLookAt(target, 30.0f, 30.0f);
        playSound(UndeadII.WIGHT_CURSE, 1.0f, 1.35f);
    }

    /** Starts a shadow step; on impact he resurfaces at the spot chosen by stepSpot. */
    public void step(@Nullable LivingEntity from) {
        if (from != null) setTarget(from);
        // Next step in 200 to 299 ticks.
        stepWait = 200 + random.nextInt(100);
        begin(STEP);
        playSound(UndeadII.WIGHT_RAISE, 1.2f, 0.7f);
        if (level() instanceof ServerLevel level)
            Vfx.at(level, Vfx.Kind.UNDEAD_MOVE, position()).entity(this)
                    .size(1.6).param(6).life(STEP.impact() + 4).send();
    }

    /** Starts the legion cast, which raises the most recently fallen thralls again. */
    public void legion() {
        // The cooldown of 600 to 799 ticks is set before the list check, so even the fallback cast
        // counts.
        legionWait = 600 + random.nextInt(200);
        if (fallen.isEmpty()) {
            // Nothing has fallen yet: queue a skeleton and a zombie, one on either hand.
            Vec3 f = Vec3.directionFromRotation(0, getYRot());
            Vec3 side = new Vec3(-f.z, 0, f.x);
            fallen.add(new Fallen(Undead.SKELETON, "soldier", position().add(side.scale(2.5)).add(f.scale(1.5))));
            fallen.add(new Fallen(Undead.ZOMBIE,   "soldier", position().add(side.scale(-2.5)).add(f.scale(1.5))));
        }
        begin(LEGION_CAST);
        playSound(UndeadII.WIGHT_RAISE, 1.8f, 0.8f);
    }

    public int fallenCount() {
        return fallen.size();
    }

    /** Records a fallen thrall. Called from the death hook below. */
    void fell(UndeadMob dead) {
        // Legion-raised attendants are not recorded again.
        if (dead.entityTags().contains(LEGION)) return;
        // Only onDeath calls this, always with an UndeadMob, so the entity's type is taken as an
        // UndeadMob type.
        @SuppressWarnings("unchecked") EntityType<? extends UndeadMob> type = (EntityType<? extends UndeadMob>) dead.getType();
        // The newest entry goes to the end; dropping index 0 keeps the six most recent, and the
        // legion takes from the end.
        fallen.add(new Fallen(type, dead.look(), dead.position()));
        while (fallen.size() > 6) fallen.remove(0);
    }

    // Tells a living raiser when one of its thralls dies.
    static void onDeath(LivingEntity dead, DamageSource source) {
        // Only dead UndeadMobs tagged RAISED are looked at; every owner tag they carry is tried,
        // so each listed king that is loaded and alive records the death.
        if (dead instanceof UndeadMob u && dead.level() instanceof ServerLevel level
                && u.entityTags().contains(RAISED)) {
            for (String tag : u.entityTags()) {
                if (!tag.startsWith(RAISED_BY)) continue;
                try {
                    // getEntity finds only a loaded entity, so a king who is unloaded or gone
                    // simply misses the death; a malformed UUID suffix throws
                    // IllegalArgumentException and that tag is skipped.
                    if (level.getEntity(UUID.fromString(tag.substring(RAISED_BY.length()))) instanceof WightKing k && k.isAlive())
                        k.fell(u);
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    public static void registerEvents() {
        // Each call adds another listener, so this belongs in one-time mod setup.
        ServerLivingEntityEvents.AFTER_DEATH.register(WightKing::onDeath);
    }

    /**
     * Begins the named move. The wilder moves need {@link #wildArts()}. Returns false for an
     * unknown move or one that cannot start.
     */
    @Override
    public boolean perform(String move, @Nullable LivingEntity target) {
        // The target is set before the move is checked, so it changes even when the move is
        // unknown or refused.
        if (target != null) setTarget(target);
        switch (move) {
            case "strike" -> begin(strikeBlow());
            case "raise"  -> raise();
            case "curse"  -> {
                // Curse and bolt need a target, while step accepts null and then chooses its spot
                // without a foe.
                if (target == null) return false;
                curse(target);
            }
            case "bolt"   -> {
                if (!wildArts() || target == null) return false;
                bolt(target);
            }
            case "step"   -> {
                if (!wildArts()) return false;
                step(target);
            }
            case "legion" -> {
                if (!wildArts()) return false;
                legion();
            }
            default -> { return false; }
        }
        return true;
    }

    // ── Timing & effect ──
    /** Mid-step he is under the ground and ignores damage that does not bypass invulnerability. */
    public boolean sunk() {
        // He counts as underground from age 10 through impact plus two ticks of the step blow,
        // inclusive.
        return "step".equals(currentMove()) && stepAge >= 10 && stepAge <= STEP.impact() + 2;
    }

    /**
     * Age of the current step blow, kept by during; other blows reset it to 0.
     */
    private int stepAge;

    @Override
    protected void during(Blow b, int age, @Nullable LivingEntity target) {
        // Called with the age of the running blow, so stepAge tracks the step and is cleared
        // whenever a different blow runs.
        stepAge = b == STEP ? age : 0;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Returning false discards the hit; only damage tagged as bypassing invulnerability still
        // lands during the sunk window.
        if (sunk() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return super.hurtServer(level, source, amount);
    }

    /**
     * Where the step resurfaces: beside one of his thralls that is away from him and the foe,
     * else eight blocks from the foe on his side, else where he stands.
     */
    private Vec3 stepSpot(ServerLevel level, @Nullable LivingEntity foe) {
        String own = ownerTag();
        // Thralls within 12 blocks sideways and 4 vertically are tried in the order the level
        // returns them, and the first one that passes and fits wins.
        for (UndeadMob u : level.getEntitiesOfClass(UndeadMob.class, getBoundingBox().inflate(12, 4, 12),
                mob -> mob.isAlive() && mob.entityTags().contains(own))) {
            double d = u.distanceTo(this);
            if (d < 5.0) continue;                       // already next to me
            if (foe != null && u.distanceTo(foe) < 4f) continue; // and not on top of my quarry either
            // The spot is jittered up to one block in x and z around the thrall, then settled onto
            // ground by UndeadMoves.ground.
            Vec3 at = UndeadMoves.ground(level, u.position().add(random.nextDouble() * 2 - 1, 0,
                    random.nextDouble() * 2 - 1), 4, this);
            // He moves there only if his own bounding box, shifted to that spot, collides with
            // nothing.
            if (level.noCollision(this, getBoundingBox().move(at.subtract(position())))) return at;
        }
        // No usable thrall: back off from the foe, fanning out to the sides.
        Vec3 away = foe == null ? Vec3.directionFromRotation(0, getYRot() + 180)
                : position().subtract(foe.position()).multiply(1, 0, 1);
        // If he stands on the foe's exact x and z the vector is near zero, so a fixed direction
        // avoids normalising nothing.
        away = away.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : away.normalize();
        for (int k = 0; k < 8; k++) {
            // Over k = 0 to 7 the angles are 0, -20, 40, -60, 80, -100, 120 and -140 degrees,
            // alternating sides and widening.
            double a = Math.toRadians((k % 2 == 0 ? 1 : -1) * k * 20);
            // Rotates the away vector by a around the vertical axis.
            Vec3 dir = new Vec3(away.x * Math.cos(a) - away.z * Math.sin(a), 0,
                    away.x * Math.sin(a) + away.z * Math.cos(a));
            // Each candidate is 8 blocks out from the foe, or from himself with no foe, starting 2
            // blocks up and settled onto ground.
            Vec3 at = UndeadMoves.ground(level, (foe != null ? foe.position() : position())
                    .add(dir.scale(8)).add(0, 2, 0), 6, this);
            if (level.noCollision(this, getBoundingBox().move(at.subtract(position())))) return at;
        }
        // If no candidate fits he resurfaces where he went down.
        return position();
    }

    /** Where the staff head is: in front of him, above the crown. */
    protected Vec3 staffHead() {
        // Uses body yaw, not head yaw, so the staff sits ahead of where his body faces.
        Vec3 fwd = Vec3.directionFromRotation(0, yBodyRot);
        return position().add(fwd.scale(0.5)).add(0, 1.9, 0);
    }

    /** The moment each blow lands. */
    @Override
    protected void impact(Blow b, @Nullable LivingEntity target) {
        if (!(level() instanceof ServerLevel level)) return;
        if (b == BOLT) {
            Vec3 from = staffHead();
            // Aims at the centre of the target's box, or along his head's look direction when
            // there is none.
            Vec3 aim = target != null ? target.getBoundingBox().getCenter().subtract(from)
                    : Vec3.directionFromRotation(getXRot(), getYHeadRot());
            playSound(UndeadII.WIGHT_CURSE, 1.1f, 1.6f);
            bolts.loose(level, from, aim.normalize().scale(1.0), 28.0, 0.35, Vfx.Kind.UNDEAD_BOLT, 1.0, 0x7FE3D8, (hit, spot) -> {
                Vfx.at(level, Vfx.Kind.UNDEAD_MOVE, spot).size(1.6).color(0x7FE3D8).param(13).life(18).send();
                level.playSound(null, spot.x, spot.y, spot.z, Undead.GHOST_WISP, getSoundSource(), 1.2f, 0.7f);
                // The callback gets a null hit when the bolt strikes no entity; then only the
                // burst and sound play.
                if (hit != null) {
                    // Slowness II for 40 ticks is added only if the 7 magic damage was actually
                    // taken.
                    if (hit.hurtServer(level, damageSources().indirectMagic(this, this), 7f))
                        hit.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), this);
                }
            });
            return;
        }
        if (b == STEP) {
            Vec3 at = stepSpot(level, target);
            // Moves him to the chosen spot with pitch reset to 0.
            snapTo(at.x, at.y, at.z, getYRot(), 0.0f);
            // A turn limit of 360 lets him face the target at once after resurfacing.
            if (target != null) getLookControl().setLookAt(target, 360.0f, 360.0f);
            Vfx.at(level, Vfx.Kind.UNDEAD_MOVE, at).entity(this)
                    .size(1.6).param(7).life(STEP.length() - STEP.impact() + 4).send();
            playSound(UndeadII.WIGHT_RAISE, 1.0f, 0.6f);
            return;
        }
        if (b == LEGION_CAST) {
            Vfx.at(level, Vfx.Kind.WIGHT_CAST, staffHead()).size(1.2f).param(1).life(14).send();
            // Up to three entries are taken from the end, newest first; any older ones stay queued
            // for a later cast.
            int n = Math.min(LEGION_MOST, fallen.size());
            for (int i = 0; i < n; i++) {
                Fallen f = fallen.remove(fallen.size() - 1);
                // Each spot is raised one block before grounding so a body that lay slightly sunk
                // is set back on the surface.
                Vec3 at = UndeadMoves.ground(level, f.at().add(0, 1, 0), 4, this);
                // A null from create skips that entry, but it has already been taken off the list.
                UndeadMob u = (UndeadMob) f.type().create(level, EntitySpawnReason.REINFORCEMENT);
                if (u == null) continue;
                u.snapTo(at.x, at.y, at.z, random.nextFloat() * 360, 0);
                u.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)), EntitySpawnReason.REINFORCEMENT, null);
                // setLook comes after finalizeSpawn, so the look recorded at death is the one set
                // last.
                u.setLook(f.look());
                // RAISED and the owner tag route this attendant's death back to fell, while LEGION
                // makes fell ignore it, so attendants are never queued again.
                u.addTag(RAISED);
                u.addTag(ownerTag());
                u.addTag(LEGION);
                for (Holder<MobEffect> eff : List.of(MobEffects.STRENGTH, MobEffects.RESISTANCE, MobEffects.SPEED))
                    u.addEffect(new MobEffectInstance(eff, LEGION_TICKS, 0, false, false), this);
                u.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, LEGION_TICKS, 1, false, false), this);
                if (target != null) u.setTarget(target);
                level.addFreshEntity(u);
                // The attached effect lives as long as the buffs.
                Vfx.at(level, Vfx.Kind.UNDEAD_MOVE, at).entity(u).size(u.getBbHeight()).param(8).life(LEGION_TICKS).send();
            }
            return;
        }
        if (b == raiseBlow()) {
            Vfx.at(level, Vfx.Kind.WIGHT_CAST, staffHead()).size(1.0).param(1).life(12).send();
            // At most three per cast, and never past the cap.
            int n = Math.min(3, MAX_RAISED - raisedNear(level));
            for (int i = 0; i < n; i++) {
                // A random angle and a radius of 2.5 to 5 blocks put each thrall in a ring around
                // him.
                double a = random.nextDouble() * Math.PI * 2, r = 2.5 + random.nextDouble() * 2.5;
                BlockPos at = BlockPos.containing(getX() + Math.cos(a) * r, getY(), getZ() + Math.sin(a) * r);
                // Fall back to his own spot if the ground there cannot hold a thrall.
                if (!level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP)
                        || !level.getBlockState(at).getCollisionShape(level, at).isEmpty()) at = blockPosition();
                // One roll in three gives a zombie, otherwise a skeleton.
                UndeadMob u = (UndeadMob) (random.nextInt(3) == 0 ? Undead.ZOMBIE : Undead.SKELETON)
                        .create(level, EntitySpawnReason.REINFORCEMENT);
                if (u == null) continue;
                // Adding 0.5 centres the thrall on the block.
                u.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, random.nextFloat() * 360, 0);
                u.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.REINFORCEMENT, null);
                u.addTag(RAISED);
                u.addTag(ownerTag());
                if (target != null) u.setTarget(target);
                level.addFreshEntity(u);
            }
            return;
        }
        if (b == curseBlow()) {
            // Conditions are checked again at impact, since the target may have died, left 24
            // blocks or broken line of sight during the cast.
            if (target == null || !target.isAlive() || distanceTo(target) > 24f
                    || !hasLineOfSight(target)) return;
            Vfx.at(level, Vfx.Kind.CURSE_BIND, target.position()).entity(target).target(this)
                    .size(target.getBbWidth()).life(60).send();
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 5), this);
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0), this);
            // The curse hurts the target and heals him.
            if (target.hurtServer(level, damageSources().indirectMagic(this, this), 6f))
                heal(4f);
            return;
        }
        // A plain strike: body swing.
        Vfx.at(level, Vfx.Kind.WIGHT_CAST, staffHead()
                .add(getLookAngle().scale(1.2)).add(0, -0.6, 0)).size(1.0).param(1).life(10).send();
        // The swing effect plays even on a miss; damage needs the target within reach 2.0.
        if (target != null && inReach(target, 2.0)) doHurtTarget(level, target);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Cooldowns run only on the server, and each one stops at zero.
        if (level().isClientSide()) return;
        if (raiseWait > 0) raiseWait--;
        if (curseWait > 0) curseWait--;
        if (boltWait > 0) boltWait--;
        if (stepWait > 0) stepWait--;
        if (legionWait > 0) legionWait--;
    }

    @Override
    protected void attackAnims(AnimationController<UndeadMob> attack) {
        attack.triggerableAnim("strike", STRIKE_ANIM)
                .triggerableAnim("raise", RAISE_ANIM)
                .triggerableAnim("curse", CURSE_ANIM)
                .triggerableAnim("bolt", BOLT_ANIM)
                .triggerableAnim("step", STEP_ANIM)
                .triggerableAnim("legion", LEGION_ANIM);
    }

    @Override protected int attackInterval() { return 16; }
    @Override protected int riseTicks() { return 0; }
    @Override protected double walkBps() { return WALK_BPS; }
    /**
     * Running speed is always double the walking speed.
     */
    @Override protected double runBps() { return WALK_BPS * 2.0; }
    @Override protected double runAbove() { return 99; }
    @Override protected int deathTicks() { return 40; }
    @Override protected int crumbleColor() { return 0xd8d2c0; }
    @Override protected int crumbleKind() { return 1; }
    @Override protected float sunDamage() { return 2f; }

    @Override protected @Nullable SoundEvent getAmbientSound() { return UndeadII.WIGHT_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return UndeadII.WIGHT_HURT; }
    @Override protected SoundEvent getDeathSound() { return UndeadII.WIGHT_DEATH; }
    @Override public int getAmbientSoundInterval() { return 240; }

    private static final Footsteps.Gait STEPS =
            Footsteps.Gait.walk(Footsteps.Family.BONE, WALK_BPS, 1.5, 2).plainSpeed();
    /**
     * Subclasses can override this to give another gait.
     */
    protected Footsteps.Gait steps() { return STEPS; }
    @Override protected float nextStep() { return Footsteps.nextStep(this, steps()); }
    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        Footsteps.play(this, steps(), state);
    }

    /** Casting goal: the wilder arts up close, else raise, curse, or the wilder arts at range. */
    static final class Necromancy extends Goal {
        private final WightKing king;

        Necromancy(WightKing king) {
            this.king = king;
            // Holding MOVE and LOOK keeps other goals that need these flags from steering or
            // turning him while he casts.
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = king.getTarget();
            if (t == null || !t.isAlive() || king.busy()) return false;
            if (!(king.level() instanceof ServerLevel level)) return false;
            // Players in creative or spectator mode are never cast at.
            if (t instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
            double d = king.distanceTo(t);
            if (d > 24.0 || !king.hasLineOfSight(t)) return false;
            // Up close a step, or legion, comes first.
            if (d < 3.5 && king.cast(level, t, d)) return true;
            // Raise has the next say, below 20 blocks; then the curse, outside 3.5 blocks; then
            // whatever cast still applies. For example, at d = 10 with raise on cooldown and curse
            // ready he curses.
            if (king.canRaise(level) && d < 20f) {
                king.raise();
                return true;
            }
            if (king.curseWait <= 0 && d > 3.5) {
                king.curse(t);
                return true;
            }
            return king.cast(level, t, d);
        }

        @Override
        public boolean canContinueToUse() {
            // The goal, and its hold on movement and looking, lasts while attacking() holds.
            return king.attacking();
        }

        @Override
        public void start() {
            // Stops any path so he stands still while casting.
            king.getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity t = king.getTarget();
            if (t != null) king.getLookControl().setLookAt(t, 30.0f, 30.0f);
        }
    }
}
