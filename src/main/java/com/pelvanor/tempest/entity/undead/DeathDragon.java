/*
 * Adds two moves on top of the dead dragon: a ground howl and a sky breath while flying. The howl
 * hits living entities near the head with slowness and weakness. The sky breath is a small state
 * machine driven by skyTicks. The server tick counts it up from 0. Its aim is fixed at SKY_DRAW,
 * it bites every fifth tick up to SKY_POUR, and it ends at SKY_LENGTH, resetting to -1. While
 * skyTicks is non-negative, holdingFlight and customServerAiStep keep the dragon nearly hovering.
 * The two cooldowns, skyWait and howlWait, count down in tick().
 */
package com.pelvanor.tempest.entity.undead;

import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.entity.beast.dragon.WildDragon;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Death Dragon: a dead dragon with a weakening howl on the ground and a long sky breath
 * while flying.
 */
public class DeathDragon extends DeadDragon {

    public static final int EP = 500_000;

    private static final String[] LOOKS = {"ashen"};

    private static final WildDragon.Spec SPEC = new WildDragon.Spec(
            0.6, 1.15, 0.04,
            60, 40, 14, 24, 5,
            14f,
            120,
            38, true, 1600);

    /** Sky breath timing (ticks) and reach. */
    public static final int SKY_DRAW = 12;
    public static final int SKY_POUR = 40;
    public static final int SKY_LENGTH = 48;
    public static final double SKY_REACH = 34.0;
    public static final double HOWL_RANGE = 18.0;

    /**
     * A skyTicks of -1 means no breath is running. The starting waits mean neither move can fire
     * until that many live server ticks have passed.
     */
    private int skyTicks = -1, skyWait = 200, howlWait = 160;
    private @Nullable LivingEntity skyFoe;
    private Vec3 skyDir = Vec3.ZERO;

    public DeathDragon(EntityType<? extends DeathDragon> type, Level level) {
        super(type, level);
        this.xpReward = 120;
    }

    /** Its own ground attack: the howl, when the target is close and in front. */
    @Override
    protected @Nullable String ownGroundAttack(LivingEntity target, double gap, double facing) {
        // Returns null unless the howl is off cooldown, the gap is under 14 and the facing value
        // exceeds 0.3.
        return howlWait <= 0 && gap < 14 && facing > 0.3 ? "howl" : null;
    }

    @Override
    protected void onAttackStart(net.minecraft.server.level.ServerLevel level, String attack) {
        if (attack.equals("howl")) {
            // The cooldown restarts when the howl begins, not when it lands, and lasts 300 to 399
            // ticks.
            howlWait = 300 + random.nextInt(100);
            playSound(UndeadII.DRAGON_BREATH_DRAW, 3.5F, voicePitch() * 0.8F);
        }
        super.onAttackStart(level, attack);
    }

    @Override
    protected void howl(net.minecraft.server.level.ServerLevel level) {
        Vec3 fwd = Vec3.directionFromRotation(0, yBodyRot);
        // The effect origin sits ahead of the body by 0.6 of its width, at 85% of its height.
        Vec3 head = position().add(fwd.scale(getBbWidth() * 0.6)).add(0, getBbHeight() * 0.85, 0);
        Vfx.at(level, Vfx.Kind.UNDEAD_MOVE, head)
                .entity(this).dir(fwd).size(HOWL_RANGE).param(12).life(30).send();
        playSound(UndeadII.DEAD_DRAGON_HOWL, 6.0F, voicePitch());
        // The box query is cubic, so the distance check trims it to a sphere of HOWL_RANGE plus
        // half the dragon's width. Other dragons, undead and creative or spectator players are
        // spared.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(HOWL_RANGE), other -> other.isAlive()
                        && !(other instanceof WildDragon) && !(other instanceof UndeadMob)
                        && !(other instanceof Player p && (p.isCreative() || p.isSpectator()))
                        && other.distanceTo(this) <= HOWL_RANGE + getBbWidth() / 2)) {
            // Slowness at amplifier 1 (level II) and weakness at amplifier 0 (level I), each
            // lasting 100 ticks.
            e.addEffect(new MobEffectInstance(
                    MobEffects.SLOWNESS, 100, 1), this);
            e.addEffect(new MobEffectInstance(
                    MobEffects.WEAKNESS, 100, 0), this);
        }
    }

    // ── Sky breath ──

    @Override
    protected boolean airAttack(net.minecraft.server.level.ServerLevel level, LivingEntity target) {
        // Declines while on cooldown, while already breathing, beyond 44 blocks, or when
        // nextInt(2) returns 0, which is about half of the remaining calls.
        if (skyWait > 0 || skyTicks >= 0 || distanceTo(target) > SKY_REACH + 10
                || random.nextInt(2) == 0) return false;
        skyBreath(target);
        return true;
    }

    /** A draw, then the breath poured along the line aimed at the pour tick. */
    public void skyBreath(@Nullable LivingEntity target) {
        // Nothing starts client-side, because only the server tick advances skyTicks.
        if (!(level() instanceof ServerLevel)) return;
        skyFoe = target;
        skyTicks = 0;
        // The breath cooldown is 260 to 359 ticks.
        skyWait = 260 + random.nextInt(100);
        triggerAnim("action", "sky_breath");
        Tells.begin(this, "sky_breath", SKY_DRAW);
        playSound(UndeadII.DRAGON_BREATH_DRAW, 5.0F, voicePitch());
    }

    @Override
    public boolean perform(String move) {
        if (move.equals("sky_breath")) {
            // The current target may be null, and skyBreath accepts that.
            skyBreath(getTarget());
            return true;
        }
        return super.perform(move);
    }

    public boolean skyBreathing() {
        return skyTicks >= 0;
    }

    private Vec3 skyMouth() {
        Vec3 fwd = Vec3.directionFromRotation(0, yBodyRot);
        // The mouth sits 0.9 widths ahead of the body at 20% of its height, low enough to breathe
        // down from flight.
        return position().add(fwd.scale(getBbWidth() * 0.9)).add(0, getBbHeight() * 0.2, 0);
    }

    private void skyStep(net.minecraft.server.level.ServerLevel level) {
        // The tick is incremented before any check, so the first step sees 1. The breath is
        // cleared on reaching 48 or on death.
        skyTicks++;
        if (skyTicks >= SKY_LENGTH || !isAlive()) {
            skyTicks = -1;
            skyFoe = null;
            return;
        }
        Vec3 m = skyMouth();
        if (skyTicks == SKY_DRAW) {
            // With no living foe, the aim falls back to 50° of pitch below the body's facing. The
            // scale of 20 has no effect once the vector is normalized.
            Vec3 to = skyFoe != null && skyFoe.isAlive()
                    ? skyFoe.position().subtract(m)
                    : Vec3.directionFromRotation(50, yBodyRot).scale(20);
            skyDir = to.normalize(); // aim fixed at the pour
            Vfx.at(level, Vfx.Kind.ZOMBIE_BREATH, m)
                    .dir(skyDir).size(SKY_REACH).param(breathKind()).life(28).send();
            playSound(UndeadII.DRAGON_BREATH, 6.0F, voicePitch());
        }
        // Damage falls only on multiples of 5 from 12 to 40: ticks 15, 20, 25, 30, 35 and 40, six
        // pulses in all. The pour tick itself does not bite.
        if (skyTicks < SKY_DRAW || skyTicks > SKY_POUR || skyTicks % 5 != 0) return;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(SKY_REACH + 8), other -> other.isAlive()
                        && !(other instanceof WildDragon) && !(other instanceof UndeadMob)
                        && !(other instanceof Player p && (p.isCreative() || p.isSpectator())))) {
            // Aims at the entity's mid-height. An entity is hit within 38 blocks when the cosine
            // to skyDir is at least 0.93, a cone of about 21.6°. The 1e-3 floor avoids dividing by
            // zero.
            Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(m);
            double len = to.length();
            if (len > 38.0 || len < 1e-3 || to.scale(1 / len).dot(skyDir) < 0.93) continue;
            breathed(level, e);
        }
    }

    /** Holds its flight while the sky breath runs. */
    @Override
    protected boolean holdingFlight() {
        return skyBreathing();
    }

    @Override
    protected void customServerAiStep(net.minecraft.server.level.ServerLevel level) {
        super.customServerAiStep(level);
        if (skyBreathing() && flying()) {
            Vec3 motion = getDeltaMovement();
            // Cuts the velocity to 15% on every AI step, so drift decays fast while the aim stays
            // fixed.
            setDeltaMovement(motion.scale(0.15)); // nearly hover during the breath
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The cooldowns and the breath advance only on the server and only while alive.
        if (!(level() instanceof ServerLevel level) || !isAlive()) return;
        if (skyWait > 0) skyWait--;
        if (howlWait > 0) howlWait--;
        if (skyTicks >= 0) skyStep(level);
    }

    public static AttributeSupplier.Builder attributes() {
        return createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 360.0)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0)
                .add(Attributes.ATTACK_DAMAGE, 18.0)
                .add(Attributes.MOVEMENT_SPEED, 0.20)
                .add(Attributes.FOLLOW_RANGE, 56.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.STEP_HEIGHT, 3.0);
    }

    @Override
    protected WildDragon.Spec spec() {
        return SPEC;
    }

    @Override
    protected String[] looks() {
        return LOOKS;
    }

    @Override
    protected double takeoffLift() {
        return 0.6;
    }

    @Override
    protected double jawsAhead() {
        return 16.5;
    }

    @Override
    protected double jawsUp() {
        return 5.6;
    }

    @Override
    protected double breathReach() {
        return 26.0;
    }

    @Override
    protected double biteReach() {
        return 10;
    }

    @Override
    protected float breathDamage() {
        return 4.0F;
    }

    @Override
    protected int breathKind() {
        return 1;
    }

    /** A pale ash grey. */
    @Override
    protected int crumbleColor() {
        return 0xBDB8A8;
    }

    @Override
    protected float voicePitch() {
        return 0.95F;
    }
}
