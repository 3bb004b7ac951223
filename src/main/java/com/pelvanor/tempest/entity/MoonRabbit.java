/*
 * A summoned melee fighter whose landing strike hurts, slams down, slows and pins every foe within
 * a 3.5-block circle. Pinning zeroes a foe's jump strength through one shared attribute modifier
 * id. Each rabbit keeps its own map of pinned foes and their release times. A static count per foe
 * makes sure the modifier is removed only when no rabbit still holds it. Expiry runs in the server
 * AI step, and removing the rabbit releases everything it holds.
 */
package com.pelvanor.tempest.entity;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.skill.Summons;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A summoned melee brawler whose landing strike is a gravity stomp: every foe in range is hurt,
 * slammed down, slowed and pinned so it cannot jump for a while.
 */
public class MoonRabbit extends Summoned {


    public MoonRabbit(EntityType<? extends MoonRabbit> type, Level level) {
        super(type, level);
    }

    /**
     * Default attributes picked up by ModEntities.register(); high knockback resistance and 1.1
     * step height let it climb full blocks.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 50.0)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(Attributes.FOLLOW_RANGE, 28.0);
    }

    /**
     * Timings are in ticks at 20 per second, so the spawn takes 2 s and the strike lands 0.6 s
     * into the attack.
     */
    @Override protected int spawnTicks() {
        return 40;
    }

    @Override protected int impactTick() {
        return 12;
    }

    @Override protected int attackLockTicks() {
        return 18;
    }        // 0.9 s

    @Override protected int attackInterval() {
        return 36;
    }       // 1.8 s

    @Override protected int deathTicks() {
        return 30;
    }            // 1.5 s

    @Override protected double reach() {
        return 2.2;
    }
    /**
     * These walk and run figures are repeated in the STEPS gait below and must be kept in step
     * with it.
     */
    @Override protected double strideBlocksPerSecond() {
        return 2.7;
    }

    @Override protected double runStrideBlocksPerSecond() {
        return 7.5;
    }
    @Override protected double runAbove() {
        return 4.5;
    }

    /**
     * Used both to size the search box and as the circular cut-off, 3.5 squared being 12.25.
     */
    private static final double CRUSH_RADIUS = 3.5;
    /**
     * 3.5 s, the same length as the Slowness applied on the stomp.
     */
    private static final int PIN_TICKS = 70;
    /**
     * One id for every rabbit, so a foe carries at most one pin modifier however many rabbits hold
     * it.
     */
    private static final Identifier CRUSHED = PelvanorTempest.id("gett_crush");

    // Pinned foes and the game time they are released at; the pin is a -1.0 total multiplier on jump strength.
    private final Map<LivingEntity, Long> pinned = new HashMap<>();

    // How many rabbits currently pin each foe; the shared modifier comes off only when the last one lets go.
    // Weak keys, so a rabbit unloaded mid-pin leaves no foe (and its level) held after the world closes.
    private static final Map<LivingEntity, Integer> PIN_COUNT = new WeakHashMap<>();

    /**
     * An ADD_MULTIPLIED_TOTAL of -1.0 scales the final jump strength by 1 + (-1) = 0. The old copy
     * is removed first so that re-adding under the same id does not collide.
     */
    private void pin(ServerLevel level, LivingEntity e) {
        AttributeInstance jump = e.getAttribute(Attributes.JUMP_STRENGTH);
        // Foes without a jump strength attribute are still hurt and slowed, but they are never
        // tracked or counted.
        if (jump == null) return;
        jump.removeModifier(CRUSHED);
        jump.addTransientModifier(new AttributeModifier(CRUSHED, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        // put returns the previous release time, so only a foe's first pin by this rabbit raises
        // the count. A stomp at game time 1000 sets release at 1070; another at 1030 moves it to
        // 1100 and leaves the count unchanged.
        if (pinned.put(e, level.getGameTime() + PIN_TICKS) == null) PIN_COUNT.merge(e, 1, Integer::sum);
    }

    private static void release(LivingEntity e) {
        // computeIfPresent drops the entry at a count of 1 and returns null, so the modifier comes
        // off. At a count of 2 it stores 1 and returns early, leaving the pin in place for the
        // other rabbit. A foe with no entry also falls through to removal.
        if (PIN_COUNT.computeIfPresent(e, (k, n) -> n > 1 ? n - 1 : null) != null) return;
        AttributeInstance jump = e.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump != null) jump.removeModifier(CRUSHED);
    }

    /**
     * Checked every server tick; an entry is released once its time is reached or its foe has
     * died.
     */
    @Override protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (pinned.isEmpty()) return;
        long now = level.getGameTime();
        pinned.entrySet().removeIf(en -> {
            if (en.getValue() > now && en.getKey().isAlive()) return false;
            release(en.getKey());
            return true;
        });
    }

    @Override public void remove(Entity.RemovalReason reason) {
        // Death or chunk unload must not leave a pinned foe unable to jump
        pinned.keySet().forEach(MoonRabbit::release);
        // Clearing keeps these foes from being released a second time, which would take too much
        // off a shared count.
        pinned.clear();
        super.remove(reason);
    }

    /**
     * The rabbit's box is widened by the radius and by 2 blocks vertically. The squared-distance
     * test then trims that box to a circle around the rabbit's feet position.
     */
    @Override protected void land(ServerLevel level, LivingEntity target) {
        Vec3 c = position();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(CRUSH_RADIUS, 2, CRUSH_RADIUS),
                e -> Summons.canHit(this, e) && e.position().distanceToSqr(c) < CRUSH_RADIUS * CRUSH_RADIUS)) {
            doHurtTarget(level, e);
            // Slammed downward, keeping only a little of the horizontal motion
            e.setDeltaMovement(e.getDeltaMovement().x * 0.2, -1.2, e.getDeltaMovement().z * 0.2);
            // Marks the changed velocity to be sent to the client.
            e.needsSync = true;
            // Slowness amplifier 2 (level III) for 70 ticks, not ambient, no particles, icon
            // shown.
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 70, 2, false, false, true), this);
            pin(level, e);
        }
        Vfx.at(level, Vfx.Kind.GRAVITY_STOMP, c).size(CRUSH_RADIUS).life(22).send();
        playSound(ModSounds.GRAVITY_STOMP, 1.0F, 1.0F);
    }

    @Override protected void tickDeath() {
        super.tickDeath();
        // Runs on the server only and plays once, 5 ticks into the death animation.
        if (!level().isClientSide() && !isRemoved() && deathTime == 5) playSound(ModSounds.MOON_FALL, 1.0F, 1.0F);
    }

    @Override protected SoundEvent getAmbientSound() {
        return null;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.HURT_FOX;
    }
    @Override public float getVoicePitch() {
        return 0.8F;
    }     // a deeper voice
    protected SoundEvent getDeathSound() {
        return ModSounds.DEATH_FOX;
    }

    @Override protected void deathCue(ServerLevel level) {
        foxFireFade(level);
    }

    /**
     * Walk at 2.7 and run at 7.5 above 4.5 match strideBlocksPerSecond, runStrideBlocksPerSecond
     * and runAbove.
     */
    private static final Footsteps.Gait STEPS =
            Footsteps.Gait.walk(Footsteps.Family.LIGHT_PAW, 2.7, 0.6, 2).run(7.5, 0.4, 2, 4.5).plainSpeed();



    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    @Override protected void playStepSound(BlockPos pos, BlockState state) {
        Footsteps.play(this, STEPS, state);
    }


    private static final RawAnimation ORBIT = RawAnimation.begin().thenLoop("misc.orbit");

    /**
     * Adds an orbit loop on top of the inherited controllers; it plays until the rabbit starts
     * dying, then stops.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        controllers.add(new AnimationController<>("orbit", 0,
                test -> isDeadOrDying() ? PlayState.STOP : test.setAndContinue(ORBIT)));
    }
}
