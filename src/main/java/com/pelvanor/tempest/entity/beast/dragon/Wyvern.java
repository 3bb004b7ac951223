package com.pelvanor.tempest.entity.beast.dragon;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.pelvanor.tempest.entity.beast.Bestiary;
import com.pelvanor.tempest.entity.beast.Cattledeer;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Wyvern — wild flying dragon.
 * <p>
 * It hunts Cattledeer. When a player wears it down to a quarter of its
 * health it is subdued and lands; while subdued it can be given a
 * saddle (binds it to that player) or raw cattledeer meat (binds it
 * 1-in-{@link #FEED_CHANCE}, otherwise it only snaps). Binding replaces
 * it with a {@link TamedWyvern}.
 */
public class Wyvern extends WildDragon {
    /** Existence points of a wyvern. */
    public static final int EP = 8500;

    /** Skin variants. */
    private static final String[] LOOKS = {"tan", "crag"};

    /**
     * Client-visible mirror of subduedLeft > 0. The countdown itself lives only in subduedLeft,
     * which is written to the "Subdued" save key; this flag is rebuilt from it on load.
     */
    private static final EntityDataAccessor<Boolean> SUBDUED = SynchedEntityData.defineId(Wyvern.class,
            EntityDataSerializers.BOOLEAN);

    /** Subdue when health falls to this fraction. */
    public static final float SUBDUE_AT = 0.25f;

    /** Subdued wyverns stay down this long before getting back up (~60 s). */
    public static final int SUBDUE_TICKS = 20 * 60;

    /** Chance (1-in-N) that raw cattledeer meat binds a subdued wyvern. */
    private static final int FEED_CHANCE = 3;

    // --- state ---

    /** Ticks left lying subdued; 0 = standing. */
    private int subduedLeft;

    /** The current blow comes from a player (gates the low-health grounding). */
    private boolean playerBlow;

    private static final WildDragon.Spec SPEC = new WildDragon.Spec(0.55, 1.25, 0.09, 26.0, 18.0, 7.0, 13.0, 1.6, 9.0F,
            70, 18, false, 900);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation REST = RawAnimation.begin().thenLoop("misc.rest");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("move.fly");
    private static final RawAnimation GLIDE = RawAnimation.begin().thenLoop("move.glide");
    private static final RawAnimation DIVE = RawAnimation.begin().thenLoop("move.dive");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    /** Blocks per second the walk animation is authored for. */
    private static final double WALK_BPS = 1.0080645161290323;

    public Wyvern(EntityType<? extends Wyvern> type, Level level) {
        super(type, level);
    }

    // --- footsteps ---

    /** Heavy walking gait; no footsteps while aloft. */
    private static final Footsteps.Gait STEPS = Footsteps.Gait
            .walk(Footsteps.Family.HEAVY, WALK_BPS, 1.4, 2)
            .plainSpeed();

    private static final float STEP_SIZE = 0.7f;

    /** The shared {@link Footsteps} meter. */
    @Override
    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        if (onTheWing()) return;
        Footsteps.play(this, STEPS, state, STEP_SIZE);
    }

    /**
     * With an unmodified 60 max health, subdual triggers at 15 health (60 × 0.25), and a wyvern
     * that gets back up has at least 24 health (60 × 0.4).
     */
    public static AttributeSupplier.Builder attributes() {
        return createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 60.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.MOVEMENT_SPEED, 0.22)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    @Override
    protected void registerGoals() {
        // Parent goals are registered first. Cattledeer targeting sits at priority 3, tries
        // roughly once per 200 ticks, needs line of sight and does not need a path.
        super.registerGoals();
        // Wyverns also hunt Cattledeer.
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(
                this, Cattledeer.class, 200, true, false, null));
    }

    // --- wild spec / looks / strikes ---

    @Override protected WildDragon.Spec spec() { return SPEC; }

    @Override protected String[] looks() { return LOOKS; }

    /** The wyvern's bite reach. */
    @Override protected double biteReach() { return 2.5; }

    /** Same timing for every attack. */
    @Override
    protected int[] attackTiming(String attack) {
        // The attack name is ignored, and every call returns a new array holding the same two
        // values.
        return new int[]{4, 10};
    }

    /** Wyverns strike at a steady clip. */
    @Override protected int attackCooldown(String attack) { return 20; }

    /** A bite lands if the target is still within reach. */
    @Override
    protected void landAttack(ServerLevel level, String attack, @Nullable LivingEntity target) {
        // Allows 0.8 blocks of slack past biteReach(), so a target up to 3.3 blocks away still
        // takes the hit. A null target makes the strike do nothing.
        if (target == null || gap(target) > biteReach() + 0.8) return;
        doHurtTarget(level, target);
        this.playSound(Dragons.WYVERN_BITE, 1.4f, 1.0f);
        // The swoop effect appears at 60% of the target's height.
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.6, 0);
        Vfx.at(level, Vfx.Kind.DRAGON_SWOOP, at)
                .dir(this.getLookAngle())
                .size(1.2f).param(2.0).life(10).send();
    }

    // --- wing kit ---

    /** Wyverns are strong leapers. */
    @Override protected double takeoffLift() { return 0.75; }

    /** The stoop plays the dive cry. */
    @Override
    protected void onStoop(ServerLevel level) {
        this.playSound(Dragons.WYVERN_DIVE, 4.0f, 1.0f);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SUBDUED, false);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Subdued", subduedLeft);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        subduedLeft = input.getIntOr("Subdued", 0);
        // Re-derives the synced flag from the loaded timer, so a wyvern saved while subdued is
        // still subdued after loading.
        this.entityData.set(SUBDUED, subduedLeft > 0);
    }

    public boolean subdued() { return this.entityData.get(SUBDUED); }

    // --- subdual + low-health grounding ---

    /**
     * Records whether the blow came from a player while the damage is
     * applied, and subdues the wyvern when a player's hit drops it to
     * {@link #SUBDUE_AT} of its health or below.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // canFly() reads this flag. It is true only while super.hurtServer runs for a
        // player-caused blow, and the finally block clears it even if that call throws.
        playerBlow = source.getEntity() instanceof Player;
        boolean hit;
        try {
            hit = super.hurtServer(level, source, amount);
        } finally {
            playerBlow = false;
        }
        // Requires a landed hit on a living wyvern that is not already subdued, so further hits
        // never restart the timer. Health must also be at or below a quarter of max, from a player
        // attacker.
        if (hit && this.isAlive() && !subdued()
                && this.getHealth() <= this.getMaxHealth() * SUBDUE_AT
                && source.getEntity() instanceof Player p) {
            subdue(level, p);
        }
        return hit;
    }

    /** Lie down for {@link #SUBDUE_TICKS} ticks and announce it. */
    public void subdue(ServerLevel level, @Nullable Player by) {
        // Every subdual starts a full SUBDUE_TICKS (1200 ticks).
        subduedLeft = SUBDUE_TICKS;
        this.entityData.set(SUBDUED, true);
        this.setTarget(null);
        this.getNavigation().stop();
        landBelow();
        this.playSound(WyvernMounts.SUBDUED, 2.5f, 1.0f);
        // With a null player the subdual still happens, but no message is sent.
        if (by != null) by.sendOverlayMessage(Component.translatable(
                "message.pelvanor_tempest.wyvern.subdued"));
    }

    /**
     * No flight while subdued, nor while a player's blow is landing on
     * a wyvern already at or below subdual health.
     */
    @Override
    protected boolean canFly() {
        // Outside a player's blow playerBlow is false, so low health alone never grounds the
        // wyvern.
        return !subdued() && (!playerBlow || !(this.getHealth()
                <= this.getMaxHealth() * SUBDUE_AT)) && super.canFly();
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        // A subdued wyvern drops its target and rests on the ground until
        // the timer runs out, then gets up with at least 40% health.
        if (!subdued()) {
            super.customServerAiStep(level);
            return;
        }
        // The target is cleared every tick, so targeting goals cannot re-engage while it is down.
        this.setTarget(null);
        // The timer does not count down while airborne, only once the wyvern is on the ground.
        if (flying()) { // still airborne: let the normal step bring it down
            super.customServerAiStep(level);
            return;
        }
        this.getNavigation().stop();
        setResting(true);
        // Pre-decrement: the tick that brings the counter to 0 ends the subdual.
        if (--subduedLeft <= 0) {
            this.entityData.set(SUBDUED, false);
            setResting(false);
            // Health is raised to 40% of max if it is lower; higher health is kept as it is.
            this.setHealth(Math.max(this.getHealth(), this.getMaxHealth() * 0.4f));
            // This also plays the screech animation on the server.
            this.playAmbientSound();
        }
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // A subdued wyvern doesn't fight, even if something wandered close.
        return !subdued() && super.doHurtTarget(level, target);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // A subdued wyvern is never despawned for distance, so it stays around to be tamed.
        return !subdued() && super.removeWhenFarAway(distance);
    }

    // --- taming ---

    /**
     * Saddle (binds to this player) or raw cattledeer meat (binds
     * 1-in-{@link #FEED_CHANCE}, else a bite). Both only work on a
     * subdued wyvern; either item is used up.
     */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        boolean saddle = held.is(WyvernMounts.SADDLE);
        boolean meat = held.is(Bestiary.RAW_CATTLEDEER);
        // Any other item falls through to the default interaction.
        if (!saddle && !meat) return super.mobInteract(player, hand);

        // The client reports success without acting; the server decides the outcome and consumes
        // the item.
        if (!(level() instanceof ServerLevel level)) return InteractionResult.SUCCESS;

        if (!subdued()) {
            player.sendOverlayMessage(Component.translatable(
                    "message.pelvanor_tempest.wyvern.too_wild"));
            // Nothing is consumed when the wyvern is not subdued.
            return InteractionResult.FAIL;
        }

        // One item is used before the outcome is known, so a failed feeding still costs the meat.
        held.consume(1, player);
        if (saddle) {
            bind(level, player, true);
        } else if (random.nextInt(FEED_CHANCE) == 0) {
            // nextInt(FEED_CHANCE) == 0 holds with probability 1 in 3.
            bind(level, player, false);
        } else {
            triggerAnim("action", "bite"); // it snaps at the offered meat
            playSound(Dragons.WYVERN_HURT, 1.5f, 0.8f);
            player.sendOverlayMessage(Component.translatable(
                    "message.pelvanor_tempest.wyvern.not_yet"));
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Bind this wyvern to {@code owner}: spawn a {@link TamedWyvern}
     * in its place carrying its look, health and name, remove this one,
     * and play the taming cues. Returns the new mount, or null if it
     * could not be created.
     */
    public @Nullable TamedWyvern bind(ServerLevel level, Player owner, boolean saddled) {
        // If creation fails this returns null, and the wild wyvern stays in the world.
        TamedWyvern t = WyvernMounts.TAMED_WYVERN.create(level, EntitySpawnReason.CONVERSION);
        if (t == null) return null;
        // The mount keeps this wyvern's position and yaw, with pitch reset to 0.
        t.snapTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), 0f);
        t.setLook(lookName());
        t.tame(owner);
        t.setSaddled(saddled);
        // Carried-over health is capped at the mount's own max health.
        t.setHealth(Math.min(t.getMaxHealth(), this.getHealth()));
        if (this.hasCustomName()) t.setCustomName(this.getCustomName());
        t.setPersistenceRequired();
        // The mount is added before this wyvern is discarded. The following cues are played on the
        // new entity.
        level.addFreshEntity(t);
        this.discard();

        t.playSound(saddled ? WyvernMounts.SADDLE_ON : WyvernMounts.TAMED, 1.5f, 1.0f);
        t.playSound(WyvernMounts.TAMED, 2.0f, 1.0f);
        Vfx.at(level, Vfx.Kind.BEAST_LOVE, t.position()).entity(t).size(2.0).life(50).send();
        owner.sendOverlayMessage(Component.translatable(saddled
                ? "message.pelvanor_tempest.wyvern.bound"
                : "message.pelvanor_tempest.wyvern.tamed"));
        return t;
    }

    @Override protected SoundEvent wingSound() { return Dragons.WYVERN_WINGS; }

    @Override protected SoundEvent landSound() { return Dragons.WYVERN_LAND; }

    @Override protected SoundEvent takeoffSound() { return Dragons.WYVERN_TAKEOFF; }

    @Override protected SoundEvent glideSound() { return Dragons.WYVERN_GLIDE; }

    /** Flight sounds carry far. */
    @Override protected float flightVolume() { return 4.0f; }

    @Override protected SoundEvent strikeSound() { return Dragons.WYVERN_STRIKE; }

    // --- sounds ---

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return Dragons.WYVERN_SCREECH;
    }

    @Override
    public void playAmbientSound() {
        super.playAmbientSound();
        // The screech is triggered only server-side, and never on a dying wyvern.
        if (!this.level().isClientSide() && !isDeadOrDying())
            triggerAnim("action", "screech");
    }

    @Override
    public int getAmbientSoundInterval() {
        return 320; // sparse screeches
    }

    @Override
    protected float getSoundVolume() {
        return 2.5f; // screeches carry far
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return Dragons.WYVERN_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return Dragons.WYVERN_DEATH;
    }

    // --- animation ---

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Base animations blend over 6 ticks. WALK_BPS is passed along with the clips.
        controllers.add(new AnimationController<>("base", 6, test -> test.setAndContinue(
                baseAnimation(DIE, REST, IDLE, WALK, FLY, GLIDE, DIVE, test,
                        WALK_BPS))));
        // This controller always returns STOP, so it plays only triggered clips. Its names must
        // match triggerAnim("action", ...) calls such as "bite" and "screech" here.
        controllers.add(new AnimationController<>("action", 2, test -> PlayState.STOP)
                .triggerableAnim("takeoff", RawAnimation.begin().thenPlay("misc.takeoff"))
                .triggerableAnim("land", RawAnimation.begin().thenPlay("misc.land"))
                .triggerableAnim("strike", RawAnimation.begin().thenPlay("attack.talons"))
                .triggerableAnim("bite", RawAnimation.begin().thenPlay("attack.bite"))
                .triggerableAnim("screech", RawAnimation.begin().thenPlay("misc.screech"))
                .triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt")));
    }
}
