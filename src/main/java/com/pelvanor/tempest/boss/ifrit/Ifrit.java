package com.pelvanor.tempest.boss.ifrit;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.pelvanor.tempest.boss.BossDef;
import com.pelvanor.tempest.boss.BossMob;
import com.pelvanor.tempest.skill.SkillBurn;
import com.pelvanor.tempest.vfx.Vfx;
import com.pelvanor.tempest.world.WorldScars;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Ifrit, a flying fire boss.
 *
 * <p>She rises in her arena during the intro. In the first phase she summons salamanders,
 * in the second she splits into doubles, and in the third she casts fire circles under
 * the challengers. Throughout she hovers over her arena and attacks with claw, breath,
 * stride, dive, fire walls and pillars of flame, each with a telegraph before it hits.
 */
public class Ifrit extends BossMob {

    /**
     * Phases are compared with >= elsewhere, so these numbers must stay in fight order.
     */
    static final int PHASE_FLAMES = 0;
    static final int PHASE_COPIES = 1;
    static final int PHASE_CIRCLE = 2;

    /** How far her breath reaches. */
    static final double BREATH_RANGE = 11.0;

    // -------------------------------------------------------------------------
    // Her moves.
    // -------------------------------------------------------------------------

    enum Move {
        /** Close range: a sweep of her talon across her forward arc. */
        CLAW(20),
        /** The breath: a cone that scorches the ground where it lands. */
        BREATH(50),
        /** A short lunge that carries her behind her target. */
        STRIDE(16),
        /** Summons salamanders around her. */
        SUMMON(28),
        /** Splits herself into doubles around her target. */
        SPLIT(24),
        /** A rushing drop onto her target. */
        DIVE(36),
        /** A fire wall that sweeps forward and leaves a gap. */
        WALL(56),
        /** Eruptions at sites around her and under the challengers. */
        PILLARS(40),
        /** Fire circles under chosen players, then she emerges from the first one. */
        FLARE(80);

        /** Total duration. */
        final int ticks;

        /**
         * On the tick moveTicks reaches this value, tickMove ends the move and sets its cooldown.
         */
        Move(int ticks) {
            this.ticks = ticks;
        }
    }

    // -------------------------------------------------------------------------
    // Geometry and timing of her attacks.
    // -------------------------------------------------------------------------

    /** Cosine of the breath cone's half-angle. */
    static final double BREATH_COS = Math.cos(Math.toRadians(30.0));
    /** Reach of her claw. */
    static final double CLAW_RANGE = 4.6;
    /** Radius of a fire circle. */
    static final double CIRCLE_RADIUS = 3.6;
    /** How high above the ground she hovers. */
    static final double HOVER = 2.6;

    /** How high she hovers while casting. */
    static final double CAST_HOVER = 4.4;
    /** How long a fire circle follows its target. */
    static final int FLARE_FOLLOW = 30;

    /** When a fire circle erupts. */
    static final int FLARE_WARN = 50;

    /** How long a fire circle burns after erupting. */
    static final int CIRCLE_BURN = 80;
    /**
     * These are ticks of warning before the rush, which then runs from moveTicks 14 to 22.
     */
    static final int DIVE_TELL = 14;
    /** Length of the dive's rushing drop. */
    static final int DIVE_RUSH = 8;

    /**
     * These are ticks before a wall's front starts to move; with WALL_TRAVEL, a wall lasts 56
     * ticks in all.
     */
    static final int WALL_TELL = 20;
    static final int WALL_TRAVEL = 36;
    static final double WALL_HALF = 11.0;
    static final double WALL_HEIGHT = 6.0;

    /**
     * A pillar erupts at age 24 and is gone at 40.
     */
    static final int PILLAR_TELL = 24;
    static final int PILLAR_LIFE = 40;
    static final double PILLAR_RADIUS = 1.7;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("move.fly");
    private static final RawAnimation INTRO = RawAnimation.begin().thenPlayAndHold("misc.intro");
    private static final RawAnimation KNEEL = RawAnimation.begin().thenPlayAndHold("misc.kneel");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    // -------------------------------------------------------------------------
    // State.
    // -------------------------------------------------------------------------

    private @Nullable Move move;
    private int moveTicks;
    private @Nullable LivingEntity moveTarget;
    private Vec3 strideFrom = Vec3.ZERO;
    private Vec3 strideTo = Vec3.ZERO;
    private Vec3 diveFrom = Vec3.ZERO;
    private Vec3 diveTo = Vec3.ZERO;
    private Vec3 emergeDir = new Vec3(1, 0, 0);
    private @Nullable Vec3 emergeFrom;
    private double orbit;
    private boolean calm;

    // Cooldowns, counted down every fight tick.

    private int clawCd;
    /**
     * Starting values delay each move at the start of the fight; claw and summon are ready at
     * once.
     */
    private int breathCd = 40;
    private int strideCd = 60;
    private int diveCd = 80;
    private int wallCd = 60;
    private int pillarCd = 140;
    private int flareCd = 30;
    private int summonCd;
    private int splitCd = 400;

    /** Who a dive has already hit, so each foe is scorched once per dive. */
    private final Set<UUID> diveHit = new HashSet<>();

    private final List<FlareCircle> circles = new ArrayList<>();

    private final List<Wall> walls = new ArrayList<>();

    private final List<Pillar> pillars = new ArrayList<>();

    public static final int INTRO_SHOWN_AT = 30;

    /**
     * A single fire circle. It follows its target until {@link #FLARE_FOLLOW}, then stays put.
     * The primary circle is the one she emerges from.
     */
    static final class FlareCircle {
        Vec3 at;
        final @Nullable Player target;
        final boolean primary;
        int age;

        /** Players currently trapped, drawn in toward the centre while it burns. */
        final List<Player> trapped = new ArrayList<>();

        FlareCircle(Vec3 at, @Nullable Player target, boolean primary) {
            this.at = at;
            this.target = target;
            this.primary = primary;
        }
    }

    // -------------------------------------------------------------------------
    // Construction.
    // -------------------------------------------------------------------------

    public Ifrit(EntityType<? extends Ifrit> type, Level level) {
        super(type, level);
        this.xpReward = 80;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 360.0)
                .add(Attributes.MOVEMENT_SPEED, 0.24)
                .add(Attributes.ATTACK_DAMAGE, 9.0)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    @Override
    public Identifier bossId() {
        return IfritBoss.ID;
    }

    // -------------------------------------------------------------------------
    // Her heat and her weapons.
    // -------------------------------------------------------------------------

    static DamageSource flame(ServerLevel level, Entity by) {
        return level.damageSources().source(IfritBoss.FLAME, by);
    }

    /** Flame damage that also sets the target burning if it landed. */
    static void scorch(ServerLevel level, Entity by, LivingEntity target, float damage, float burnSeconds) {
        // Fire is set only when the damage lands; a hit that is refused sets no burn.
        if (target.hurtServer(level, flame(level, by), damage) && burnSeconds > 0.0F) {
            SkillBurn.ignite(target, burnSeconds, SkillBurn.Style.ELEMENT);
        }
    }

    /** Who her heat is allowed to reach: the living, except her own kind and creative or spectating players. */
    static boolean foeOf(Entity self, LivingEntity e) {
        if (!e.isAlive() || e == self
                || e instanceof Ifrit || e instanceof IfritDouble
                || e instanceof Salamander) {
            return false;
        }
        // Any other living thing counts as a foe unless excluded above.
        return !(e instanceof Player p) || (!p.isCreative() && !p.isSpectator());
    }

    void sound(SoundEvent s, float volume, float pitch) {
        level().playSound(null, getX(), getY() + getBbHeight() * 0.6, getZ(), s, SoundSource.HOSTILE, volume, pitch);
    }

    // -------------------------------------------------------------------------
    // Intro and phases.
    // -------------------------------------------------------------------------

    @Override
    protected boolean hiddenUntilRevealed() {
        return true;
    }

    @Override
    protected void introBegins(ServerLevel level) {
        setInvisible(true);
        Vfx.at(level, Vfx.Kind.IFRIT_RISE, anchor())
                .entity(this).size(1.0).life(def().introTicks()).send();
        sound(IfritBoss.SOUND_RISE, 3.0F, 0.8F);
    }

    @Override
    protected void introTick(ServerLevel level, int tick) {
        setYRot(anchorYaw());
        setYBodyRot(anchorYaw());
        setYHeadRot(anchorYaw());
        // 30 is the same tick as INTRO_SHOWN_AT.
        if (tick >= 30 && isInvisible()) {
            setInvisible(false);
        }
        if (tick == 88) {
            sound(IfritBoss.SOUND_ROAR, 4.0F, 0.85F);
            scar(level, anchor(), 5.0, WorldScars.Style.SCORCH);
        }
    }

    @Override
    protected void phaseBegins(ServerLevel level, int phase) {
        // A half-finished move must not carry into the next phase.
        move = null;
        if (phase == PHASE_FLAMES) {
            setInvisible(false);
        }
        setNoGravity(true);

        if (phase == PHASE_FLAMES) {
            start(Move.SUMMON, null);
        } else if (phase == PHASE_COPIES) {
            // The foe may be null, in which case the doubles ring around her instead.
            start(Move.SPLIT, foe(challengersInArena(level)));
        } else if (phase == PHASE_CIRCLE) {
            flareCd = 30;
            sound(IfritBoss.SOUND_ROAR, 3.0F, 0.75F);
        }
    }

    // -------------------------------------------------------------------------
    // The fight.
    // -------------------------------------------------------------------------

    @Override
    protected void tickFight(ServerLevel level, int phase, List<ServerPlayer> in) {
        // She always flies and never takes fall damage.
        setNoGravity(true);
        fallDistance = 0.0;

        // Each mantle effect lives 100 ticks and is sent every 95, so consecutive ones overlap by
        // 5.
        if (tickCount % 95 == 0) {
            mantle(level);
        }

        if (calm) {
            // Held still: she only keeps her hover.
            fly(level, null);
            return;
        }

        if (tickCount % 50 == 0) {
            sound(IfritBoss.SOUND_BURN, 1.3F, 0.85F + random.nextFloat() * 0.2F);
        }

        // The burning aura: anyone right next to her takes fire.
        if (tickCount % 20 == 0) {
            maelstrom(level);
        }
        tickCircles(level);
        tickWalls(level);
        tickPillars(level);

        // Cooldowns keep counting during moves and fall below zero while idle. Only whether they
        // have reached zero matters.
        clawCd--;
        breathCd--;
        strideCd--;
        diveCd--;
        wallCd--;
        pillarCd--;
        flareCd--;
        summonCd--;
        splitCd--;

        ServerPlayer foe = foe(in);
        setTarget(foe);

        // When the running move ends on this tick, a new one can start right away.
        if (move != null) {
            tickMove(level);
            // No new move is picked while one is still running.
            if (move != null) {
                fly(level, foe);
                return;
            }
        }

        fly(level, foe);
        if (foe == null) {
            return;
        }

        double d = distanceTo(foe);
        double flat = horizontal(position(), foe.position());

        // Phase moves first, then the rest by range.
        if (phase == PHASE_FLAMES && summonCd <= 0 && addsAlive(level) == 0 && phaseTicks() > 200) {
            start(Move.SUMMON, null);
        } else if (phase == PHASE_COPIES && splitCd <= 0 && addsAlive(level) == 0) {
            start(Move.SPLIT, foe);
        } else if (phase == PHASE_CIRCLE && flareCd <= 0) {
            start(Move.FLARE, foe);
        } else if (phase >= PHASE_COPIES && wallCd <= 0 && flat < 14.0) {
            start(Move.WALL, foe);
        } else if (pillarCd <= 0 && flat < 12.0) {
            start(Move.PILLARS, foe);
        } else if (flat < CLAW_RANGE && clawCd <= 0) {
            start(Move.CLAW, foe);
        } else if (d < 10.0 && breathCd <= 0) {
            start(Move.BREATH, foe);
        } else if (flat > 5.0 && flat < 16.0 && diveCd <= 0) {
            start(Move.DIVE, foe);
        } else if (flat > 12.0 && strideCd <= 0) {
            start(Move.STRIDE, foe);
        }
        // Otherwise she keeps circling.
    }

    // -------------------------------------------------------------------------
    // Flight. She is moved by velocity, except where a move places her directly.
    // -------------------------------------------------------------------------

    private void fly(ServerLevel level, @Nullable LivingEntity foe) {
        Move m = move;
        // The stride places her itself; the flight model yields.
        if (m == Move.STRIDE) {
            return;
        }
        // This window opens only at DIVE_TELL because tickMove runs first in the same tick and
        // sets diveFrom on exactly that tick.
        if (m == Move.DIVE && moveTicks >= DIVE_TELL && moveTicks <= DIVE_TELL + DIVE_RUSH) {
            // The drop: follow the committed path, accelerating toward its end.
            double u = Math.min(1.0, (moveTicks - DIVE_TELL + 1) / (double) DIVE_RUSH);
            // u runs 1/8, 2/8 … up to 1 over moveTicks 14 to 21, and stays at 1 on 22. Squaring it
            // eases the start, so at moveTicks 18 she is 25/64 (about 0.39) of the way along. The
            // velocity is the whole gap to that point, so she reaches it next tick unless
            // something blocks her.
            setDeltaMovement(diveFrom.lerp(diveTo, u * u).subtract(position()));
            return;
        }
        if (m == Move.FLARE && moveTicks >= FLARE_WARN && emergeFrom != null) {
            // Drift out of the circle she emerged from, along the chosen direction.
            Vec3 to = emergeFrom.add(emergeDir.scale(Math.min(8.0, (moveTicks - FLARE_WARN) * 0.25)));
            steer(new Vec3(to.x, ground(level, to).y + HOVER, to.z), 0.30, 0.5);
            faceAlong(emergeDir);
            return;
        }

        if (foe == null) {
            // No foe: bob in place above the ground.
            Vec3 post = ground(level, position());
            steer(new Vec3(getX(), post.y + HOVER + 0.3 * Math.sin(tickCount * 0.08), getZ()), 0.08, 0.3);
            return;
        }

        // Close moves keep her just off the foe; otherwise she orbits them, wider and
        // higher while casting.
        boolean casting = m == Move.BREATH || m == Move.WALL || m == Move.PILLARS
                || m == Move.FLARE || m == Move.SUMMON || m == Move.SPLIT;
        boolean close = m == Move.CLAW || (m == Move.DIVE && moveTicks > DIVE_TELL + DIVE_RUSH);

        // The angle advances 0.014 radians a tick, a full orbit in about 450 ticks. While casting
        // it advances 0.006, about 1050 ticks.
        orbit += casting ? 0.006 : 0.014;
        Vec3 want;
        double speed;
        if (close) {
            Vec3 away = position().subtract(foe.position()).multiply(1, 0, 1);
            away = away.lengthSqr() < 1.0E-4
                    // Right on top of the foe: back off against her own facing.
                    ? getLookAngle().multiply(-1, 0, -1)
                    : away.normalize();
            // She holds 2.4 blocks off the foe horizontally: 0.7 up for the claw and 1.5 up after
            // a dive.
            want = foe.position().add(away.scale(2.4)).add(0, m == Move.DIVE ? 1.5 : 0.7, 0);
            speed = 0.30;
        } else {
            // Casting holds the radius at 8 blocks; otherwise it swings between 5.5 and 7.5.
            double rad = casting ? 8.0 : 6.5 + Math.sin(tickCount * 0.02) * 1.0;
            Vec3 p = foe.position().add(Math.cos(orbit) * rad, 0, Math.sin(orbit) * rad);
            double lift = (casting ? CAST_HOVER : HOVER) + 0.35 * Math.sin(tickCount * 0.07);
            want = new Vec3(p.x, ground(level, new Vec3(p.x, foe.getY(), p.z)).y + lift, p.z);
            speed = casting ? 0.08 : 0.20;
        }
        steer(want, speed, 0.35);
        faceAlong(foe.position().subtract(position()));
        // Breath keeps the 10-degree look turn set in tickMove, so the cone's pitch follows the
        // foe more slowly.
        if (m != Move.BREATH) {
            getLookControl().setLookAt(foe, 20.0F, 30.0F);
        }
    }

    /** Accelerate toward a point instead of teleporting to it. */
    private void steer(Vec3 want, double speed, double grip) {
        // Stay inside the arena.
        Vec3 a = anchor();
        // The target point is pulled back horizontally to 3 blocks inside the arena radius; height
        // is left alone here.
        double r = def().arenaRadius() - 3.0;
        Vec3 flat = new Vec3(want.x - a.x, 0, want.z - a.z);
        if (flat.length() > r) {
            want = new Vec3(a.x + flat.x / flat.length() * r, want.y, a.z + flat.z / flat.length() * r);
        }
        // Keep the target height within a band above the ground under it.
        if (level() instanceof ServerLevel level) {
            double floor = ground(level, want).y;
            // Whatever height the caller asked for, the target ends up between 0.2 and 9 blocks
            // above the ground found under it.
            want = new Vec3(want.x, Mth.clamp(want.y, floor + 0.2, floor + 9.0), want.z);
        }
        Vec3 to = want.subtract(position());
        double len = to.length();
        // The push is capped by distance as well as by speed. Two blocks away at speed 0.20 it
        // gives 0.20 a tick, and 0.5 blocks away it gives 0.15. Under 0.03 blocks the push is
        // zero.
        Vec3 v = len < 0.03 ? Vec3.ZERO : to.scale(Math.min(speed, len * 0.3) / len);
        // grip blends the new push into her current velocity. With grip 0.35 she keeps 65% of last
        // tick's velocity, so turns spread over several ticks; a grip of 1 would replace it
        // outright.
        setDeltaMovement(getDeltaMovement().scale(1.0 - grip).add(v.scale(grip)));
    }

    private void faceAlong(Vec3 v) {
        if (v.x * v.x + v.z * v.z < 1.0E-4) {
            return;
        }
        // Minecraft yaw is 0 facing +Z and grows clockwise seen from above, hence atan2(-x, z). A
        // direction of +X gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-v.x, v.z));
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    // -------------------------------------------------------------------------
    // Move control. Each move is started here, triggers its animation, and is then
    // ticked until its duration runs out.
    // -------------------------------------------------------------------------

    private void start(Move m, @Nullable LivingEntity target) {
        move = m;
        moveTicks = 0;
        moveTarget = target;
        getNavigation().stop();

        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        triggerAnim("action", m.name().toLowerCase(Locale.ROOT));
        switch (m) {
            case CLAW -> {
                Vfx.at(level, Vfx.Kind.IFRIT_TELL, position()).entity(this).param(0.0).life(9).send();
                sound(IfritBoss.SOUND_WHOOSH, 2.0F, 0.9F + random.nextFloat() * 0.15F);
            }
            case BREATH -> {
                Vfx.at(level, Vfx.Kind.IFRIT_BREATH, getEyePosition())
                        .entity(this).size(BREATH_RANGE).life(m.ticks).send();
                sound(IfritBoss.SOUND_BREATH, 2.5F, 0.9F);
            }
            case STRIDE -> {
                sound(IfritBoss.SOUND_WHOOSH, 2.5F, 0.75F);
                strideFrom = position();
                strideTo = behind(target);
            }
            case SUMMON -> sound(IfritBoss.SOUND_ROAR, 2.0F, 1.1F);
            case SPLIT -> sound(IfritBoss.SOUND_ROAR, 2.0F, 1.1F);
            case DIVE -> {
                diveHit.clear();
                // Without a target she dives 8 blocks along her flattened facing.
                diveTo = target == null ? position().add(getLookAngle().multiply(8, 0, 8))
                        : target.position().add(0, 0.3, 0);
                Vfx.at(level, Vfx.Kind.IFRIT_TELL, position()).entity(this).target(target)
                        .param(1.0).dir(diveTo.subtract(position())).life(DIVE_TELL).send();
                sound(IfritBoss.SOUND_FLARE_WARN, 1.2F, 1.3F);
            }
            case WALL -> wallBegins(level, target);
            case PILLARS -> pillarsBegin(level);
            case FLARE -> flareBegins(level, target);
        }
    }

    /** A point behind whoever she picked, kept inside the arena. */
    private Vec3 behind(@Nullable LivingEntity target) {
        if (target == null) {
            return position().add(getLookAngle().multiply(6, 0, 6));
        }
        Vec3 dir = target.position().subtract(position()).multiply(1, 0, 1);
        if (dir.lengthSqr() < 1.0E-4) {
            dir = getLookAngle().multiply(1, 0, 1);
        }
        // The point is 3 blocks past the target on the line from her. The clamp keeps it 2 blocks
        // inside the arena radius, measured from the anchor.
        Vec3 to = target.position().add(dir.normalize().scale(3.0));
        Vec3 a = anchor();
        double r = def().arenaRadius() - 2.0;
        if (to.distanceTo(a) > r) {
            to = a.add(to.subtract(a).normalize().scale(r));
        }
        return new Vec3(to.x, target.getY() + HOVER, to.z);
    }

    private void tickMove(ServerLevel level) {
        Move m = move;
        if (m == null) {
            return;
        }
        // moveTicks is raised before use, so the first tick handled here sees t = 1. start()
        // leaves it at 0, and the move ends on the tick t reaches its duration.
        int t = ++moveTicks;
        LivingEntity target = moveTarget;
        if (target != null && target.isAlive() && m != Move.STRIDE) {
            getLookControl().setLookAt(target, 10.0F, 30.0F);
        }

        switch (m) {
            case CLAW -> {
                if (t == 9) {
                    // Her talon rakes her forward arc; foes well to the side are missed.
                    Vec3 look = getLookAngle().multiply(1, 0, 1).normalize();
                    for (LivingEntity e : near(CLAW_RANGE)) {
                        Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
                        // A dot of at least 0.2 admits foes within about 78 degrees either side of
                        // her facing. A foe exactly at her position has no direction and is always
                        // hit.
                        if (to.lengthSqr() <= 1.0E-4 || to.normalize().dot(look) >= 0.2) {
                            scorch(level, this, e, 9.0F, 3.0F);
                        }
                    }
                    Vfx.at(level, Vfx.Kind.IFRIT_CLAW, position().add(look.scale(1.8)).add(0, 1.8, 0))
                            .entity(this).dir(look).life(10).send();
                }
                if (t >= m.ticks) {
                    clawCd = 30;
                }
            }
            case BREATH -> {
                // Damage pulses every 4 ticks in the middle of the move (ticks 24-44),
                // hitting foes inside the cone; the ground where it aims gets scarred.
                if (t >= 24 && t <= 44 && t % 4 == 0) {
                    Vec3 eye = getEyePosition();
                    Vec3 look = getViewVector(1.0F);
                    for (LivingEntity e : near(BREATH_RANGE + 1)) {
                        Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
                        double len = to.length();
                        // BREATH_COS is cos 30°, about 0.866, so the cone is 60 degrees wide.
                        // Distance is measured from her eye to the centre of each foe's box.
                        if (len > BREATH_RANGE || len < 1.0E-3 || to.scale(1.0 / len).dot(look) < BREATH_COS) {
                            continue;
                        }
                        // With pulses at 24, 28, 32, 36, 40 and 44, a foe who stays in the cone is
                        // scorched six times, at 3 each.
                        scorch(level, this, e, 3.0F, 4.0F);
                    }
                    if (t == 32 || t == 44) {
                        scar(level, aimPoint(eye, look), 2.5, WorldScars.Style.BURN);
                    }
                }
                if (t >= m.ticks) {
                    // The cooldown is 120 to 159 ticks.
                    breathCd = 120 + random.nextInt(40);
                }
            }
            case STRIDE -> {
                if (t == 6) {
                    Vfx.at(level, Vfx.Kind.IFRIT_STRIDE, strideFrom).entity(this)
                            .dir(strideTo.subtract(strideFrom)).life(16).send();
                }
                if (t >= 6 && t <= 12) {
                    // The lunge carries her through, scorching whatever she passes.
                    Vec3 p = strideFrom.lerp(strideTo, (t - 6) / 6.0);
                    teleportTo(p.x, p.y, p.z);
                    setDeltaMovement(Vec3.ZERO);
                    for (LivingEntity e :
                            level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.8),
                                    e -> foeOf(this, e))) {
                        scorch(level, this, e, 6.0F, 3.0F);
                    }
                }
                if (t >= m.ticks) {
                    // The cooldown is 90 to 129 ticks, or 50 to 89 in the doubles phase.
                    strideCd = 90 + random.nextInt(40) - (phase() == PHASE_COPIES ? 40 : 0);
                }
            }
            case SUMMON -> {
                if (t == 14) {
                    int n = addsFor(3);
                    for (int i = 0; i < n; i++) {
                        // Salamanders are spaced evenly 4.5 blocks out, each with up to 0.4
                        // radians of jitter.
                        double ang = Math.PI * 2 * i / n + random.nextDouble() * 0.4;
                        Vec3 at = ground(level, position().add(Math.cos(ang) * 4.5, 0, Math.sin(ang) * 4.5));
                        Salamander s = IfritBoss.SALAMANDER.create(level, EntitySpawnReason.MOB_SUMMONED);
                        if (s != null) {
                            s.setYRot((float) Math.toDegrees(ang) + 90);
                            callAdd(level, s, at);
                            s.rise();
                            Vfx.at(level, Vfx.Kind.IFRIT_SUMMON, at).entity(s).life(30).send();
                        }
                    }
                }
                if (t >= m.ticks) {
                    summonCd = 240;
                }
            }
            case SPLIT -> {
                if (t == 12) {
                    int n = addsFor(3);
                    Vfx.at(level, Vfx.Kind.IFRIT_SPLIT, position()).entity(this).param(n).life(24).send();
                    // With no living target, the doubles ring around her.
                    LivingEntity round = target != null && target.isAlive() ? target : this;
                    double base = random.nextDouble() * Math.PI * 2;
                    for (int i = 0; i < n; i++) {
                        double ang = base + Math.PI * 2 * i / n;
                        Vec3 p = round.position().add(Math.cos(ang) * 6.0, 0, Math.sin(ang) * 6.0);
                        Vec3 at = ground(level, p).add(0, HOVER, 0);
                        IfritDouble copy = IfritBoss.IFRIT_DOUBLE.create(level, EntitySpawnReason.MOB_SUMMONED);
                        if (copy != null) {
                            copy.setYRot(getYRot());
                            copy.setYBodyRot(getYRot());
                            callAdd(level, copy, at);
                            copy.ring(round, ang, -1);
                            Vfx.at(level, Vfx.Kind.IFRIT_STRIDE, position().add(0, 1.5, 0))
                                    .dir(at.subtract(position())).life(16).send();
                            Vfx.at(level, Vfx.Kind.IFRIT_MANTLE, at).entity(copy).life(100).send();
                        }
                    }
                }
                if (t >= m.ticks) {
                    splitCd = 400;
                }
            }
            case DIVE -> {
                // The drop itself is driven in fly(); here the start of the rush, the
                // contact damage, the impact and the end remain.
                if (t == DIVE_TELL) {
                    diveFrom = position();
                    Vfx.at(level, Vfx.Kind.IFRIT_STRIDE, diveFrom).entity(this)
                            .dir(diveTo.subtract(diveFrom)).life(16).send();
                    sound(IfritBoss.SOUND_DIVE, 2.8F, 0.85F + random.nextFloat() * 0.1F);
                }
                // Contact runs from tick 14 to 24, two ticks past the end of the rush at 22.
                // diveHit keeps each foe to a single scorch across that window.
                if (t >= DIVE_TELL && t <= 24) {
                    for (LivingEntity e : level.getEntitiesOfClass(
                            LivingEntity.class, getBoundingBox().inflate(1.0), e -> foeOf(this, e))) {
                        if (diveHit.add(e.getUUID())) {
                            scorch(level, this, e, 8.0F, 3.0F);
                        }
                    }
                }
                // Tick 22 is the last rush tick. The impact effect and scar are placed where she
                // is, which is normally diveTo.
                if (t == DIVE_TELL + DIVE_RUSH) {
                    Vec3 look = diveTo.subtract(diveFrom).multiply(1, 0, 1);
                    look = look.lengthSqr() < 1.0E-4 ? getLookAngle() : look.normalize();
                    Vfx.at(level, Vfx.Kind.IFRIT_CLAW, position().add(look.scale(1.6)).add(0, 1.4, 0))
                            .entity(this).dir(look).life(10).send();
                    scar(level, ground(level, position()), 2.0, WorldScars.Style.SCORCH);
                }
                if (t >= m.ticks) {
                    diveHit.clear();
                    // The cooldown is 110 to 149 ticks in the first phase, 75 to 114 later.
                    diveCd = (phase() == PHASE_FLAMES ? 110 : 75) + random.nextInt(40);
                }
            }
            case WALL -> {
                if (t >= m.ticks) {
                    // The cooldown is 210 to 269 ticks, or 150 to 209 in the circle phase.
                    wallCd = (phase() == PHASE_CIRCLE ? 150 : 210) + random.nextInt(60);
                }
            }
            case PILLARS -> {
                if (t >= m.ticks) {
                    // The cooldown is 200 to 259 ticks in the first phase, 150 to 209 later.
                    pillarCd = (phase() == PHASE_FLAMES ? 200 : 150) + random.nextInt(60);
                }
            }
            case FLARE -> {
                if (t == FLARE_WARN) {
                    // She emerges from the primary circle once it has settled.
                    FlareCircle first = null;
                    for (FlareCircle c : circles) {
                        // Circles are ticked before the move each fight tick, and they are created
                        // on the move's first tick. So at t = 50 the primary circle is already 50
                        // ticks old, and this check allows one tick less. If several match, the
                        // last one in the list wins.
                        if (c.primary && c.age >= FLARE_WARN - 1) {
                            first = c;
                        }
                    }
                    if (first != null) {
                        Vec3 from = position();
                        Vec3 dir = from.subtract(first.at).multiply(1, 0, 1);
                        // She leaves the circle heading away from where she stood before the jump.
                        // With no horizontal offset she goes along +X.
                        emergeDir = dir.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : dir.normalize();
                        emergeFrom = first.at.add(0, HOVER, 0);
                        Vfx.at(level, Vfx.Kind.IFRIT_STRIDE, from).entity(this)
                                .dir(emergeFrom.subtract(from)).life(16).send();
                        teleportTo(emergeFrom.x, emergeFrom.y, emergeFrom.z);
                        setDeltaMovement(Vec3.ZERO);
                    }
                }
                if (t >= m.ticks) {
                    emergeFrom = null;
                    // The cooldown is 240 to 319 ticks.
                    flareCd = 240 + random.nextInt(80);
                }
            }
        }

        if (t >= m.ticks) {
            move = null;
        }
    }

    // -------------------------------------------------------------------------
    // The fire wall: a line she drives forward, with a gap in it.
    // -------------------------------------------------------------------------

    /**
     * One fire wall. The front travels at a constant speed, so whether any point is
     * inside it is a function of its age rather than a simulation.
     */
    static final class Wall {
        final Vec3 origin;
        final Vec3 dir;
        final Vec3 side;
        final double gap;
        final double gapHalf;
        final double speed;
        /** Everyone already hit, so the wall scorches once, not every tick it overlaps them. */
        final Set<UUID> hit = new HashSet<>();
        int age;

        Wall(Vec3 origin, Vec3 dir, double gap, double gapHalf, double speed) {
            this.origin = origin;
            this.dir = dir;
            // side is dir turned a quarter turn in the horizontal plane. lat is measured along it,
            // so a positive gap lies on one side of the wall and a negative gap on the other.
            this.side = new Vec3(-dir.z, 0, dir.x);
            this.gap = gap;
            this.gapHalf = gapHalf;
            this.speed = speed;
        }

        /** How far the front has travelled at {@code age}. */
        double front() {
            // The front stays put during the telegraph, then moves speed blocks a tick. At 0.50 it
            // is 18 blocks out when the wall expires at age 56; at 0.62 it is about 22.3.
            return Math.max(0, age - WALL_TELL) * speed;
        }
    }

    private void wallBegins(ServerLevel level, @Nullable LivingEntity target) {
        Vec3 toFoe = target == null ? getLookAngle() : target.position().subtract(position());
        Vec3 dir = new Vec3(toFoe.x, 0, toFoe.z);
        dir = dir.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : dir.normalize();
        int ph = phase();
        // The gap is on a random side.
        boolean last = ph == PHASE_CIRCLE;
        // The gap's centre sits 2.5 to 5.5 blocks from the wall's middle, on either side.
        double gap = (random.nextBoolean() ? 1 : -1) * (2.5 + random.nextDouble() * 3.0);
        // Narrower gap and faster wall in the last phase.
        double gapHalf = last ? 1.4 : 1.9;
        double speed = last ? 0.62 : 0.50;
        Vec3 o = ground(level, position().add(dir.scale(1.5)));
        Wall w = new Wall(o, dir, gap, gapHalf, speed);
        walls.add(w);
        // The gap half-width is sent in the colour field as whole thousandths, so 1.9 is sent as
        // 1900.
        Vfx.at(level, Vfx.Kind.IFRIT_FIRE_WALL, o).dir(dir.scale(speed)).size(WALL_HALF)
                .param(gap).color((int) Math.round(gapHalf * 1000))
                .life(WALL_TRAVEL + WALL_TELL).send();
        level.playSound(null, o.x, o.y + 1.0, o.z, IfritBoss.SOUND_FLARE_WARN,
                SoundSource.HOSTILE, 1.6F, 1.1F);
    }

    private void tickWalls(ServerLevel level) {
        walls.removeIf(w -> {
            w.age++;
            if (w.age == WALL_TELL) {
                Vec3 c = w.origin.add(w.dir.scale(4.0));
                level.playSound(null, c.x, c.y + 1.5, c.z, IfritBoss.SOUND_FIRE_WALL,
                        SoundSource.HOSTILE, 3.5F, 0.9F);
            }
            if (w.age > WALL_TELL) {
                // The search box reaches the furthest the front can travel plus the wall's
                // half-length. At the slower speed that is 36 × 0.5 + 11 = 29 blocks.
                double f1 = w.front();
                // f0 is last tick's front, so the tested slab covers the whole stretch swept this
                // tick, plus 0.6 either side. A foe cannot fall between two ticks' positions.
                double f0 = f1 - w.speed;
                // Test in wall-space: along the wall, across it, and height.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(w.origin, w.origin).inflate(WALL_TRAVEL * w.speed + WALL_HALF, 8, WALL_TRAVEL * w.speed + WALL_HALF),
                        e -> foeOf(this, e))) {
                    Vec3 rel = e.position().subtract(w.origin);
                    double along = rel.x * w.dir.x + rel.z * w.dir.z;
                    double lat = rel.x * w.side.x + rel.z * w.side.z;
                    if (along < f0 - 0.6 || along > f1 + 0.6) {
                        continue;
                    }
                    if (Math.abs(lat) > WALL_HALF) {
                        continue;
                    }
                    // Standing in the gap skips only this tick and leaves hit unchanged. A foe who
                    // steps out while the front still covers them is scorched on a later tick.
                    if (Math.abs(lat - w.gap) < w.gapHalf) {
                        continue;
                    }
                    if (rel.y < -2 || rel.y > WALL_HEIGHT) {
                        continue;
                    }
                    if (w.hit.add(e.getUUID())) {
                        scorch(level, this, e, 7.0F, 4.0F);
                    }
                }
                // Scar the ground at the front, mirrored across from the gap.
                if (w.age == WALL_TELL + 18) {
                    // At age 38 the front is 18 × speed out, which is 9 blocks at the slower
                    // speed. The scar lands at -gap, on the side opposite the gap.
                    scar(level, ground(level, w.origin.add(w.dir.scale(w.front())).add(w.side.scale(-w.gap))),
                            2.0, WorldScars.Style.SCORCH);
                }
            }
            // This is 56 ticks, the same as Move.WALL's duration. The wall lives in its own list,
            // though, and keeps burning even if the move ends early.
            return w.age >= WALL_TRAVEL + WALL_TELL;
        });
    }

    // -------------------------------------------------------------------------
    // Pillars of flame erupting from marked ground.
    // -------------------------------------------------------------------------

    /** One pillar site; it is telegraphed, then erupts, and never moves. */
    static final class Pillar {
        final Vec3 at;
        int age;

        Pillar(Vec3 at) {
            this.at = at;
        }
    }

    private void pillarsBegin(ServerLevel level) {
        int ph = phase();
        // An inner ring from a random angle; later phases add an outer ring and a
        // site under each challenger.
        List<Vec3> at = new ArrayList<>();
        double base = random.nextDouble() * Math.PI * 2;

        int inner = ph == PHASE_FLAMES ? 5 : 6;
        for (int i = 0; i < inner; i++) {
            double a = base + Math.PI * 2 * i / inner;
            at.add(position().add(Math.cos(a) * 4.5, 0, Math.sin(a) * 4.5));
        }
        if (ph >= PHASE_COPIES) {
            for (int i = 0; i < 7; i++) {
                // The outer ring has seven sites 8.5 blocks out, starting half a seventh of a turn
                // past base.
                double a = base + Math.PI * (2 * i + 1) / 7.0;
                at.add(position().add(Math.cos(a) * 8.5, 0, Math.sin(a) * 8.5));
            }
            for (ServerPlayer p : challengersInArena(level)) {
                if (foeOf(this, p)) {
                    at.add(p.position());
                }
            }
        }
        // Sites whose ground lies too far above or below her are skipped.
        int sounds = 0;
        for (Vec3 a : at) {
            Vec3 g = ground(level, new Vec3(a.x, getY() - 1.0, a.z));
            if (Math.abs(g.y - getY()) > 14) {
                continue;
            }
            pillars.add(new Pillar(g));
            Vfx.at(level, Vfx.Kind.IFRIT_PILLAR, g).size(PILLAR_RADIUS)
                    .param(PILLAR_TELL).life(PILLAR_LIFE).send();
            // Only the first few sites make a sound.
            if (sounds++ < 3) {
                level.playSound(null, g.x, g.y + 0.5, g.z, IfritBoss.SOUND_FLARE_WARN,
                        SoundSource.HOSTILE, 0.9F, 1.25F);
            }
        }
    }

    private void tickPillars(ServerLevel level) {
        // This is a one-element array because the removeIf lambda cannot reassign a local. It caps
        // eruption sounds at four per tick across all pillars.
        int[] sounds = {0};
        pillars.removeIf(p -> {
            p.age++;
            if (p.age == PILLAR_TELL && sounds[0]++ < 4) {
                level.playSound(null, p.at.x, p.at.y + 1.0, p.at.z, IfritBoss.SOUND_PILLAR,
                        SoundSource.HOSTILE, 2.2F, 0.85F + random.nextFloat() * 0.2F);
            }
            // Damage lands at ages 24, 28, 32, 36 and 40: 6 on the eruption, then 2 four more
            // times. Age 40 then removes the site.
            if (p.age >= PILLAR_TELL && (p.age - PILLAR_TELL) % 4 == 0) {
                boolean first = p.age == PILLAR_TELL;
                // The box runs from the site's height up 9 blocks, and the filter then checks
                // distance horizontally, so the hit area is a column of radius 1.7.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(p.at, p.at).inflate(PILLAR_RADIUS, 0, PILLAR_RADIUS).expandTowards(0, 9, 0),
                        e -> foeOf(this, e) && horizontal(e.position(), p.at) < PILLAR_RADIUS)) {
                    scorch(level, this, e, first ? 6.0F : 2.0F, first ? 4.0F : 1.0F);
                }
            }
            return p.age >= PILLAR_LIFE;
        });
    }

    // -------------------------------------------------------------------------
    // The third phase: fire circles.
    // -------------------------------------------------------------------------

    private void flareBegins(ServerLevel level, @Nullable LivingEntity target) {
        sound(IfritBoss.SOUND_ROAR, 3.0F, 0.8F);
        // One circle under each of up to four players, the target's first; she emerges
        // from that first one.
        List<Player> marked = new ArrayList<>();
        if (target instanceof Player tp && foeOf(this, tp)) {
            marked.add(tp);
        }
        for (ServerPlayer p : challengersInArena(level)) {
            // The cap counts the target too, so there are at most four circles in all, with the
            // target's first.
            if (!marked.contains(p) && foeOf(this, p) && marked.size() < 4) {
                marked.add(p);
            }
        }
        boolean firstOne = true;
        for (Player p : marked) {
            FlareCircle c = new FlareCircle(p.position(), p, firstOne);
            circles.add(c);
            // The effect lasts 130 ticks, the circle's full life of FLARE_WARN plus CIRCLE_BURN.
            // The vector's 30, 50 and 80 equal FLARE_FOLLOW, FLARE_WARN and CIRCLE_BURN.
            Vfx.at(level, Vfx.Kind.IFRIT_FLARE_CIRCLE, c.at).entity(p).target(this)
                    .size(CIRCLE_RADIUS).dir(new Vec3(30, 50, 80)).life(FLARE_WARN + 80).send();
            level.playSound(null, c.at.x, c.at.y + 0.5, c.at.z, IfritBoss.SOUND_FLARE_WARN,
                    SoundSource.HOSTILE, 2.5F, 0.85F);
            // Doubles appear in a ring around each marked player.
            int n = firstOne ? addsFor(3) : 2;
            double base = random.nextDouble() * Math.PI * 2;
            for (int i = 0; i < n; i++) {
                double ang = base + Math.PI * 2 * i / n;
                Vec3 at = ground(level, p.position().add(Math.cos(ang) * 6.5, 0, Math.sin(ang) * 6.5)).add(0, HOVER, 0);
                IfritDouble copy = IfritBoss.IFRIT_DOUBLE.create(level, EntitySpawnReason.MOB_SUMMONED);
                if (copy != null) {
                    callAdd(level, copy, at);
                    // The third argument is spaced 2 ticks per double, starting from FLARE_FOLLOW
                    // + 2: 32, 34, 36 for three doubles.
                    copy.ring(p, ang, FLARE_FOLLOW + 2 + i * 2);
                    Vfx.at(level, Vfx.Kind.IFRIT_STRIDE, position().add(0, 1.5, 0))
                            .dir(at.subtract(position())).life(16).send();
                    Vfx.at(level, Vfx.Kind.IFRIT_MANTLE, at).entity(copy).life(100).send();
                }
            }
            firstOne = false;
        }
    }

    private void tickCircles(ServerLevel level) {
        circles.removeIf(c -> {
            c.age++;
            // Follow the target at first, then stand still.
            if (c.age <= FLARE_FOLLOW && c.target != null && c.target.isAlive()
                    && c.target.level() == level) {
                // An airborne target is followed at the ground below it.
                c.at = c.target.onGround() ? c.target.position() : ground(level, c.target.position());
            }
            if (c.age == FLARE_FOLLOW) {
                level.playSound(null, c.at.x, c.at.y + 0.5, c.at.z, IfritBoss.SOUND_CIRCLE,
                        SoundSource.HOSTILE, 2.5F, 0.9F);
            }
            // Only players inside at the moment of eruption are trapped, meaning within 3.6 blocks
            // horizontally and 4 vertically of the centre. Each one takes 8 damage and 5 seconds
            // of burning.
            if (c.age == FLARE_WARN) {
                level.playSound(null, c.at.x, c.at.y + 2.0, c.at.z, IfritBoss.SOUND_FLARE_ERUPT,
                        SoundSource.HOSTILE, 6.0F, 0.85F);
                // Anyone inside when it erupts is trapped.
                for (java.util.Iterator<Player> it = level.getEntitiesOfClass(Player.class,
                        new AABB(c.at, c.at).inflate(CIRCLE_RADIUS, 4, CIRCLE_RADIUS),
                        p -> foeOf(this, p) && horizontal(p.position(), c.at) < CIRCLE_RADIUS).iterator(); it.hasNext();) {
                    Player p = it.next();
                    c.trapped.add(p);
                    scorch(level, this, p, 8.0F, 5.0F);
                }
            }
            // While it burns, trapped players near the rim are pulled back in every tick,
            // burn every half-second, and cannot breathe unless they have a way to.
            c.trapped.removeIf(p -> !trappedIn(level, p, c));
            // trapped is pruned every tick before damage. trappedIn lets a player stand up to 1.5
            // blocks past the rim before they are released.
            if (c.age > FLARE_WARN && c.age < FLARE_WARN + CIRCLE_BURN) {
                for (Player p : c.trapped) {
                    if (!p.isAlive()) {
                        continue;
                    }
                    double hd = horizontal(p.position(), c.at);
                    // The pull starts 0.5 blocks inside the rim, more than 3.1 blocks from the
                    // centre. The offset is then far from zero, so normalize has a direction.
                    if (hd > CIRCLE_RADIUS - 0.5) {
                        Vec3 in = c.at.subtract(p.position()).multiply(1, 0, 1).normalize().scale(0.35);
                        p.setDeltaMovement(in.x, p.getDeltaMovement().y, in.z);
                        if (p instanceof ServerPlayer sp) {
                            // This makes the server send the new velocity to that player's client.
                            sp.syncVelocity = true;
                        }
                    }
                    // Burn pulses fall at ages 60, 70 … 120, seven in all.
                    if ((c.age - FLARE_WARN) % 10 == 0) {
                        scorch(level, this, p, 3.0F, 2.0F);
                    }
                    // Drowning damage falls only at ages 90 and 110, since burning stops before
                    // age 130.
                    if (c.age - FLARE_WARN > 20 && (c.age - FLARE_WARN) % 20 == 0 && !IfritRules.breathes(p)) {
                        p.hurtServer(level, level.damageSources().source(DamageTypes.DROWN, this), 2.0F);
                    }
                }
            }
            // At age 130 the scar is left and the circle is removed on the same tick.
            if (c.age == FLARE_WARN + CIRCLE_BURN) {
                scar(level, c.at, CIRCLE_RADIUS, WorldScars.Style.MELT);
            }
            return c.age >= FLARE_WARN + CIRCLE_BURN;
        });
    }

    /** Whether a player is still held by the circle this tick. */
    static boolean trappedIn(ServerLevel level, Player p, FlareCircle c) {
        return p.isAlive() && !p.isRemoved() && p.level() == level
                // Some slack beyond the radius, so standing on the rim does not free them.
                && horizontal(p.position(), c.at) < CIRCLE_RADIUS + 1.5
                && Math.abs(p.getY() - c.at.y) < 6;
    }

    /** Puts an already erupted fire circle under a player, trapping them at once. */
    public void flareCircleOn(Player p) {
        FlareCircle c = new FlareCircle(p.position(), p, false);
        // Starting at FLARE_WARN skips both the following and the eruption blast. The very next
        // tick already burns, and the circle lasts the remaining 80 ticks.
        c.age = FLARE_WARN;
        c.trapped.add(p);
        circles.add(c);
    }

    /** How many players the circles hold right now. */
    public int trappedCount() {
        int n = 0;
        for (FlareCircle c : circles) {
            n += c.trapped.size();
        }
        return n;
    }

    // -------------------------------------------------------------------------
    // Test seams.
    // -------------------------------------------------------------------------

    /** Positions of the current fire circles. */
    public List<Vec3> flareCircles() {
        List<Vec3> out = new ArrayList<>();
        for (FlareCircle c : circles) {
            out.add(c.at);
        }
        return out;
    }

    /** How many fire walls are currently active. */
    public int wallsBurning() {
        return walls.size();
    }

    /** How many pillar sites are live (telegraphing or erupting). */
    public int pillarsBurning() {
        return pillars.size();
    }

    /** Holds her still: no moves, and all running attacks are cleared. */
    public void testCalm(boolean on) {
        calm = on;
        if (on) {
            move = null;
            emergeFrom = null;
            circles.clear();
            walls.clear();
            pillars.clear();
        }
    }

    /** Starts a move regardless of cooldowns. For tests only. */
    public void testMove(String name, @Nullable LivingEntity target) {
        // Move.valueOf throws IllegalArgumentException for a name that is not a move.
        start(Move.valueOf(name.toUpperCase(Locale.ROOT)), target);
    }

    // -------------------------------------------------------------------------
    // Small helpers.
    // -------------------------------------------------------------------------

    static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** The fiery mantle effect around her. */
    private void mantle(ServerLevel level) {
        Vfx.at(level, Vfx.Kind.IFRIT_MANTLE, position()).entity(this).life(100).send();
    }

    /** The burning aura: foes close to her are scorched. */
    private void maelstrom(ServerLevel level) {
        for (LivingEntity e : near(HOVER)) {
            scorch(level, this, e, 1.5F, 1.0F);
        }
    }

    private List<LivingEntity> near(double r) {
        // The box is only a prefilter. The real test is feet-to-feet distance within r plus her
        // width.
        return level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(r),
                e -> foeOf(this, e) && e.distanceTo(this) <= r + getBbWidth());
    }

    private Vec3 aimPoint(Vec3 eye, Vec3 look) {
        BlockHitResult hit = level().clip(new ClipContext(
                eye, eye.add(look.scale(BREATH_RANGE)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // If the ray hits nothing, the location is its far end, 11 blocks from the eye.
        return hit.getLocation();
    }

    /** The ground under {@code at}: searched downward a limited distance, then up out of any solid block. */
    static Vec3 ground(ServerLevel level, Vec3 at) {
        BlockPos.MutableBlockPos p = BlockPos.containing(at.x, at.y + 3, at.z).mutable();
        // The search starts 3 blocks above the point and walks down while the block below is
        // empty, at most 14 steps, then climbs at most 6 out of solid blocks. Only y changes.
        // Example: a point at y 70.4 over a solid block at 69 starts at 73 and stops at 70, the
        // top of that block.
        for (int i = 0; i < 14 && level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty(); i++) {
            p.move(0, -1, 0);
        }
        for (int i = 0; i < 6 && !level.getBlockState(p).getCollisionShape(level, p).isEmpty(); i++) {
            p.move(0, 1, 0);
        }
        return new Vec3(at.x, p.getY(), at.z);
    }

    // -------------------------------------------------------------------------
    // Damage, stagger and death.
    // -------------------------------------------------------------------------

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Snowballs hiss into steam against her and deal a fixed bit of freeze damage.
        if (source.getDirectEntity() instanceof Snowball && state() == BossMob.State.FIGHT) {
            Vfx.at(level, Vfx.Kind.IFRIT_STEAM, source.getDirectEntity().position())
                    .entity(this).life(12).send();
            // A snowball's own damage is dropped. It deals exactly 2 freeze damage instead,
            // credited to the thrower.
            return super.hurtServer(level, level.damageSources().source(DamageTypes.FREEZE, source.getEntity()), 2.0F);
        }
        boolean hurt = super.hurtServer(level, source, amount);
        // One hurt in three plays the hurt animation and sound.
        if (hurt && state() == BossMob.State.FIGHT && random.nextInt(3) == 0) {
            triggerAnim("action", "hurt");
            sound(IfritBoss.SOUND_HURT, 1.6F, 0.9F + random.nextFloat() * 0.2F);
        }
        return hurt;
    }

    @Override
    protected void blocked(ServerLevel level, DamageSource source, BossDef.@Nullable DamageRule rule) {
        // Blocked water or fire damage shows as steam where it struck.
        Entity at = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
        if (rule != null && ("water".equals(rule.id()) || "fire".equals(rule.id()))) {
            // The effect's param is 1 for fire and 0 for water.
            Vfx.at(level, Vfx.Kind.IFRIT_STEAM, at == null ? position().add(0, 2, 0) : at.position())
                    .entity(this).param("fire".equals(rule.id()) ? 1.0 : 0.0).life(12).send();
        }
    }

    @Override
    protected void staggerBegins(ServerLevel level) {
        move = null;
        circles.clear();
        walls.clear();
        pillars.clear();
        // Gravity is given back while she kneels. tickFight turns it off again once the fight
        // resumes.
        setNoGravity(false);
        sound(IfritBoss.SOUND_HURT, 3.0F, 0.6F);
        voice(level, "boss.pelvanor_tempest.ifrit.kneels");
    }

    @Override
    protected void staggerTick(ServerLevel level, int tick) {
        // A weaker mantle effect while she kneels.
        if (tick % 40 == 1) {
            Vfx.at(level, Vfx.Kind.IFRIT_MANTLE, position()).entity(this).param(1.0).life(40).send();
        }
    }

    @Override
    protected void resetDone(ServerLevel level) {
        move = null;
        circles.clear();
        walls.clear();
        pillars.clear();
        setNoGravity(false);
    }

    @Override
    protected void tickDeath() {
        deathTime++;
        if (!(level() instanceof ServerLevel level) || isRemoved()) {
            return;
        }
        if (deathTime == 1 && !wasDevoured()) {
            Vfx.at(level, Vfx.Kind.IFRIT_DISPERSE, position())
                    .entity(this).size(getBbHeight()).life(40).send();
            sound(IfritBoss.SOUND_DEATH, 4.0F, 0.8F);
            scar(level, position(), 4.0, WorldScars.Style.SCORCH);
        }
        // A devoured body is removed almost at once; otherwise after the dispersal.
        if (deathTime >= (wasDevoured() ? 2 : 30)) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        // Only heard while she is fought.
        return state() == BossMob.State.FIGHT ? IfritBoss.SOUND_VOICE : null;
    }

    @Override
    protected float getSoundVolume() {
        return 2.5F;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return IfritBoss.SOUND_HURT;
    }

    protected SoundEvent getDeathSound() {
        return IfritBoss.SOUND_DEATH;
    }

    public boolean isSensitiveToWater() {
        return false;
    }

    // -------------------------------------------------------------------------
    // Animation.
    // -------------------------------------------------------------------------

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("base", 6, this::base));
        // This controller's own state is STOP, so it plays only triggered clips. The names
        // registered here are the lower-case move names start() triggers, plus "hurt".
        AnimationController<Ifrit> action = new AnimationController<>("action", 2, test -> PlayState.STOP);
        for (Move m : Move.values()) {
            String clip = "attack." + m.name().toLowerCase(Locale.ROOT);
            action.triggerableAnim(m.name().toLowerCase(Locale.ROOT),
                    RawAnimation.begin().thenPlay(clip));
        }
        action.triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt"));
        controllers.add(action);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Silent: she flies.
    }

    private PlayState base(AnimationTest<Ifrit> test) {
        if (isDeadOrDying()) {
            return test.setAndContinue(DIE);
        }
        BossMob.State s = state();
        if (s == BossMob.State.INTRO) {
            return test.setAndContinue(INTRO);
        }
        if (s == BossMob.State.STAGGER) {
            return test.setAndContinue(KNEEL);
        }
        double dx = getX() - xo;
        double dz = getZ() - zo;
        double v = dx * dx + dz * dz;
        // Movement is compared as a squared distance per tick. Above 0.03 (about 0.17 blocks a
        // tick) is flight; above 0.0004 (0.02 blocks) is walking.
        return test.setAndContinue(v > 0.03 ? FLY : v > 0.0004 ? WALK : IDLE);
    }
}
