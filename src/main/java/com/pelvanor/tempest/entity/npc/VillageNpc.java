package com.pelvanor.tempest.entity.npc;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.story.Dialogue;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Base class of the village NPCs: persistent, GeckoLib-animated creatures that wander around a
 * home, chatter, greet nearby players and can be talked to.
 *
 * <p>Each species is described by a {@link NpcSpecs.Spec}. An instance spawns with a random look
 * out of the spec's looks, which is synced and saved.
 */
public abstract class VillageNpc extends PathfinderMob implements GeoEntity {

    /**
     * Synced so clients render the same look the server rolled.
     */
    private static final EntityDataAccessor<Integer> LOOK =
            SynchedEntityData.defineId(VillageNpc.class, EntityDataSerializers.INT);
    /**
     * Synced because the client's animation and push checks read talking().
     */
    private static final EntityDataAccessor<Boolean> TALKING =
            SynchedEntityData.defineId(VillageNpc.class, EntityDataSerializers.BOOLEAN);

    protected static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    protected static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    /** The talking pose. */
    protected static final RawAnimation TALK = RawAnimation.begin().thenLoop("misc.talk");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    protected VillageNpc(EntityType<? extends VillageNpc> type, Level level) {
        super(type, level);
        // Residents are never despawned.
        setPersistenceRequired();
    }

    /** The spec of this species: size, stride, looks, wander radius, stats and dialogue. */
    public abstract NpcSpecs.Spec spec();

    public static AttributeSupplier.Builder attributes(NpcSpecs.Spec spec) {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, spec.health())
                .add(Attributes.MOVEMENT_SPEED, spec.speed())
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    // === Model variation ===

    /** Which look this instance wears, clamped to the spec's number of looks. */
    public int look() {
        // Guards against saved or synced values beyond the spec's range; needs looks of at least
        // 1.
        return Mth.clamp(entityData.get(LOOK), 0, spec().looks() - 1);
    }

    /** Sets the look of this instance, clamped to the spec's number of looks. */
    public void setLook(int look) {
        entityData.set(LOOK, Mth.clamp(look, 0, spec().looks() - 1));
    }

    /** Sets the home position, with the spec's wander radius around it. */
    public void setHome(net.minecraft.core.BlockPos pos) {
        // The wander radius bounds the restriction that MoveTowardsRestrictionGoal pulls the NPC
        // back into.
        setHomeTo(pos, spec().wander());
    }

    @Override
    public net.minecraft.world.entity.SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level,
                                                                   net.minecraft.world.DifficultyInstance difficulty,
                                                                   net.minecraft.world.entity.EntitySpawnReason reason,
                                                                   net.minecraft.world.entity.@org.jspecify.annotations.Nullable SpawnGroupData data) {
        // A home set before finalizeSpawn is kept; only a homeless NPC is anchored where it
        // spawned.
        setLook(random.nextInt(spec().looks()));
        if (!hasHome()) {
            setHome(blockPosition());
        }
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LOOK, 0);
        builder.define(TALKING, false);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Look", look());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing tag reads as look 0.
        setLook(input.getIntOr("Look", 0));
    }

    // === Residency ===

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win: floating and panic come first, returning home outranks strolling, and
        // the two look goals run last.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new PanicGoal(this, panicSpeed()));
        goalSelector.addGoal(4, new MoveTowardsRestrictionGoal(this, 0.8));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.6, strollChance()));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 6.0f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    /** Speed modifier while panicking. */
    protected double panicSpeed() {
        return 1.4;
    }

    /** Chance per tick to start a random stroll. */
    protected float strollChance() {
        return 0.001f;
    }

    // === Dialogue ===

    /**
     * The dialogue id opened when this NPC is talked to, taken from the spec.
     * Null = no dialogue: only a greeting.
     */
    protected @org.jspecify.annotations.Nullable String dialogueId() {
        return spec().dialogue();
    }

    /** Whether this NPC is currently in a conversation with a player. */
    public boolean talking() {
        return entityData.get(TALKING);
    }

    // === Voices ===
    // Conversational sounds; subclasses supply their own sound events, or null for none.

    /** The line played on greeting; null = no greeting sound. */
    protected net.minecraft.sounds.@org.jspecify.annotations.Nullable SoundEvent greetSound() {
        return null;
    }

    /** The rare idle laugh that jitters out now and then; null = this NPC doesn't laugh. */
    protected net.minecraft.sounds.@org.jspecify.annotations.Nullable SoundEvent laughSound() {
        return null;
    }

    /** A breathy exertion grunt — jumping, a swinging blow; null = silent. */
    protected net.minecraft.sounds.@org.jspecify.annotations.Nullable SoundEvent effortSound() {
        return null;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 80;
    }

    // One in seven ambient sounds tries the laugh first.
    @Override
    public void playAmbientSound() {
        if (talking()) {
            return; // no ambient chatter during a conversation
        }
        // A null laugh falls through to the ordinary ambient line.
        net.minecraft.sounds.SoundEvent s = random.nextInt(7) == 0 ? laughSound() : null;
        if (s == null) {
            s = getAmbientSound();
        }
        if (s != null) {
            // Only ambient sounds are scaled by the crowd; greetings and efforts use the plain
            // volume.
            playSound(s, crowdVolume() * getSoundVolume(), getVoicePitch());
        }
    }

    /**
     * Ambient volume factor: the more village NPCs within 10 blocks, the quieter each one
     * talks, clamped to [0.45, 1.0].
     */
    protected float crowdVolume() {
        int others = level()
                .getEntitiesOfClass(VillageNpc.class, getBoundingBox().inflate(10.0), e -> e != this)
                .size();
        // The inflated bounding box is a cube, not a sphere. 0 others gives 1.3, clamped to 1.0; 1
        // gives 0.92; 3 gives 0.65; 8 or more hit the 0.45 floor.
        return Mth.clamp(1.3f / Mth.sqrt(others + 1), 0.45f, 1.0f);
    }

    /**
     * Plays the greeting sound, unless talking or greeted within the last 40 ticks.
     */
    public void greet() {
        net.minecraft.sounds.SoundEvent s = greetSound();
        // The 40-tick guard also applies to talkTo, so quick repeat clicks open the dialogue
        // without a second greeting.
        if (s == null || talking() || tickCount - lastGreet < 40) {
            return;
        }
        lastGreet = tickCount;
        // The base interval is 80 ticks and the elder's is 160, so that much silence follows a
        // greeting before ambient chatter can resume.
        ambientSoundTime = -getAmbientSoundInterval(); // delay the next ambient sound
        playSound(s, getSoundVolume(), getVoicePitch());
    }

    /**
     * Far in the past, so the very first greeting, even at tickCount 0, clears both the 40- and
     * the 200-tick cooldown.
     */
    private int lastGreet = -10_000;

    /** The player last seen nearby — a different one gets greeted. */
    private java.util.@org.jspecify.annotations.Nullable UUID near;

    /** Ticks left to stay facing a player who was only greeted. */
    private int greetTicks;

    /**
     * Every 10 ticks, greets the nearest visible player within 5 blocks if it is a different
     * player than before and no greeting happened in the last 200 ticks.
     */
    private void greetNearby(ServerLevel level) {
        if (tickCount % 10 != 0) {
            return;
        }
        net.minecraft.world.entity.player.Player p = level.getNearestPlayer(this, 5.0);
        if (p != null && !hasLineOfSight(p)) {
            p = null; // a wall between them is not a social occasion
        }
        java.util.UUID id = p == null ? null : p.getUUID();
        // near is updated even when no greeting plays, so a player who arrives during the cooldown
        // and stays is not greeted later. Leaving range or line of sight resets near to null, so
        // coming back counts as new.
        if (id != null && !id.equals(near) && tickCount - lastGreet > 200) {
            greet();
        }
        near = id;
    }

    /** Half of the server-side jumps make an effort sound. */
    @Override
    public void jumpFromGround() {
        super.jumpFromGround();
        // Client-side jumps are skipped, because a playSound on the server already reaches the
        // clients.
        if (!level().isClientSide() && random.nextBoolean()) {
            effort();
        }
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        boolean hit = super.doHurtTarget(level, target);
        // Only a landed hit grunts.
        if (hit) {
            effort();
        }
        return hit;
    }

    private void effort() {
        net.minecraft.sounds.SoundEvent s = effortSound();
        if (s != null) {
            playSound(s, 0.8f * getSoundVolume(), getVoicePitch());
        }
    }

    // === Interaction ===

    /**
     * Bare hand on a living NPC starts a conversation; clicks with an item in hand are handled
     * as usual.
     */
    @Override
    protected net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player,
                                                                InteractionHand hand) {
        // SUCCESS is returned on both sides so the client consumes the click too; only the server
        // starts the talk.
        if (player.getItemInHand(hand).isEmpty() && isAlive()) {
            if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                talkTo(sp);
            }
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    /**
     * Greets the player and opens this NPC's dialogue; if there is none or it doesn't open,
     * falls back to {@link #onGreet}.
     */
    public void talkTo(net.minecraft.server.level.ServerPlayer player) {
        greet();
        String id = dialogueId();
        // greetTicks 0 leaves the end of the conversation to Dialogue.isTalking instead of a
        // timer.
        if (id != null && com.pelvanor.tempest.story.Dialogue.open(player, id, this)) {
            talker = player.getUUID();
            greetTicks = 0;
            entityData.set(TALKING, true);
        } else {
            onGreet(player);
        }
    }

    private java.util.@org.jspecify.annotations.Nullable UUID talker;

    /**
     * Without a dialogue: stands still facing the player for 50 ticks.
     */
    protected void onGreet(net.minecraft.server.level.ServerPlayer player) {
        // With the pre-decrement check in customServerAiStep, 50 keeps the NPC facing the player
        // for 49 AI steps; the 50th ends it.
        greetTicks = 50;
        talker = player.getUUID();
        entityData.set(TALKING, true);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        greetNearby(level);
        if (talker == null) {
            return;
        }
        net.minecraft.server.level.ServerPlayer p = level.getServer().getPlayerList().getPlayer(talker);
        // The conversation lasts while the player is within 8 blocks and either the greeting
        // ticks run or the player's dialogue is still open.
        boolean on = p != null && p.level() == level && p.distanceToSqr(this) < 64.0
                && (greetTicks > 0 ? --greetTicks > 0 : Dialogue.isTalking(p));
        if (!on || hurtTime > 0) { // getting hurt also ends the conversation
            talker = null;
            greetTicks = 0;
            entityData.set(TALKING, false);
            return;
        }
        // Stopped on every step, since the stroll and home goals can still start paths while
        // talking.
        getNavigation().stop();
        getLookControl().setLookAt(p, 30.0f, 30.0f);
        // 57.29… converts radians to degrees. atan2 measures from +X while yaw 0 faces +Z, hence
        // the -90: a player due +Z gives 90 - 90 = 0.
        float yaw = (float) (Mth.atan2(p.getZ() - getZ(), p.getX() - getX()) * 57.2957763671875) - 90.0f;
        setYBodyRot(Mth.approachDegrees(yBodyRot, yaw, 12.0f)); // turn towards the player gradually
    }

    @Override
    public boolean isPushable() {
        // A talking NPC can't be pushed away.
        return !talking() && super.isPushable();
    }

    // === Animation ===

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // 5 ticks of blending when switching between idle, walk and talk.
        controllers.add(new AnimationController<>("base", 5, this::baseAnimation));
    }

    protected PlayState baseAnimation(AnimationTest<VillageNpc> test) {
        // Talking wins over walking, even if the NPC is still sliding.
        if (talking()) {
            test.setControllerSpeed(1.0f);
            return test.setAndContinue(TALK);
        }

        if (test.isMoving()) {
            double dx = getX() - xo;
            double dz = getZ() - zo;
            // xo/zo are last tick's position, and 20 ticks make a second. At 0.05 blocks per tick
            // (1.0 blocks/s) the elder's walk plays at 1 / 0.4649 ≈ 2.15x, the villager's at
            // 1.32x.
            double bps = Math.sqrt(dx * dx + dz * dz) * 20.0;
            test.setControllerSpeed((float) Mth.clamp(bps / spec().strideBlocksPerSecond(), 0.5, 2.5));
            return test.setAndContinue(WALK);
        }

        // Resets the speed the walk branch may have changed.
        test.setControllerSpeed(1.0f);
        return test.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
