/*
 * Defines a flying summon that bites a single target and, on a cooldown, casts a dome that slows
 * and suffocates what it covers. Each server tick, customServerAiStep runs three steps in order.
 * First it counts down the cooldown and may start a cast at the current target. Then it advances
 * the cast and places the dome at that target's feet. Last, while the dome lasts, it applies the
 * dome to everything inside. Cast and dome state carries across ticks in fields, and the choking
 * map counts each victim's airless ticks within one dome.
 */
package com.pelvanor.tempest.entity;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.skill.Summons;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Winged Serpent — a flying summon that bites what is in reach. Its special is
 * {@code thin_air}: a dome planted where its target stands that slows everything inside, drains
 * its breath and drowns it once the air is gone.
 */
public class WingedSerpent extends Summoned {
    private static final RawAnimation THIN_AIR = RawAnimation.begin().thenPlay("attack.air");

    /**
     * In ticks: a cast every 140 and a dome lasting 120. For a cast at tick 0, the dome runs until
     * tick 124, so it has ended before the next cast at 140.
     */
    private static final int AIR_EVERY  = 140;
    /**
     * Sizes the search box and the effect; the hit test's squared distance of 10.0 is about 3.16
     * blocks.
     */
    private static final int AIR_RADIUS = 3;
    private static final int AIR_TICKS  = 120;
    private static final int AIR_DRAIN  = 10;

    /**
     * Each victim's ticks at zero air or below in the current dome, keyed by UUID.
     */
    private final Map<UUID, Integer> choking = new HashMap<>();

    private int airCooldown = 40;
    /**
     * -1 means no cast is under way; otherwise it counts the ticks since the cast began.
     */
    private int airCast = -1;
    /**
     * Fixed at cast start, so the dome falls on this entity even if the serpent changes target
     * during the wind-up.
     */
    private LivingEntity airTarget;
    private Vec3 airCenter;
    private int airLeft;

    public WingedSerpent(EntityType<? extends WingedSerpent> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 36.0)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FLYING_SPEED, 0.6)
                .add(Attributes.FOLLOW_RANGE, 28.0);
    }

    // ---- timing --------------------------------
    @Override protected boolean flies() { return true; }

    @Override protected int spawnTicks() { return 40; }
    @Override protected int impactTick() { return 7; }
    @Override protected int attackLockTicks() { return 15; }
    @Override protected int attackInterval() { return 16; }
    @Override protected int deathTicks() { return 30; }
    @Override protected double reach() { return 1.4; }
    @Override protected double strideBlocksPerSecond() { return 3.0; }

    // ---- the bite --------------------------------
    @Override
    protected void land(ServerLevel level, LivingEntity target) {
        doHurtTarget(level, target);
        Vec3 bite = target.position().add(0, target.getBbHeight() * 0.6, 0);
        Vfx.at(level, Vfx.Kind.SERPENT_BITE, bite).dir(bite.subtract(getEyePosition())).life(10).send();
        playSound(ModSounds.FANG_SNAP, 0.8F, 0.9F);
    }

    // ---- the drowning ------------------------------
    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (airCooldown > 0) airCooldown--;

        LivingEntity t = getTarget();
        // 144 is 12 blocks squared. The cooldown resets when the cast starts, not when the dome
        // lands.
        if (airCast < 0 && airCooldown <= 0 && t != null && t.isAlive() && distanceToSqr(t) < 144
                && !attacking() && !spawning()) {
            airCast = 0;
            airTarget = t;
            airCooldown = AIR_EVERY;
            triggerAnim("action", "air");
            playSound(ModSounds.IDLE_LIZARD, 1.2F, 0.8F);
        }
        // The dome is placed a few ticks into the cast animation, where the target stands then.
        if (airCast >= 0 && ++airCast == 6) {
            // The counter already reaches 1 in the starting tick, so this runs five ticks later.
            // It always ends the cast, with no dome if the target has died.
            airCast = -1;
            if (airTarget != null && airTarget.isAlive()) {
                // The dome stays where the target stood at this moment; it does not follow the
                // target.
                airCenter = airTarget.position();
                airLeft = AIR_TICKS;
                choking.clear();
                Vfx.at(level, Vfx.Kind.THIN_AIR, airCenter).entity(this).size(AIR_RADIUS).life(AIR_TICKS).send();
                playSound(ModSounds.AIR_SHUT, 1.0F, 1.0F);
            }
        }

        if (airLeft > 0 && airCenter != null) {
            airLeft--;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(airCenter, airCenter).inflate(AIR_RADIUS, 2.5, AIR_RADIUS),
                    e -> Summons.canHit(this, e)
                            && e.position().distanceToSqr(airCenter) < 10.0)) {
                // airLeft is already decremented, so slowness comes at 100, 80 and on down to 0,
                // the first dose 19 ticks after placement. Each 30-tick dose overlaps the next
                // one.
                if (airLeft % 20 == 0) {
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0, false, false, true), this);
                }
                // Water breathers are still slowed, since that step comes first, but they keep
                // their air.
                if (e.canBreatheUnderwater() || MobEffectUtil.hasWaterBreathing(e)) continue;
                // Each tick removes 10 air but never pushes it below -10.
                int air = Math.max(-AIR_DRAIN, e.getAirSupply() - AIR_DRAIN);
                e.setAirSupply(air);
                if (air <= 0) {
                    // Out of air: drowning damage once every 20 ticks spent choking.
                    int choked = choking.merge(e.getUUID(), 1, Integer::sum);
                    if (choked % 20 == 0) e.hurtServer(level, damageSources().drown(), 2.0F);
                }
            }
            if (airLeft == 0) choking.clear();
        }
    }

    // ---- geckolib -----------------------------------------------------------------------
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The action controller plays nothing until triggered; the cast start triggers its "air"
        // key.
        controllers.add(new AnimationController<>("base", 4, this::baseAnimation));
        controllers.add(new AnimationController<>("action", 0, t -> PlayState.STOP)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("air", THIN_AIR));
    }

    // ---- sounds -------------------------------
    @Override
    protected SoundEvent getAmbientSound() {
        // Also serves as the cast cue, played louder and lower.
        return ModSounds.IDLE_LIZARD;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.HURT_LIZARD;
    }

    protected SoundEvent getDeathSound() {
        return ModSounds.DEATH_LIZARD;
    }

    // A serpent perishing flares and goes out, like foxfire.
    @Override
    protected void deathCue(ServerLevel level) {
        foxFireFade(level);
    }

    @Override
    protected float getSoundVolume() {
        return 0.6F;
    }

    @Override
    protected double flightAim() {
        return 0.0;
    }
}
