/*
 * Runs a three-phase boss through hooks that BossMob calls: introBegins and introTick,
 * phaseBegins, tickFight, staggerBegins, resetDone and fallen. Each fight tick prunes the swarm,
 * refreshes the aura, advances virus patches and the drain, and counts cooldowns down. It then
 * either advances the current Move through tickMove or picks a new one with start. start records
 * the move, its target and the dash or bolt endpoints, and tickMove reads them back tick by tick.
 * Incoming damage passes through adjustDamage for jamming and reeling, then hurtServer, which
 * feeds the Restore break counter; public test methods let GameTests force moves and read
 * counters.
 */
package com.pelvanor.tempest.boss.zelanus;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.pelvanor.tempest.art.OtherworldBlocks;
import com.pelvanor.tempest.boss.BossDef;
import com.pelvanor.tempest.boss.BossMob;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.entity.insect.InsectoidMob;
import com.pelvanor.tempest.entity.insect.Insectoids;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.species.Toughness;
import com.pelvanor.tempest.vfx.Vfx;
import com.pelvanor.tempest.world.WorldScars;
import com.pelvanor.tempest.world.realm.other.Otherworld;
import com.pelvanor.tempest.world.realm.other.UnderworldGate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Zelanus, a three-phase boss: blades, a tail sweep, a dash and a bolt first; then virus patches and
 * insectoid swarms; then a life drain. From the second phase on he can channel a Restore once per
 * phase, which heals from his souls and is broken by enough damage taken while channeling.
 */
public class Zelanus extends BossMob {

    /**
     * Phase numbers compared with phase() and used as indexes into restoreUsed. Phase 1 unlocks
     * virus, swarm and Restore; phase 2 adds the drain, shorter cooldowns through cdScale and
     * faster walking.
     */
    public static final int PHASE_LORD = 0;
    public static final int PHASE_CELLS = 1;
    public static final int PHASE_LIFE = 2;

    // Height above the anchor at which he forms during the intro.
    public static final double FORM_HEIGHT = 6.0;

    // Intro ticks: when he becomes visible, when the form bursts, when he lands.
    public static final int REVEAL_AT = 90;
    /**
     * The second form sound plays here, and the voice plays 20 ticks later, at tick 130.
     */
    public static final int BURST_AT = 110;
    /**
     * Until this tick introTick pins him to the form point and isNoGravity reports true.
     */
    public static final int LAND_AT = 150;

    // Reaches and radii of the attacks.
    static final double SLASH_REACH = 4.2;
    static final double TAIL_RADIUS = 5.5;
    /**
     * The bolt is a capsule 18 blocks long from the hand, with this radius widened by half of each
     * target's width.
     */
    static final double BOLT_LENGTH = 18.0;
    static final double BOLT_RADIUS = 1.2;
    static final double VIRUS_RADIUS = 2.6;
    static final double DRAIN_RADIUS = 12.0;

    // Wind-up and lifetime ticks.
    static final int TAIL_TELL = 14;
    /**
     * The dash moves him over the four ticks after this one, ticks 7 to 10 of the move.
     */
    static final int DASH_TELL = 6;
    static final int BOLT_CHARGE = 20;
    /**
     * Also used as the age before a patch starts hurting, and as the tick when the swarm spawns.
     */
    static final int VIRUS_WARN = 16;
    static final int VIRUS_LIFE = 160;
    static final int DRAIN_TELL = 30;

    // Jamming: hits that are neither physical nor explosions are halved; hits while reeling are
    // multiplied.
    static final float JAMMED = 0.50F;
    /**
     * Both factors can stack in adjustDamage: a non-physical 20-damage hit while reeling becomes
     * 20 × 0.5 × 1.5 = 15.
     */
    static final float REELING = 1.50F;

    // The Restore: breaks once the damage taken while channeling reaches this share of max health;
    // each soul heals a share of max health, up to a cap.
    static final float RESTORE_BREAK = 0.05F;
    /**
     * With 1000 max health, a Restore breaks after 50 health lost while channeling; 4 souls heal
     * 4% (40), and 12 or more souls hit the 12% cap (120).
     */
    static final float SOUL_HEAL = 0.01F;
    static final float RESTORE_CAP = 0.12F;
    static final int BASE_SOULS = 4;

    /**
     * Each move lasts its ticks count; tickMove clears the move once moveTicks reaches it, and the
     * lowercase name is also the animation trigger key.
     */
    enum Move {
        SLASH(24), TAIL(26), DASH(14), BOLT(34), VIRUS(40), SWARM(30), RESTORE(60), DRAIN(90);

        /**
         * Total length of the move in ticks, counted from the first tickMove call after start.
         */
        final int ticks;

        Move(int ticks) {
            this.ticks = ticks;
        }
    }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
    private static final RawAnimation INTRO = RawAnimation.begin().thenPlayAndHold("misc.intro");
    private static final RawAnimation KNEEL = RawAnimation.begin().thenPlayAndHold("misc.kneel");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    // The move.
    private @Nullable Move move;
    /**
     * Reset to 0 by start and incremented before use, so the first tickMove call sees 1.
     */
    private int moveTicks;
    private @Nullable LivingEntity moveTarget;
    /**
     * Cooldowns fall by one per fight tick, even during another move, and may go negative; a move
     * can start only at 0 or below, and each move resets its own cooldown on its last tick.
     */
    private int slashCd = 20;
    private int tailCd = 60;
    private int dashCd = 60;
    private int boltCd = 50;
    private int virusCd = 40;
    private int swarmCd = 0;
    private int drainCd = 60;
    /**
     * Set to 40 whenever a projectile aimed at him is seen, whether or not he blinks.
     */
    private int senseCd;
    /**
     * Ticks until the aura effect is resent; aura sets it to 95, while the effect lives 100 ticks,
     * so refreshes overlap.
     */
    private int auraCd;
    /**
     * Ticks left after a broken Restore; while positive he takes no actions and damage to him is
     * multiplied by REELING.
     */
    private int reeling;

    // The Restore is used at most once per phase.
    private final boolean[] restoreUsed = new boolean[3];
    /**
     * Health share recorded in phaseBegins; the Restore triggers once the current share falls more
     * than 0.15 below it.
     */
    private float phaseShare = 1.0F;
    /**
     * Health actually lost while the move is RESTORE, summed in hurtServer after all damage
     * adjustment.
     */
    private float restoreTaken;

    // Souls spent by the Restore: the base plus what giveSouls grants, plus one per fallen brood member.
    private int souls = BASE_SOULS;

    // Set by testCalm.
    private boolean calm;
    /**
     * Once set, openWayBack does nothing more, even when the throne check made it return early.
     */
    private boolean gateOpened;

    // Endpoints of the current dash or bolt.
    private Vec3 from = Vec3.ZERO;
    private Vec3 to = Vec3.ZERO;
    /**
     * UUIDs struck by the current tail or dash, cleared by start so each foe is hit at most once
     * per move.
     */
    private final Set<UUID> hit = new HashSet<>();

    // Summoned insectoids; each one lost refunds a soul.
    private final Set<UUID> swarm = new LinkedHashSet<>();

    // Virus patches and the drain, both with their clocks.
    private final List<Patch> patches = new ArrayList<>();
    /**
     * -1 means no drain is running; otherwise tickDrain advances it every fight tick, apart from
     * the move state.
     */
    private int drainAge = -1;
    private int drainBled;
    private float drainHealed;

    /**
     * A virus patch at a fixed ground point; tickPatches ages it, hurts foes from VIRUS_WARN on
     * and drops it at VIRUS_LIFE.
     */
    static final class Patch {
        final Vec3 at;
        int age;

        Patch(Vec3 at) {
            this.at = at;
        }
    }

    public Zelanus(EntityType<? extends Zelanus> type, Level level) {
        super(type, level);
        // Experience dropped when he is killed.
        this.xpReward = 200;
    }

    /**
     * Full knockback resistance, so pushes do not move him; the step height lets him walk up
     * one-and-a-half-block ledges.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1000.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.ATTACK_DAMAGE, 14.0D)
                .add(Attributes.FOLLOW_RANGE, 64.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.STEP_HEIGHT, 1.5D);
    }

    @Override
    public Identifier bossId() {
        return ZelanusBoss.ZELANUS_ID;
    }

    /** Sets the souls to the base plus {@code n} extra (negative counts as none). */
    public void giveSouls(int n) {
        // Replaces the count instead of adding to it: giveSouls(3) leaves 7 souls, and
        // giveSouls(-2) leaves the base 4.
        souls = BASE_SOULS + Math.max(0, n);
    }

    // -- small verbs ---------------------------------------------------------

    void sound(SoundEvent event, float volume, float pitch) {
        // A null player makes the sound reach every nearby listener, played two blocks above his
        // feet.
        level().playSound(null, getX(), getY() + 2.0D, getZ(), event, SoundSource.HOSTILE, volume, pitch);
    }

    Vec3 forward() {
        // Converts yaw to a horizontal unit vector: yaw 0 faces +Z, and yaw 90 faces -X.
        double r = Math.toRadians(getYRot());
        return new Vec3(-Math.sin(r), 0.0D, Math.cos(r));
    }

    /** The blade hand: ahead of the body, offset to the side, at chest height. */
    Vec3 hand() {
        Vec3 f = forward();
        // (-f.z, 0, f.x) is perpendicular to the facing; with yaw 0, f = (0,0,1), and the hand
        // sits at (+0.5, 2.1, +0.7) from his feet.
        return position().add(f.scale(0.7D)).add(new Vec3(-f.z, 0.0D, f.x).scale(-0.5D)).add(0.0D, 2.1D, 0.0D);
    }

    /** Who he may hit: anything alive that is not on his side, nor a creative or spectating player. */
    static boolean foeOf(LivingEntity e) {
        // His own kind, Peliod, brood clusters and insectoids are excluded, so his summoned swarm
        // is never struck by his attacks.
        if (!e.isAlive() || e instanceof Zelanus || e instanceof Peliod || e instanceof BroodCluster
                || e instanceof InsectoidMob) {
            return false;
        }
        return !(e instanceof Player p) || (!p.isCreative() && !p.isSpectator());
    }

    private List<LivingEntity> foesNear(Vec3 c, double r, double up) {
        // A box r wide and up tall around c gives the candidates; each one must then pass foeOf
        // and be within r of c by Peliod.flat.
        return level().getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(r, up, r),
                e -> foeOf(e) && Peliod.flat(e.position(), c) <= r);
    }

    private void faceAlong(Vec3 v) {
        // Nearly vertical or zero vectors leave the yaw unchanged, since atan2 of near-zero parts
        // gives an arbitrary angle.
        if (v.x * v.x + v.z * v.z < 1.0E-4D) {
            return;
        }
        // The inverse of forward: (0,0,1) gives 0 degrees and (-1,0,0) gives 90, and body and head
        // are set so they turn with him.
        float yaw = (float) Math.toDegrees(Math.atan2(-v.x, v.z));
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    private boolean strike(ServerLevel level, LivingEntity e, float damage) {
        return strike(level, e, damage, null);
    }

    private boolean strike(ServerLevel level, LivingEntity e, float damage, @Nullable Consumer<LivingEntity> onLand) {
        // Delegates to Guard.strike with a mob-attack source; onLand receives the victim, which
        // the tail sweep uses to push it.
        return Guard.strike(this, e, damageSources().mobAttack(this), damage, onLand);
    }

    private DamageSource virus(ServerLevel level) {
        return level.damageSources().source(ZelanusBoss.VIRUS, this);
    }

    private static void push(LivingEntity e, Vec3 delta) {
        // Adds to the existing velocity, so the push combines with the current motion; the flags
        // mark it for syncing, with the extra flag for players.
        e.setDeltaMovement(e.getDeltaMovement().add(delta));
        e.needsSync = true;
        if (e instanceof ServerPlayer sp) {
            sp.syncVelocity = true;
        }
    }

    /** Carve a crater, but never within the circle around the anchor. */
    private void scarAway(ServerLevel level, Vec3 at, double r) {
        // The crater centre must be more than 7 + r from the anchor horizontally; for the bolt's r
        // = 1.6, that means beyond 8.6 blocks.
        if (Peliod.flat(at, anchor()) > 7.0D + r) {
            scar(level, at, r, WorldScars.Style.CRATER);
        }
    }

    private float cdScale() {
        // Only the Life phase shortens cooldowns; for example, the slash cooldown becomes (int)(30
        // × 0.7) = 21.
        return phase() == PHASE_LIFE ? 0.7F : 1.0F;
    }

    // -- the descent ---------------------------------------------------------

    @Override
    protected boolean hiddenUntilRevealed() {
        return true;
    }

    private Vec3 formPoint() {
        return anchor().add(0.0D, FORM_HEIGHT, 0.0D);
    }

    @Override
    protected void introBegins(ServerLevel level) {
        // He starts invisible and floating at the form point, and the form effect lasts the whole
        // intro.
        setInvisible(true);
        setNoGravity(true);
        Vec3 f = formPoint();
        teleportTo(f.x, f.y, f.z);

        Vfx.at(level, Vfx.Kind.ZELANUS_FORM, f).entity(this).size(3.2D).life(def().introTicks()).send();
        sound(ZelanusBoss.SOUND_FORM, 5.0F, 0.8F);
    }

    @Override
    protected void introTick(ServerLevel level, int tick) {
        // Yaw is forced to the anchor's every intro tick, so he always faces the same way while
        // forming.
        setYRot(anchorYaw());
        setYBodyRot(anchorYaw());
        setYHeadRot(anchorYaw());
        if (tick < LAND_AT) {
            // Held at the form point until landing.
            Vec3 f = formPoint();
            // He is re-teleported only when he has drifted more than 0.1 blocks, and velocity is
            // zeroed so nothing builds up while he hangs there.
            if (position().distanceToSqr(f) > 0.01D) {
                teleportTo(f.x, f.y, f.z);
            }
            setDeltaMovement(Vec3.ZERO);
        }
        // The isInvisible check makes the reveal happen once, from REVEAL_AT on.
        if (tick >= REVEAL_AT && isInvisible()) {
            setInvisible(false);
        }
        if (tick == BURST_AT) {
            sound(ZelanusBoss.SOUND_FORM, 6.0F, 0.6F);
        }
        if (tick == BURST_AT + 20) {
            sound(ZelanusBoss.SOUND_VOICE, 6.0F, 0.7F);
        }
        if (tick == LAND_AT) {
            // Gravity comes back on the landing tick, the same tick at which isNoGravity stops
            // forcing it off.
            setNoGravity(false);
        }
    }

    // -- the phases ----------------------------------------------------------

    @Override
    protected void phaseBegins(ServerLevel level, int phase) {
        // A phase change cancels the current move, but patches, the swarm and a running drain
        // carry on.
        move = null;
        setInvisible(false);
        setNoGravity(false);
        // For example, entering a phase at 600 of 1000 health stores 0.6, so the Restore triggers
        // below 0.45; Math.max guards against dividing by zero.
        phaseShare = getHealth() / Math.max(1.0F, getMaxHealth());
        aura(level);

        if (phase == PHASE_CELLS) {
            sound(ZelanusBoss.SOUND_VOICE, 6.0F, 0.65F);
            // The first virus comes almost at once in the Cells phase, and the first swarm about
            // 60 ticks later.
            virusCd = 10;
            swarmCd = 60;
        } else if (phase == PHASE_LIFE) {
            sound(ZelanusBoss.SOUND_DRAIN, 6.0F, 0.7F);
            drainCd = 20;
        }
    }

    @Override
    protected void tickFight(ServerLevel level, int phase, List<ServerPlayer> in) {
        // Swarm pruning and the aura run even while calm or reeling, so souls are still refunded.
        pruneSwarm(level);
        if (--auraCd <= 0) {
            aura(level);
        }
        // Calm stops everything after this point: patches, the drain, cooldowns and moves all
        // freeze.
        if (calm) {
            getNavigation().stop();
            return;
        }
        tickPatches(level);
        tickDrain(level);

        // Cooldowns keep counting during a move and while reeling, so one can be ready the moment
        // he recovers.
        slashCd--;
        tailCd--;
        dashCd--;
        boltCd--;
        virusCd--;
        swarmCd--;
        drainCd--;
        senseCd--;

        ServerPlayer foe = foe(in);
        setTarget(foe);
        // Reeling skips dodging and move choice entirely, and he stays in place.
        if (reeling > 0) {
            reeling--;
            getNavigation().stop();
            return;
        }

        // Sidestep incoming player projectiles while idle, slashing or charging a bolt.
        if (move == null || move == Move.SLASH || move == Move.BOLT) {
            // Dodging runs only when idle or in a move that can be broken off without leaving
            // something half done.
            sense(level, phase);
        }

        if (move != null) {
            // If the move ends on this tick, control falls through, and a new move can start on
            // the same tick.
            tickMove(level);
            if (move != null) {
                walk(foe);
                return;
            }
        }
        walk(foe);
        if (foe == null) {
            return;
        }
        double flat = Peliod.flat(position(), foe.position());
        // Guarded against zero max health, as in phaseBegins.
        float share = getHealth() / Math.max(1.0F, getMaxHealth());

        // One Restore per phase, once health falls 15% below where the phase began.
        if (phase >= PHASE_CELLS && !restoreUsed[phase] && share < phaseShare - 0.15F) {
            // Restore comes first, so it can pre-empt every other attack once health drops past
            // the threshold.
            start(level, Move.RESTORE, foe);
            return;
        }
        // The drain outranks melee in the Life phase whenever a foe is within 9 blocks.
        if (phase == PHASE_LIFE && drainCd <= 0 && flat < 9.0D) {
            start(level, Move.DRAIN, foe);
            return;
        }
        // Only the first ready branch starts; for example, a foe 4.5 blocks away gets the tail if
        // it is ready; otherwise, in later phases, the virus.
        if (flat < SLASH_REACH && slashCd <= 0) {
            start(level, Move.SLASH, foe);
        } else if (flat < 5.0D && tailCd <= 0) {
            start(level, Move.TAIL, foe);
        } else if (phase >= PHASE_CELLS && virusCd <= 0 && flat < 22.0D) {
            start(level, Move.VIRUS, foe);
        } else if (phase >= PHASE_CELLS && swarmCd <= 0 && swarm.size() < 3) {
            start(level, Move.SWARM, foe);
        } else if (flat > 7.0D && dashCd <= 0) {
            start(level, Move.DASH, foe);
        } else if (flat > 4.0D && boltCd <= 0) {
            start(level, Move.BOLT, foe);
        }
    }

    private void walk(@Nullable LivingEntity foe) {
        // Captured once so the checks below agree on a single value.
        Move m = move;
        if (foe == null) {
            getNavigation().stop();
            return;
        }
        // During a dash, tickMove sets his facing to the dash direction instead.
        if (m != Move.DASH) {
            faceAlong(foe.position().subtract(position()));
        }

        // He stands still during these moves and when already close; otherwise he closes in.
        boolean still = m == Move.RESTORE || m == Move.DRAIN || m == Move.VIRUS || m == Move.BOLT
                || m == Move.SWARM || m == Move.DASH || m == Move.TAIL;
        // Within 3.2 blocks he holds his ground; otherwise the path is refreshed only every 5
        // ticks, faster in the Life phase.
        if (still || distanceTo(foe) < 3.2D) {
            getNavigation().stop();
        } else if (tickCount % 5 == 0) {
            getNavigation().moveTo(foe, phase() == PHASE_LIFE ? 1.35D : 1.15D);
        }
    }

    @Override
    public boolean isNoGravity() {
        // During the intro, before LAND_AT, this reports no gravity whatever the stored flag says,
        // so he cannot drop while forming.
        return (state() == BossMob.State.INTRO && stateTicks() < LAND_AT) || super.isNoGravity();
    }

    // -- dodging projectiles -------------------------------------------------

    private void sense(ServerLevel level, int phase) {
        // Runs at most once per 40 ticks after a threat is seen, and handles only the first aimed
        // projectile found.
        if (senseCd > 0) {
            return;
        }
        for (Projectile p : level.getEntitiesOfClass(Projectile.class, getBoundingBox().inflate(5.0D),
                shot -> shot.getOwner() instanceof Player && shot.isAlive())) {
            Vec3 v = p.getDeltaMovement();
            Vec3 toMe = getBoundingBox().getCenter().subtract(p.position());
            // Projectiles slower than 0.2 blocks per tick, or whose direction is more than about
            // 37 degrees (cosine 0.8) off the line to his centre, are ignored.
            if (v.lengthSqr() < 0.04D || toMe.lengthSqr() < 1.0E-4D || v.normalize().dot(toMe.normalize()) < 0.8D) {
                continue;
            }
            // The cooldown is set before the roll, so a failed roll still waits 40 ticks.
            senseCd = 40;
            // Blink with a 50% chance in the Life, 35% before.
            if (random.nextFloat() > (phase == PHASE_LIFE ? 0.50F : 0.35F)) {
                return;
            }
            Vec3 side = new Vec3(-v.z, 0.0D, v.x);
            // Sideways to the shot, 2.5 blocks to a random side; a purely vertical shot gives the
            // fallback of one block along +X.
            side = side.lengthSqr() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D)
                    : side.normalize().scale(random.nextBoolean() ? 2.5D : -2.5D);
            Vec3 at = position().add(side);
            // The blink is dropped if his box would collide at the new spot.
            if (!level.noCollision(this, getBoundingBox().move(side))) {
                return;
            }
            Vfx.at(level, Vfx.Kind.ZELANUS_SENSE, position()).entity(this).dir(side).life(10).send();
            teleportTo(at.x, at.y, at.z);
            sound(ZelanusBoss.SOUND_BLADE, 1.5F, 1.4F);
            return;
        }
    }

    // -- starting and carrying out -------------------------------------------

    private void start(ServerLevel level, Move m, @Nullable LivingEntity target) {
        // Every move goes through here, which resets the tick counter and the per-move hit set
        // before anything else.
        move = m;
        moveTicks = 0;
        moveTarget = target;
        hit.clear();
        getNavigation().stop();
        // Triggers the "action" controller's animation named after the move, as registered in
        // registerControllers.
        triggerAnim("action", m.name().toLowerCase(Locale.ROOT));

        switch (m) {
            case SLASH -> {
                Vfx.at(level, Vfx.Kind.ZELANUS_TELL, position()).entity(this).param(0.0D).life(10).send();
                sound(ZelanusBoss.SOUND_BLADE, 2.0F, 1.2F);
            }
            case TAIL -> {
                Vfx.at(level, Vfx.Kind.ZELANUS_TELL, position()).entity(this).param(1.0D).life(TAIL_TELL).send();
                Vfx.at(level, Vfx.Kind.ZELANUS_TAIL, position()).entity(this)
                        .size(TAIL_RADIUS).param(TAIL_TELL).life(m.ticks - 4).send();
                sound(ZelanusBoss.SOUND_BLADE, 2.0F, 0.7F);
            }
            case DASH -> {
                Vfx.at(level, Vfx.Kind.ZELANUS_TELL, position()).entity(this).param(2.0D).life(DASH_TELL).send();
                from = position();
                // A horizontal direction toward the target, so the dash never climbs or dives.
                Vec3 dir = target == null ? forward() : target.position().subtract(from).multiply(1, 0, 1);
                dir = dir.lengthSqr() < 1.0E-4D ? forward() : dir.normalize();
                // With a target, the dash ends 2.5 blocks past it; without one, it goes 8 blocks
                // forward.
                Vec3 end = target == null ? from.add(dir.scale(8.0D)) : target.position().add(dir.scale(2.5D));
                // Keep the end of the dash inside the arena.
                Vec3 a = anchor();
                // The endpoint is pulled onto a circle 3 blocks inside the arena edge; for
                // example, with radius 20, a point 25 blocks out is moved in to 17 along the same
                // bearing.
                double r = def().arenaRadius() - 3.0D;
                Vec3 off = new Vec3(end.x - a.x, 0.0D, end.z - a.z);
                if (off.length() > r) {
                    end = new Vec3(a.x + off.x / off.length() * r, end.y, a.z + off.z / off.length() * r);
                }
                // The endpoint is dropped to the ground from 2 blocks above the clamped point.
                to = Peliod.ground(level, end.add(0.0D, 2.0D, 0.0D));
            }
            case BOLT -> {
                // The line is fixed here from the hand toward the target's centre, always 18 long;
                // later target movement does not bend it.
                from = hand();
                Vec3 aim = target == null ? from.add(forward().scale(BOLT_LENGTH)) : target.getBoundingBox().getCenter();
                Vec3 dir = aim.subtract(from);
                dir = dir.lengthSqr() < 1.0E-4D ? forward() : dir.normalize();
                to = from.add(dir.scale(BOLT_LENGTH));
                Vfx.at(level, Vfx.Kind.ZELANUS_BOLT, from).entity(this)
                        .dir(to.subtract(from)).param(BOLT_CHARGE).size(BOLT_RADIUS).life(m.ticks - 4).send();
                sound(ZelanusBoss.SOUND_VIRUS, 2.5F, 1.2F);
            }
            case VIRUS -> sound(ZelanusBoss.SOUND_VOICE, 4.0F, 0.8F);
            case SWARM -> sound(ZelanusBoss.SOUND_VOICE, 4.0F, 0.9F);
            case RESTORE -> {
                // Marked used at the start, so a Restore that is broken still uses up the phase's
                // one chance.
                restoreUsed[phase()] = true;
                restoreTaken = 0.0F;
                Vfx.at(level, Vfx.Kind.ZELANUS_RESTORE, getBoundingBox().getCenter())
                        .entity(this).param(souls).life(m.ticks).send();
                sound(ZelanusBoss.SOUND_DRAIN, 4.0F, 1.2F);
                voice(level, "boss.pelvanor_tempest.zelanus.restore");
            }
            case DRAIN -> {
                // Resets the drain clock and its logs; tickDrain does the work from here, outside
                // tickMove.
                drainAge = 0;
                drainBled = 0;
                drainHealed = 0.0F;
                Vfx.at(level, Vfx.Kind.ZELANUS_DRAIN, position()).entity(this)
                        .size(DRAIN_RADIUS).param(DRAIN_TELL).life(m.ticks).send();
                sound(ZelanusBoss.SOUND_DRAIN, 5.0F, 0.8F);
            }
            default -> {
            }
        }
    }

    private void tickMove(ServerLevel level) {
        Move m = move;
        if (m == null) {
            return;
        }
        // Pre-increment: the first call after start works with t = 1.
        int t = ++moveTicks;
        LivingEntity target = moveTarget;

        switch (m) {
            case SLASH -> {
                // Two swings, each hitting foes in front of him.
                if (t == 10 || t == 16) {
                    Vec3 f = forward();
                    Vfx.at(level, Vfx.Kind.ZELANUS_SLASH, position().add(0.0D, 1.8D, 0.0D).add(f.scale(1.2D)))
                            .entity(this).dir(f).param(t == 10 ? 0 : 1).size(SLASH_REACH).life(10).send();
                    sound(ZelanusBoss.SOUND_BLADE, 3.0F, 0.9F + random.nextFloat() * 0.15F);
                    for (LivingEntity e : foesNear(position(), SLASH_REACH, 3.0D)) {
                        Vec3 rel = e.position().subtract(position()).multiply(1, 0, 1);
                        // Foes more than 60 degrees off his facing (dot below 0.5) are skipped,
                        // while one standing exactly on him counts.
                        if (rel.lengthSqr() > 1.0E-4D && rel.normalize().dot(f) < 0.5D) {
                            continue;
                        }
                        strike(level, e, 14.0F);
                    }
                }
                if (t >= m.ticks) {
                    slashCd = (int) (30 * cdScale());
                }
            }
            case TAIL -> {
                // The sweep is live for five ticks, 14 through 18, and the hit set limits each foe
                // to one strike.
                if (t >= TAIL_TELL && t <= TAIL_TELL + 4) {
                    if (t == TAIL_TELL) {
                        sound(ZelanusBoss.SOUND_BLADE, 3.5F, 0.6F);
                    }
                    for (LivingEntity e : foesNear(position(), TAIL_RADIUS, 3.0D)) {
                        // Targets well above him are missed.
                        if (e.getY() - getY() > 1.0D) {
                            continue;
                        }
                        if (hit.add(e.getUUID())) {
                            // Knock the target outward and slightly up.
                            Vec3 out = e.position().subtract(position()).multiply(1, 0, 1);
                            // The push is 1.1 outward plus 0.4 up, using his facing when the foe
                            // stands exactly on him; it is passed to strike as onLand.
                            Vec3 shove = (out.lengthSqr() < 1.0E-4D ? forward() : out.normalize())
                                    .scale(1.1D).add(0.0D, 0.4D, 0.0D);
                            strike(level, e, 12.0F, l -> push(l, shove));
                        }
                    }
                }
                if (t >= m.ticks) {
                    tailCd = (int) ((80 + random.nextInt(30)) * cdScale());
                }
            }
            case DASH -> {
                if (t == DASH_TELL) {
                    Vfx.at(level, Vfx.Kind.ZELANUS_DASH, from).entity(this).dir(to.subtract(from)).life(12).send();
                    sound(ZelanusBoss.SOUND_BLADE, 3.0F, 1.1F);
                }
                // The four ticks interpolate at fractions 0.25, 0.5, 0.75 and 1.0, so he arrives
                // at the endpoint on tick 10, striking anything within a block of his box along
                // the way.
                if (t > DASH_TELL && t <= DASH_TELL + 4) {
                    Vec3 p = from.lerp(to, (t - DASH_TELL) / 4.0D);
                    teleportTo(p.x, p.y, p.z);
                    setDeltaMovement(Vec3.ZERO);
                    faceAlong(to.subtract(from));
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(1.0D), Zelanus::foeOf)) {
                        if (hit.add(e.getUUID())) {
                            strike(level, e, 10.0F);
                        }
                    }
                }
                if (t >= m.ticks) {
                    dashCd = (int) ((70 + random.nextInt(30)) * cdScale());
                }
            }
            case BOLT -> {
                // The bolt fires on one tick only, at the end of its charge.
                if (t == BOLT_CHARGE) {
                    sound(ZelanusBoss.SOUND_VIRUS, 4.0F, 0.8F);
                    Vec3 d = to.subtract(from);
                    double len = d.length();
                    // The length is always BOLT_LENGTH here, since start built the endpoint from a
                    // normalized direction.
                    Vec3 u = d.scale(1.0D / len);
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(from, to).inflate(2.2D), Zelanus::foeOf)) {
                        Vec3 c = e.getBoundingBox().getCenter();
                        // Projection clamped to the segment gives the nearest point on the bolt;
                        // for example, a foe 0.6 wide is hit within 1.2 + 0.3 = 1.5 blocks of the
                        // line.
                        double along = Mth.clamp(c.subtract(from).dot(u), 0.0D, len);
                        if (c.distanceTo(from.add(u.scale(along))) > BOLT_RADIUS + e.getBbWidth() / 2.0F) {
                            continue;
                        }
                        // The bolt bypasses Guard.strike and uses the virus source; each foe it
                        // actually hurts heals him 2% of max health, or 20 at 1000.
                        if (e.hurtServer(level, virus(level), 16.0F)) {
                            heal(getMaxHealth() * 0.02F);
                        }
                    }
                    // Scar where the bolt meets a block.
                    BlockHitResult clip = level.clip(new ClipContext(from, to,
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                    if (clip.getType() != HitResult.Type.MISS) {
                        scarAway(level, clip.getLocation(), 1.6D);
                    }
                }
                if (t >= m.ticks) {
                    boltCd = (int) ((100 + random.nextInt(40)) * cdScale());
                }
            }
            case VIRUS -> {
                // Patches spawn every 4 ticks from tick 16 to 36: six patches, with i running from
                // 0 to 5.
                if (t >= VIRUS_WARN && (t - VIRUS_WARN) % 4 == 0 && t <= VIRUS_WARN + 20) {
                    int i = (t - VIRUS_WARN) / 4;
                    Vec3 aim = target != null && target.isAlive() ? target.position() : position().add(forward().scale(16.0D));
                    // The first patch steps off from his own position, and each later patch chains
                    // from the newest patch in the list.
                    Vec3 last = patches.isEmpty() || i == 0 ? position() : patches.get(patches.size() - 1).at;
                    Vec3 step = aim.subtract(last).multiply(1, 0, 1);
                    step = step.lengthSqr() < 1.0E-4D ? forward() : step.normalize();
                    // Steps of 2.5 and then 3.2 put the patches about 2.5, 5.7, 8.9 and so on
                    // along the way; the aim is re-read each time, so the chain bends toward a
                    // moving target.
                    Vec3 at = Peliod.ground(level, last.add(step.scale(i == 0 ? 2.5D : 3.2D)).add(0.0D, 2.0D, 0.0D));
                    patches.add(new Patch(at));
                    Vfx.at(level, Vfx.Kind.ZELANUS_VIRUS, at).entity(this)
                            .size(VIRUS_RADIUS).param(VIRUS_WARN).life(VIRUS_LIFE).send();
                    // A sound plays only on even patches, three of the six.
                    if (i % 2 == 0) {
                        level.playSound(null, at.x, at.y + 0.5D, at.z, ZelanusBoss.SOUND_VIRUS,
                                SoundSource.HOSTILE, 2.5F, 0.85F);
                    }
                }
                if (t >= m.ticks) {
                    virusCd = (int) ((180 + random.nextInt(60)) * cdScale());
                }
            }
            case SWARM -> {
                if (t == VIRUS_WARN) {
                    int n = addsFor(2);
                    for (int i = 0; i < n; i++) {
                        // Spawns are evenly spaced around a 3-block circle, each with up to 0.5
                        // radians of random extra angle.
                        double a = Math.PI * 2.0D * i / n + random.nextDouble() * 0.5D;
                        Vec3 at = Peliod.ground(level, position().add(Math.cos(a) * 3.0D, 2.0D, Math.sin(a) * 3.0D));
                        float r = random.nextFloat();
                        // The type roll is 40% ant, 40% beetle and 20% scorpion.
                        EntityType<? extends InsectoidMob> type = r < 0.4F ? Insectoids.INSECTOID_ANT
                                : r < 0.8F ? Insectoids.INSECTOID_BEETLE : Insectoids.INSECTOID_SCORPION;
                        InsectoidMob mob = type.create(level, EntitySpawnReason.MOB_SUMMONED);
                        if (mob == null) {
                            continue;
                        }
                        mob.snapTo(at.x, at.y, at.z, random.nextFloat() * 360.0F, 0.0F);
                        mob.setPersistenceRequired();
                        level.addFreshEntity(mob);
                        mob.selfIncarnate(level);
                        if (target != null) {
                            mob.setTarget(target);
                        }
                        // Tracked so that pruneSwarm can refund a soul when the mob dies or goes
                        // missing.
                        swarm.add(mob.getUUID());
                    }
                }
                if (t >= m.ticks) {
                    swarmCd = (int) (500 * cdScale());
                }
            }
            case RESTORE -> {
                // Checked every tick before the heal, so enough damage at any point up to and
                // including the last tick breaks the channel.
                if (restoreTaken >= getMaxHealth() * RESTORE_BREAK) {
                    Vfx.at(level, Vfx.Kind.ZELANUS_RESTORE, getBoundingBox().getCenter())
                            .entity(this).param(-1.0D).life(16).send();
                    sound(ZelanusBoss.SOUND_HURT, 5.0F, 0.6F);
                    voice(level, "boss.pelvanor_tempest.zelanus.restore_broken");
                    // A broken Restore leaves him reeling for 40 ticks and ends the move at once,
                    // skipping the shared clearing below.
                    reeling = 40;
                    move = null;
                    return;
                }
                if (t == m.ticks) {
                    // Souls are spent in proportion to the heal: 4 souls heal 4% and drop to 0,
                    // while 15 souls heal the capped 12% and leave 3.
                    float share = Math.min(RESTORE_CAP, souls * SOUL_HEAL);
                    heal(getMaxHealth() * share);
                    // Rounding absorbs float error, so 0.12 / 0.01 counts as 12 souls, not 11.
                    souls = Math.max(0, souls - Math.round(share / SOUL_HEAL));
                    sound(ZelanusBoss.SOUND_VOICE, 5.0F, 0.7F);
                }
            }
            case DRAIN -> {
                if (t >= m.ticks) {
                    // Not scaled by cdScale; this move is started only in the Life phase.
                    drainCd = 300 + random.nextInt(60);
                }
            }
            default -> {
            }
        }
        // Shared end of every move that lasts its full length.
        if (t >= m.ticks) {
            move = null;
        }
    }

    // -- lingering effects ---------------------------------------------------

    private void tickPatches(ServerLevel level) {
        // Patches age every fight tick, and each is dropped once it reaches VIRUS_LIFE.
        patches.removeIf(p -> {
            p.age++;
            // Pulses land at ages 20, 30 and on through 160, since the damage runs before removal:
            // 15 pulses of 3, or 45 to a foe who stays.
            if (p.age > VIRUS_WARN && p.age % 10 == 0) {
                for (LivingEntity e : foesNear(p.at, VIRUS_RADIUS, 2.0D)) {
                    // Foes more than 1.6 blocks above the patch are spared.
                    if (e.getY() - p.at.y > 1.6D) {
                        continue;
                    }
                    e.hurtServer(level, virus(level), 3.0F);
                }
            }
            return p.age >= VIRUS_LIFE;
        });
    }

    private void tickDrain(ServerLevel level) {
        if (drainAge < 0) {
            return;
        }
        drainAge++;
        // Pulses land at ages 40 through 90, six in all, each dealing 2.5 to every foe within 12
        // blocks.
        if (drainAge > DRAIN_TELL && drainAge % 10 == 0) {
            int n = 0;
            for (LivingEntity e : foesNear(position(), DRAIN_RADIUS, 4.0D)) {
                float before = e.getHealth() + e.getAbsorptionAmount();
                e.damageCooldownTime = 0;
                e.hurtServer(level, level.damageSources().source(ZelanusBoss.DRAIN, this), 2.5F);
                // Only foes whose health plus absorption actually fell count toward the heal.
                if (e.getHealth() + e.getAbsorptionAmount() < before) {
                    n++;
                }
            }
            if (n > 0) {
                float h = getHealth();
                // He heals 0.4% of max health per foe bled (4 per foe at 1000); drainHealed
                // records the real gain, which stops at full health.
                heal(getMaxHealth() * 0.004F * n);
                drainBled += n;
                drainHealed += getHealth() - h;
            }
        }
        // The drain ends at the same tick count as the move, then the clock is idle again at -1.
        if (drainAge >= Move.DRAIN.ticks) {
            drainAge = -1;
        }
    }

    /** Drops dead or missing brood members; each one refunds a soul. */
    private void pruneSwarm(ServerLevel level) {
        // Runs once every 10 ticks.
        if (tickCount % 10 != 0) {
            return;
        }
        swarm.removeIf(id -> {
            Entity e = level.getEntity(id);
            // Only a mob that is missing from the level or dead is dropped, and each drop refunds
            // one soul.
            if (e != null && e.isAlive()) {
                return false;
            }
            souls++;
            return true;
        });
    }

    private void discardSwarm(ServerLevel level) {
        // Discarded mobs give no soul back, since the set is cleared before pruneSwarm can see
        // them.
        for (UUID id : swarm) {
            Entity e = level.getEntity(id);
            if (e != null) {
                e.discard();
            }
        }
        swarm.clear();
    }

    private void aura(ServerLevel level) {
        auraCd = 95;
        // Aura mode: 2 while staggered, 1 in the Life phase, 0 otherwise.
        int mode = state() == BossMob.State.STAGGER ? 2 : phase() == PHASE_LIFE ? 1 : 0;
        Vfx.at(level, Vfx.Kind.ZELANUS_AURA, position()).entity(this).param(mode).life(100).send();
    }

    // -- jamming -------------------------------------------------------------

    @Override
    protected float adjustDamage(ServerLevel level, DamageSource source, float amount, BossDef.@Nullable DamageRule rule) {
        float a = amount;
        // Explosions and physical hits pass at full strength; all other hits are halved.
        if (!source.is(DamageTypeTags.IS_EXPLOSION) && !Toughness.physical(source)) {
            // Show the jam at the point of his box nearest the attacker.
            Entity at = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
            AABB b = getBoundingBox();
            // The attacker's position, at eye height, clamped into his box gives the point of the
            // box nearest to them, or his centre when there is no attacker.
            Vec3 p = at == null ? b.getCenter() : new Vec3(Mth.clamp(at.getX(), b.minX, b.maxX),
                    Mth.clamp(at.getEyeY(), b.minY, b.maxY), Mth.clamp(at.getZ(), b.minZ, b.maxZ));
            Vfx.at(level, Vfx.Kind.ZELANUS_JAM, p).entity(this).param(0.0D).size(1.0D).life(14).send();
            a *= JAMMED;
        }
        // Applied after jamming, so the factors multiply.
        if (reeling > 0) {
            a *= REELING;
        }
        return a;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The health difference measures what was really lost after adjustDamage and any other
        // reduction.
        float before = getHealth();
        boolean hurt = super.hurtServer(level, source, amount);
        // The Restore counter and the hurt reactions apply only in the FIGHT state.
        if (hurt && state() == BossMob.State.FIGHT) {
            if (move == Move.RESTORE) {
                restoreTaken += Math.max(0.0F, before - getHealth());
            }
            // Reacts on about one hit in three, so rapid hits do not spam the animation and sound.
            if (random.nextInt(3) == 0) {
                triggerAnim("action", "hurt");
                sound(ZelanusBoss.SOUND_HURT, 2.5F, 0.85F + random.nextFloat() * 0.2F);
            }
        }
        return hurt;
    }

    // -- the kneel, the die, the way back ------------------------------------

    @Override
    protected void staggerBegins(ServerLevel level) {
        // Clears every running effect and discards the swarm without refunding souls.
        move = null;
        patches.clear();
        drainAge = -1;
        discardSwarm(level);
        sound(ZelanusBoss.SOUND_DEATH, 5.0F, 0.9F);
        voice(level, "boss.pelvanor_tempest.zelanus.kneels");
        aura(level);
    }

    @Override
    protected void staggerTick(ServerLevel level, int tick) {
        // With tick % 40 == 1, the aura is refreshed on ticks 1, 41, 81 and so on while kneeling.
        if (tick % 40 == 1) {
            aura(level);
        }
    }

    @Override
    protected void resetDone(ServerLevel level) {
        // Clears all fight state so the next attempt starts fresh; souls and cooldowns are left as
        // they are.
        move = null;
        patches.clear();
        drainAge = -1;
        reeling = 0;
        discardSwarm(level);
        // Every phase may Restore again.
        Arrays.fill(restoreUsed, false);
        setNoGravity(false);
    }

    @Override
    protected void tickDeath() {
        // Replaces the default death ticking; the counter advances on every side, but effects and
        // removal happen only on the server.
        deathTime++;
        if (!(level() instanceof ServerLevel level) || isRemoved()) {
            return;
        }
        // Falling is signalled once, on the first death tick, and the effect and sound play only
        // if he was not devoured.
        if (deathTime == 1) {
            if (!wasDevoured()) {
                Vfx.at(level, Vfx.Kind.ZELANUS_DEATH, getBoundingBox().getCenter()).entity(this)
                        .size(3.2D).life(60).send();
                sound(ZelanusBoss.SOUND_DEATH, 8.0F, 0.75F);
            }
            fall();
        }
        // Removed after 2 ticks when devoured, otherwise after 48 ticks, which leaves time for the
        // death effect.
        if (deathTime >= (wasDevoured() ? 2 : 48)) {
            remove(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    protected void fallen(ServerLevel level) {
        openWayBack(level);
    }

    /**
     * Opens the underworld gate once, only in the Otherworld and only if he was fought at the throne.
     */
    private void openWayBack(ServerLevel level) {
        // The flag is set before the throne check, so a kill away from the throne uses up the
        // single chance.
        if (!gateOpened && Otherworld.is(level)) {
            gateOpened = true;
            if (anchor().distanceTo(ZelanusBoss.throneTop(ZelanusBoss.THRONE)) > 6.0D) {
                return;
            }
            BlockPos g = ZelanusBoss.GATE;
            // Built only if the gate block is not already there, and the voice line plays only
            // when the build reports success.
            if (!level.getBlockState(g).is(OtherworldBlocks.UNDERWORLD_GATE)
                    && UnderworldGate.build(level, g, Direction.Axis.X)) {
                voice(level, "boss.pelvanor_tempest.zelanus.way_back");
            }
        }
    }

    /** Whether the underworld gate stands at the gate position. */
    public static boolean wayBackOpen(ServerLevel level) {
        // Either the gate position or the block above it counts as the gate standing.
        return level.getBlockState(ZelanusBoss.GATE).is(OtherworldBlocks.UNDERWORLD_GATE)
                || level.getBlockState(ZelanusBoss.GATE.above()).is(OtherworldBlocks.UNDERWORLD_GATE);
    }

    // -- sounds --------------------------------------------------------------

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        // He voices ambient sounds only during the fight.
        return state() == BossMob.State.FIGHT ? ZelanusBoss.SOUND_VOICE : null;
    }

    public int getAmbientSoundInterval() {
        return 220;
    }

    @Override
    protected float getSoundVolume() {
        return 2.5F;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return ZelanusBoss.SOUND_HURT;
    }

    protected SoundEvent getDeathSound() {
        return ZelanusBoss.SOUND_DEATH;
    }

    // -- the verbs the GameTests drive ----------------------------------------

    /** For tests: stop attacking and clear lingering effects. */
    public void testCalm(boolean on) {
        // Turning calm on also cancels the move and clears patches and the drain; turning it off
        // just lets tickFight run again.
        calm = on;
        if (on) {
            move = null;
            patches.clear();
            drainAge = -1;
        }
    }

    /** For tests: start the named move on a target. */
    public void testMove(String name, @Nullable LivingEntity target) {
        if (level() instanceof ServerLevel level) {
            // Names match case-insensitively; an unknown name makes valueOf throw, and nothing
            // happens off the server.
            start(level, Move.valueOf(name.toUpperCase(Locale.ROOT)), target);
        }
    }

    public @Nullable String moveName() {
        return move == null ? null : move.name().toLowerCase(Locale.ROOT);
    }

    public int patchesLive() {
        return patches.size();
    }

    public boolean reeling() {
        return reeling > 0;
    }

    /** For a failing Restore test to say what he actually did. */
    public String restoreLog() {
        // Reports the move, its tick, damage taken against the break threshold, reeling ticks,
        // state and health.
        return String.format(Locale.ROOT,
                "move %s t %d, taken %.1f of %.1f to break, reeling %d, state %s, health %.1f/%.1f",
                moveName(), moveTicks, restoreTaken, getMaxHealth() * RESTORE_BREAK,
                reeling, state(), getHealth(), getMaxHealth());
    }

    /** For a failing Drain test: how many bleeds it caused and what it healed him for. */
    public String drainLog() {
        // Counts of bled foes and the real health gained, both reset when a drain starts.
        return drainBled + " bleeds, +" + drainHealed;
    }

    public int souls() {
        return souls;
    }

    public int swarmAlive() {
        return swarm.size();
    }

    public boolean draining() {
        return drainAge >= 0;
    }

    // -- animation and feet ---------------------------------------------------

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The base controller blends over 5 ticks and picks loops in base; the action controller
        // returns STOP, so it plays only triggered animations.
        controllers.add(new AnimationController<>("base", 5, this::base));
        AnimationController<Zelanus> action = new AnimationController<>("action", 2, test -> PlayState.STOP);
        for (Move m : Move.values()) {
            String name = m.name().toLowerCase(Locale.ROOT);
            // Registers one trigger per move as "attack.<name>", matching the keys start uses;
            // "hurt" is added for hurtServer.
            action.triggerableAnim(name, RawAnimation.begin().thenPlay("attack." + name));
        }
        action.triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt"));
        controllers.add(action);
    }

    private static final Footsteps.Gait STEPS = Footsteps.Gait.walk(Footsteps.Family.CARAPACE, 1.0e6D, 0.80D, 2)
            .run(1.0e6D, 0.36000000000000004D, 2, 2.83D).plainSpeed();

    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        Footsteps.play(this, STEPS, state, 1.3F);
    }

    private PlayState base(AnimationTest<Zelanus> test) {
        // Priority: dying, then the intro, then kneeling, and only after that a movement loop.
        if (isDeadOrDying()) {
            return test.setAndContinue(DIE);
        }
        BossMob.State current = state();
        if (current == BossMob.State.INTRO) {
            return test.setAndContinue(INTRO);
        }
        if (current == BossMob.State.STAGGER) {
            return test.setAndContinue(KNEEL);
        }
        // Pick the loop from the horizontal speed since the last tick.
        double dx = getX() - xo;
        double dz = getZ() - zo;
        double v = dx * dx + dz * dz;
        // The squared distance moved since the last tick picks the loop: above 0.02 (about 0.14
        // blocks per tick) runs, above 0.0004 (0.02 blocks per tick) walks, otherwise idles.
        return test.setAndContinue(v > 0.020D ? RUN : v > 0.0004D ? WALK : IDLE);
    }
}
