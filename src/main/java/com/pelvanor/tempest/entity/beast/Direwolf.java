/*
 * Runs a tameable pack-hunting beast whose behaviour is driven by tick counters that the server
 * advances in tick and customServerAiStep and that the goal classes read. Spawning shares a coat
 * across a spawn group and gives the group at most one Alpha, which is larger and stronger; when
 * an untamed Alpha picks up a new quarry it howls and pushes that target to idle packmates. An
 * Alpha that sees its quarry alongside a packmate runs a mark, then hands feint and rear-bite
 * parts to itself or nearby packmates, while scent tracking follows a quarry that has left line of
 * sight. Killing an untamed Alpha as a player tames the rest of the pack, and naming a tame one
 * turns it into a TempestWolf. GeckoLib animations come from one base controller chosen by
 * movement speed and one action controller of triggered clips.
 */
package com.pelvanor.tempest.entity.beast;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.entity.Growth;
import com.pelvanor.tempest.entity.ModEntities;
import com.pelvanor.tempest.entity.TempestWolf;
import com.pelvanor.tempest.entity.turn.Turning;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.species.EpScale;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NonTameRandomTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Direwolf — a tameable pack beast; one wolf per pack spawns as the Alpha, whose howl
 * weakens weaker creatures nearby.
 */
public class Direwolf extends TamableAnimal implements GeoEntity, Growth.Grows {

    public static final int EP = 3500;

    // Coat variants: slate or ash.
    public static final int COATS = 2;
    /**
     * Indexed by coat(), so its length has to match COATS; look() builds the texture key from it.
     */
    private static final String[] COAT_NAMES = {"slate", "ash"};

    // scale attribute of an Alpha
    public static final double ALPHA_SCALE = 1.15;

    /**
     * Read back through coat(), which clamps, so a value outside 0..COATS-1 can never index past
     * COAT_NAMES.
     */
    private static final EntityDataAccessor<Integer> COAT =
            SynchedEntityData.defineId(Direwolf.class, EntityDataSerializers.INT);
    /**
     * Only the flag is synced; setAlpha also rewrites scale, health and attack on the server side.
     */
    private static final EntityDataAccessor<Boolean> ALPHA =
            SynchedEntityData.defineId(Direwolf.class, EntityDataSerializers.BOOLEAN);
    /** stalking / flanking stance, synced for the animation and the step sounds */
    private static final EntityDataAccessor<Boolean> STALKING =
            SynchedEntityData.defineId(Direwolf.class, EntityDataSerializers.BOOLEAN);

    /**
     * The thenLoop clips are chosen each frame by baseAnimation; the thenPlay clips below are
     * registered as triggerable on the action controller and started with triggerAnim.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation SIT = RawAnimation.begin().thenLoop("misc.sit");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation STALK = RawAnimation.begin().thenLoop("move.stalk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("attack.bite");
    private static final RawAnimation HOWL = RawAnimation.begin().thenPlay("misc.howl");
    private static final RawAnimation HURT = RawAnimation.begin().thenPlay("misc.hurt");
    /**
     * Held on its last frame so the body stays down until tickDeath removes it at deathTime 30.
     */
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");
    private static final RawAnimation MARK = RawAnimation.begin().thenPlay("misc.mark");
    private static final RawAnimation FEINT = RawAnimation.begin().thenPlay("attack.feint");
    private static final RawAnimation SNIFF = RawAnimation.begin().thenPlay("misc.sniff");

    /** Extra loot dropped by an Alpha. */
    static final ResourceKey<LootTable> ALPHA_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            PelvanorTempest.id("entities/direwolf_alpha"));

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // the strike lands mid-bite; the animation plays out over BITE_TICKS
    private static final int BITE_IMPACT = 5;
    /**
     * A bite runs from biteAge 0 to BITE_TICKS; damage is checked once at BITE_IMPACT, and until
     * biteAge resets doHurtTarget refuses to start another bite.
     */
    private static final int BITE_TICKS = 12;
    /** the entity the current bite is aimed at */
    private @Nullable Entity biting;
    /**
     * -1 means no bite in progress; otherwise tick raises it by one each server tick from 0.
     */
    private int biteAge = -1;
    /** circle-flank window (ticks); re-triggers on a new quarry */
    int flank;
    /** Coercion howl countdown: the animation starts at 30, the howl lands at 20 */
    int howling;
    /** last quarry this Direwolf roused for — reaggro is silent except on a NEW one */
    private @Nullable LivingEntity lastQuarry;

    /** Ticks until a named tame Direwolf evolves. -1 = none pending. */
    private int evolveIn = -1;

    // --- Pack Mind: the mark, then the feint and rear roles -----------------
    static final int MARK_CONTACT = 10;
    /**
     * The mark lasts 20 ticks of markAge; parts are handed out at MARK_CONTACT, halfway through.
     */
    static final int MARK_TICKS = 20;
    /**
     * FEINT_SNAP and FEINT_TICKS count feintAge; FEINT_MOVE caps roleAge for walking to the feint
     * spot, so the snap lands by roleAge 21 at the latest, before REAR_AT.
     */
    static final int FEINT_SNAP = 6;
    static final int FEINT_TICKS = 14;
    static final int FEINT_MOVE = 16;
    /**
     * The rear biter bites once it is in place and roleAge has reached 24, or at roleAge 40
     * wherever it stands.
     */
    static final int REAR_AT = 24;
    static final int REAR_LATEST = 40;
    static final int PACK_CONTACT = 39;
    /**
     * The sniff sends its trail cue at sniffAge 4 and ends at 24; ScentTrack also waits
     * SNIFF_TICKS before it starts pathing.
     */
    static final int SNIFF_AT = 4;
    static final int SNIFF_TICKS = 24;
    /**
     * Compared squared in scentValid, so a quarry counts within 32 blocks (1024 squared);
     * ScentTrack gives up after SCENT_MAX ticks.
     */
    static final int SCENT_RANGE = 32;
    static final int SCENT_MAX = 300;
    /**
     * Values for the role field; 0 means no part is held.
     */
    private static final int ROLE_FEINT = 1;
    private static final int ROLE_REAR = 2;
    /**
     * Played by takePart on every wolf that is given a part, for MARK_CONTACT ticks.
     */
    private static final Tells.Tell PACK_EYES =
            new Tells.Tell(3, 0xE8C040, new Tells.Spot(0.55, 0.85, 0.0), null, 0f, 1f);

    /** Unique moves for perform(String). */
    public static final List<JuraMoves.Move> MOVES = List.of(
            new JuraMoves.Move("bite", BITE_IMPACT, "M"),
            new JuraMoves.Move("leap", 8, "M"),
            new JuraMoves.Move("coercion_howl", 11, "R"),
            new JuraMoves.Move("flank", 0, "Mv"),
            new JuraMoves.Move("pack_mind", PACK_CONTACT, "S"),
            new JuraMoves.Move("scent_track", SNIFF_AT, "Mv"));

    /**
     * markAge is -1 outside a mark; packCooldown starts at 200 so a freshly created Alpha waits
     * 200 AI ticks before its first mark.
     */
    private int markAge = -1;
    private int packCooldown = 200;
    /**
     * roleAge counts ticks in the current part; tickRole drops the part once it passes 60.
     */
    private int role;
    private int roleAge;
    /**
     * -1 until the feinter reaches its spot or FEINT_MOVE runs out; then it counts the feint
     * itself.
     */
    private int feintAge = -1;
    /**
     * rearDone marks that the hamstring bite has been started; rearBite tags the current bite so
     * tick applies the shove and slow instead of a plain hit.
     */
    private boolean rearDone, rearBite;
    /**
     * The quarry fixed when the part was handed out, used by tickRole rather than the current
     * target.
     */
    private @Nullable LivingEntity roleQuarry;

    // --- Canine Scent: sniff → follow the quarry out of sight ----------------
    @Nullable LivingEntity scentQuarry;
    /**
     * Consecutive AI ticks the current target has been out of line of sight; ScentTrack needs 20
     * before it takes over a live target.
     */
    private int unseen;
    private int sniffAge = -1;
    /**
     * Set to 40 after ScentTrack finds the quarry again and to 100 after the trail goes cold;
     * counted down in customServerAiStep.
     */
    private int scentCooldown;
    /**
     * While true, setTarget records the new target as lastQuarry and skips the flank window and
     * the pack howl.
     */
    private boolean resumeQuiet; // set while re-targeting without rousing the pack
    /**
     * Tick budgets set by perform: trailShow trots toward the target after a sniff, flankShow
     * orbits it and forces the stalking flag.
     */
    private int trailShow, flankShow;

    // --- Jura leap→bite combo ------------------------------------------------
    private int leapBiteIn = -1;

    /**
     * Used only for a wolf without AI: launch stores the leap velocity here and tickHop flies it
     * for up to hopLeft ticks.
     */
    private int hopLeft;
    private @Nullable Vec3 hopVel;

    public Direwolf(EntityType<? extends Direwolf> type, Level level) {
        super(type, level);
    }

    /**
     * Base values for an ordinary wolf; setAlpha overwrites scale, max health and attack damage at
     * runtime for an Alpha.
     */
    public static AttributeSupplier.Builder attributes() {
        return TamableAnimal.createAnimalAttributes()
                .add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    /**
     * New wolves start as coat 0, not Alpha and not stalking until finalizeSpawn or saved data
     * change them.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(COAT, 0);
        builder.define(ALPHA, false);
        builder.define(STALKING, false);
    }

    /**
     * Only coat and Alpha status are written; howl, bite, mark, role and scent counters are plain
     * fields and start over after a reload.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Coat", coat());
        output.putBoolean("Alpha", isAlpha());
    }

    /**
     * Going through setAlpha re-applies the Alpha attribute values on the server, since those base
     * values are set by code rather than kept as data here.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setCoat(input.getIntOr("Coat", 0));
        setAlpha(input.getBooleanOr("Alpha", false));
    }

    public int coat() {
        return Mth.clamp(this.entityData.get(COAT), 0, COATS - 1);
    }

    public void setCoat(int coat) {
        this.entityData.set(COAT, Mth.clamp(coat, 0, COATS - 1));
    }

    public boolean isAlpha() {
        return this.entityData.get(ALPHA);
    }

    /**
     * The synced flag is set on both sides, while attributes are changed only on the server.
     */
    public void setAlpha(boolean alpha) {
        this.entityData.set(ALPHA, alpha);
        if (this.level().isClientSide()) {
            return;
        }
        // stats are set on the server
        var scale = getAttribute(Attributes.SCALE);
        if (scale != null) {
            // An Alpha gets scale 1.15, max health 34 and attack 6.5; anything else goes back to
            // 1.0, 24 and 5.
            scale.setBaseValue(alpha ? ALPHA_SCALE : 1.0);
        }
        var health = getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.setBaseValue(alpha ? 34.0 : 24.0);
        }
        var attack = getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            attack.setBaseValue(alpha ? 6.5 : 5.0);
        }
        // Keeps health within the new maximum when an Alpha is demoted, e.g. health 34 becomes 24
        // once max health drops to 24.
        if (this.getHealth() > this.getMaxHealth()) {
            setHealth(getMaxHealth());
        }
    }

    public boolean stalking() {
        return this.entityData.get(STALKING);
    }

    /** {@code <coat>} or {@code <coat>_alpha}. */
    public String look() {
        // For example coat 1 on an Alpha gives "ash_alpha", coat 0 on a packmate gives "slate".
        return COAT_NAMES[coat()] + (isAlpha() ? "_alpha" : "");
    }

    /** Carries the pack's coat and, once placed, whether an Alpha already leads. */
    private static final class Pack extends AgeableMob.AgeableMobGroupData {
        final int coat;

        /**
         * Set once a wolf of this group has been made Alpha, so no second one is chosen.
         */
        boolean led;

        Pack(int coat) {
            super(false);
            this.coat = coat;
        }
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // A wolf that receives no Pack is the first of its group (or spawned alone) and rolls the
        // group coat itself.
        boolean lone = !(data instanceof Pack);
        if (lone) {
            data = new Pack(this.random.nextInt(COATS));
        }
        Pack pack = (Pack) data;
        // One wolf in ten rolls its own coat, which can still land on the pack colour.
        setCoat(this.random.nextInt(10) == 0 ? this.random.nextInt(COATS) : pack.coat);
        // each pack gets at most one Alpha
        if (!pack.led && (!lone || this.random.nextInt(4) == 0
                || reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.CHUNK_GENERATION)) {
            pack.led = true;
            setAlpha(true);
            // Health is topped up after setAlpha raised the maximum, so a new Alpha starts at 34
            // rather than at the 24 it had.
            setHealth(getMaxHealth());
        }
        // The Pack is passed on to super as the group data and returned from it.
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    @Override
    protected void registerGoals() {
        // PackMind at 2 and Howl at 3 claim MOVE, LOOK and JUMP, so while they run the
        // lower-priority Flank, leap, melee, follow and stroll goals are held off.
        this.goalSelector.addGoal(1, new FloatGoal(this));
        this.goalSelector.addGoal(2, new SitWhenOrderedToGoal(this));
        this.goalSelector.addGoal(2, new PackMind(this));
        this.goalSelector.addGoal(3, new Howl(this));
        this.goalSelector.addGoal(3, new ScentTrack(this));
        this.goalSelector.addGoal(4, new Flank(this));
        // The melee goal calls doHurtTarget, which here only starts a delayed bite.
        this.goalSelector.addGoal(5, new LeapAtTargetGoal(this, 0.4F));
        this.goalSelector.addGoal(6, new MeleeAttackGoal(this, 1.35, true));
        this.goalSelector.addGoal(7, new FollowOwnerGoal(this, 1.2, 10.0F, 3.0F));
        this.goalSelector.addGoal(8, new FollowAlpha(this));
        this.goalSelector.addGoal(9, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(10, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(10, new RandomLookAroundGoal(this));

        this.targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this));
        // setAlertOthers lets packmates join when this wolf is hurt, besides the Alpha's own
        // rousing in setTarget.
        this.targetSelector.addGoal(3, new HurtByTargetGoal(this).setAlertOthers());
        this.targetSelector.addGoal(4, new NonTameRandomTargetGoal<>(this, HornRabbit.class, false, null));
        // Cattledeer calves are passed over half the time
        this.targetSelector.addGoal(5, new NonTameRandomTargetGoal<>(this, Cattledeer.class, false,
                (e, l) -> !e.isBaby() || this.random.nextBoolean()));
        // Players are hunted only by untamed wolves while it is dark outside, and never in
        // spectator or creative mode.
        this.targetSelector.addGoal(6, new NearestAttackableTargetGoal<>(
                this, Player.class, true,
                (e, l) -> !isTame() && l.isDarkOutside() && !e.isSpectator()
                        && !(e instanceof Player sp && sp.isCreative())));
    }

    /** The pack within 24 blocks (excluding self). */
    List<Direwolf> pack() {
        // Searches 24 blocks sideways and 8 up or down; untamed wolves group with any untamed
        // wolf, tame ones only with wolves of the same owner.
        return level().getEntitiesOfClass(Direwolf.class,
                getBoundingBox().inflate(24.0, 8.0, 24.0),
                o -> o != this && o.isAlive() && o.isTame() == isTame()
                        && (!isTame() || o.isOwnedBy(this.getOwner() instanceof LivingEntity le ? le : this)));
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // The old target is read before super so re-setting the same target returns early and
        // causes no howl or flank.
        var before = getTarget();
        super.setTarget(target);
        // Only a real change to a non-null target on the server goes further; clearing the target
        // is handled in customServerAiStep, which resets lastQuarry.
        if (this.level().isClientSide() || target == null || target == before) {
            return;
        }
        if (resumeQuiet) { // re-acquired quietly - not a new quarry
            lastQuarry = target;
            return;
        }
        if (target == lastQuarry) { // the same quarry - the pack is quiet
            return;
        }
        lastQuarry = target;
        // A new quarry opens a flank window of 30 to 69 ticks, counted down only outside howls.
        this.flank = 30 + this.random.nextInt(40);
        if (isAlpha() && !isTame()) { // the Alpha rouses the pack - once per NEW quarry
            // 40 gives the full howl: the animation cue at 30, coerce at 20, and the Howl goal
            // holds the wolf still until 0.
            this.howling = 40;
            for (Direwolf o : pack()) {
                // Only idle packmates are given the quarry; each then runs its own setTarget and
                // opens its own flank window.
                if (o.getTarget() == null) {
                    o.setTarget(target);
                }
            }
        }
    }

    // --- Growth.Grows ---------------------------------------------------------

    @Override
    public float babyScale() {
        // Passed to Growth.update on every age change to size a young wolf.
        return 0.45f;
    }

    @Override
    public void setAge(int age) {
        super.setAge(age);
        Growth.update(this, babyScale());
    }

    @Override
    public float getAgeScale() {
        // Returning 1 keeps the vanilla baby scale from being applied on top of the Growth
        // scaling.
        return 1f;
    }

    // --- Taming & breeding ------------------------------------------------------

    @Override
    public boolean isFood(ItemStack stack) {
        return false; // fed with the DIREWOLF_FOOD tag in mobInteract, not breeding
    }

    @Override
    public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // No offspring are produced, and isFood is false, so the vanilla feeding and breeding
        // paths do not start here.
        return null;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Only the owner of a tame wolf gets any response; everyone else, and any other held item,
        // falls through to PASS.
        if (isTame() && isOwnedBy(player)) {
            // the owner heals it with Direwolf food
            if (held.is(BeastsA.DIREWOLF_FOOD) && this.getHealth() < this.getMaxHealth()) {
                if (this.level() instanceof ServerLevel server) {
                    this.heal(6f);
                    held.consume(1, player);
                    this.playSound(BeastsA.DIREWOLF_BITE, 0.6f, 1.2f);
                    Vfx.at(server, Vfx.Kind.BEAST_FEED, position()).entity(this).size(0.9).life(24).send();
                }
                return InteractionResult.SUCCESS;
            }
            // An empty hand toggles sitting and clears target, scent quarry and part, so
            // ScentTrack and PackMind cannot pull a seated wolf back up.
            if (held.isEmpty()) {
                if (!this.level().isClientSide()) {
                    setOrderedToSit(!isOrderedToSit());
                    setInSittingPose(isOrderedToSit());
                    getNavigation().stop();
                    setTarget(null);
                    scentQuarry = null;
                    endRole();
                }
                return InteractionResult.SUCCESS;
            }
        }
        return InteractionResult.PASS;
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // naming a tamed Direwolf starts its evolution
        if (name != null && !this.level().isClientSide() && isTame() && this.tickCount > 5) {
            this.evolveIn = 10;
        }
    }

    /** This Direwolf becomes a Tempest Wolf with the same owner and name. */
    public @Nullable TempestWolf evolve() {
        if (!(this.level() instanceof ServerLevel server)) {
            return null;
        }
        // Created with the CONVERSION reason; if creation fails the wolf stays as it is.
        var wolf = (TempestWolf) ModEntities.TEMPEST_WOLF.create(server, EntitySpawnReason.CONVERSION);
        if (wolf == null) {
            return null;
        }
        wolf.snapTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), 0f);
        wolf.setYHeadRot(this.getYHeadRot());
        // A loaded player owner tames the new wolf outright; otherwise the stored owner reference
        // is copied so ownership survives an owner who is not present.
        if (this.getOwner() instanceof Player owner) {
            wolf.tame(owner);
        } else {
            wolf.setOwnerReference(this.getOwnerReference());
        }
        wolf.setCustomName(this.getCustomName());
        wolf.setHealth(wolf.getMaxHealth());
        wolf.setPersistenceRequired();
        Vfx.at(server, Vfx.Kind.HOWL, position()).entity(wolf).size(8.0).life(18).send();
        Vfx.at(server, Vfx.Kind.SHADOW_SUMMON, position()).entity(wolf).life(30).send();
        this.playSound(BeastsA.DIREWOLF_HOWL, 2.0f, 0.8f);
        // The new wolf is added before this one is discarded; discard removes it without calling
        // die, so no death loot or pack submission happens.
        server.addFreshEntity(wolf);
        wolf.replayEntrance();
        this.discard();
        return wolf;
    }

    /**
     * Every untamed Direwolf within 24 blocks submits to the player: it is tamed, drops its
     * target and sits.
     */
    public void packSubmits(Player player) {
        // Runs only on the server; packmates are found in the same 24 by 8 box that pack() uses,
        // but tamed or owned wolves are left out.
        if (!(this.level() instanceof ServerLevel server)) {
            return;
        }
        int n = 0;
        for (Direwolf o : server.getEntitiesOfClass(Direwolf.class,
                getBoundingBox().inflate(24.0, 8.0, 24.0), o -> o != this && o.isAlive() && !o.isTame())) {
            // Each untamed wolf is tamed, cleared of target, scent, part, attacker memory, path
            // and flank window, then seated.
            o.tame(player);
            o.setTarget(null);
            o.scentQuarry = null;
            o.endRole();
            o.setLastHurtByMob(null);
            o.getNavigation().stop();
            o.setOrderedToSit(true);
            o.setInSittingPose(true);
            o.flank = 0;
            Vfx.at(server, Vfx.Kind.BEAST_LOVE, o.position()).entity(o).size(1.0).life(40).send();
            n++;
        }
        // The message carries the count, e.g. three wolves tamed gives n = 3; nothing is sent when
        // none were nearby.
        if (n > 0) {
            player.sendSystemMessage(Component.translatable(
                    "entity.pelvanor_tempest.direwolf.submits", n));
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Only an untamed Alpha killed by a player who is not spectating passes the pack on;
        // getEntity is the entity credited with the damage, such as an arrow's shooter.
        if (isAlpha() && !isTame() && source.getEntity() instanceof Player player && !player.isSpectator()) {
            packSubmits(player);
        }
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // An Alpha drops its normal loot plus the extra table.
        if (isAlpha()) {
            this.dropFromLootTable(level, source, recentlyHit, ALPHA_LOOT);
        }
    }

    // --- Coercion ---------------------------------------------------------------

    /** The howl lands: every creature within 10 blocks with less EP is slowed and weakened. */
    void coerce(ServerLevel level) {
        // An Alpha's howl is pitched lower, 0.85 instead of 1.0.
        Vec3 c = position();
        this.playSound(BeastsA.DIREWOLF_HOWL, 2.5f, isAlpha() ? 0.85f : 1.0f);
        Vfx.at(level, Vfx.Kind.HOWL, c).entity(this).size(10.0).life(18).send();
        long mine = EpScale.epOf(this);
        // Searches 10 blocks around the hitbox; other Direwolves and the owner of a tame wolf are
        // never affected.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(10.0), e -> e != this && e.isAlive()
                        && !(e instanceof Direwolf) && !(isTame() && isOwnedBy(e)))) {
            // Only creatures with strictly less EP than this wolf are hit; equal EP is spared.
            if (EpScale.epOf(e) >= mine) {
                continue;
            }
            // Slowness and Weakness at amplifier 0 for 60 ticks, credited to this wolf.
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0), this);
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0), this);
            if (e instanceof HornRabbit r) {
                r.scare(this);
            }
        }
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        if (biteAge >= 0) {
            return false; // fangs already committed
        }
        startBite(target, false);
        return true;
    }

    /** Starts a bite at {@code target}; it lands BITE_IMPACT ticks later. {@code rear} marks
     * the rear-role hamstring bite. */
    void startBite(@Nullable Entity target, boolean rear) {
        // The target is stored and biteAge set to 0 here; whether the bite connects is decided at
        // impact by the range check in tick.
        triggerAnim("action", "bite");
        this.playSound(BeastsA.DIREWOLF_BITE, 1.0f, this.getVoicePitch());
        this.biting = target;
        this.biteAge = 0;
        this.rearBite = rear;
    }

    @Override
    public void tick() {
        // All timers below run only on the server; the client gets the results through synced
        // data, triggered animations and effects.
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        tickHop();
        if (howling > 0) {
            // From howlNow's 31 the animation starts on the next tick and coerce lands ten ticks
            // after that; from setTarget's 40 there are ten idle ticks first.
            if (howling == 30) {
                triggerAnim("action", "howl");
            }
            if (howling == 20) {
                coerce(level);
            }
            howling--;
        }
        tickPackMind(level);
        tickScent(level);

        // the leap lands and the combo's bite bites
        if (leapBiteIn > 0 && --leapBiteIn == 0) {
            startBite(this.getTarget(), false);
        }

        // biteAge is raised before the checks, so a bite started at 0 reaches impact on its fifth
        // following tick.
        if (biteAge >= 0) {
            biteAge++;
            // rear role: the hamstring bite shoves and slows the quarry
            if (biteAge == BITE_IMPACT && rearBite && biting instanceof LivingEntity q
                    && q.isAlive() && distanceToSqr(q) < 9.0f + getBbWidth() * getBbWidth()) {
                // The callback shoves the quarry 0.35 of the direction away from the wolf, lifts
                // it 0.1, marks velocity for syncing so clients see the push, and slows it for 40
                // ticks.
                Guard.hit(this, q, 1.3f, e -> {
                    Vec3 d = JuraMoves.toward(this, e);
                    e.push(d.x * 0.35, 0.1, d.z * 0.35);
                    e.syncVelocity = true;
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0), this);
                    Vfx.at(level, Vfx.Kind.WILD_STRIKE,
                                    e.position().add(0, e.getBbHeight() * 0.4, 0)).dir(d).param(0)
                            .size(isAlpha() ? 1.2 : 1.0).life(10).send();
                });
            } else if (biteAge == BITE_IMPACT && !rearBite && biting != null && biting.isAlive()
                    && distanceToSqr(this.biting) < 9.0f + getBbWidth() * getBbWidth()) {
                // A plain bite uses the vanilla attack for damage, and the strike effect is sent
                // only when that attack lands.
                if (super.doHurtTarget(level, this.biting)) {
                    Vec3 at = biting.position().add(0, biting.getBbHeight() * 0.6, 0);
                    Vfx.at(level, Vfx.Kind.WILD_STRIKE, at).dir(this.biting.position().subtract(position())).param(0)
                            .size(isAlpha() ? 1.2 : 1.0).life(10).send();
                }
            }
            // At 12 the bite is over; until then doHurtTarget refuses new bites and the rear role
            // waits.
            if (biteAge >= BITE_TICKS) {
                biteAge = -1;
                biting = null;
            }
        }

        // Evolution runs on the tick the count reaches 0 after a naming.
        if (evolveIn > 0 && --evolveIn == 0) {
            evolve();
        }

        // stalking while flanking (outside howl and roles) or during a shown flank
        this.entityData.set(STALKING, flankShow > 0 || (flank > 0 && getTarget() != null
                && howling <= 0 && role == 0));
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // The flank window freezes during a howl, so stalking resumes after the howl ends.
        if (flank > 0 && howling <= 0) {
            flank--;
        }
        if (packCooldown > 0) {
            packCooldown--;
        }
        if (scentCooldown > 0) {
            scentCooldown--;
        }
        // remember the quarry for scent tracking and count the ticks it is out of sight
        var quarry = this.getTarget();
        // scentQuarry follows the current target, and keeps the last one after the target is lost
        // so ScentTrack can go after it.
        if (quarry != null) {
            scentQuarry = quarry;
            unseen = getSensing().hasLineOfSight(quarry) ? 0 : unseen + 1;
        }
        // an Alpha that sees its quarry, with a packmate on it, rings the mark
        if (isAlpha() && markAge < 0 && role == 0 && packCooldown <= 0 && howling <= 0
                && flank <= 0 && biteAge < 0 && !isOrderedToSit() && quarry != null && quarry.isAlive()
                && distanceToSqr(quarry) < 144.0 && getSensing().hasLineOfSight(quarry)) {
            boolean sighted = false;
            // At least one packmate must already target the same quarry, so a lone Alpha never
            // starts a mark.
            for (Direwolf o : pack()) {
                if (o.getTarget() == quarry) {
                    sighted = true;
                    break;
                }
            }
            if (sighted) {
                startMark();
            }
        }
        // Clearing lastQuarry makes the next target count as new, even the same creature, so it
        // opens a flank and howl again.
        if (this.getTarget() == null) {
            this.lastQuarry = null; // the fight is over - reset for the next one
        }
        // prey sprint: chasing a Horn Rabbit outside flank and howl
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // The sprint applies only against a Horn Rabbit with no flank window, no howl and no
            // sit order.
            boolean sprint = this.getTarget() instanceof HornRabbit && flank <= 0
                    && howling <= 0 && !isOrderedToSit();
            // hasModifier guards both ways so the modifier is added once and removed once as the
            // condition flips.
            if (sprint && !speed.hasModifier(PREY_SPRINT.id())) {
                speed.addTransientModifier(PREY_SPRINT);
            } else if (!sprint && speed.hasModifier(PREY_SPRINT.id())) {
                speed.removeModifier(PREY_SPRINT.id());
            }
        }
    }

    /**
     * ADD_MULTIPLIED_BASE adds 45% of base speed: 0.32 becomes 0.32 + 0.144 = 0.464 while
     * sprinting; transient, so it is not saved.
     */
    private static final AttributeModifier PREY_SPRINT =
            new AttributeModifier(
                    PelvanorTempest.id("direwolf_prey_sprint"), 0.45,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        // The hurt clip plays only when the wolf survives; a killing blow leaves the base DIE clip
        // alone.
        if (isAlive()) {
            triggerAnim("action", "hurt");
        }
    }

    // --- Movement cadence -----------------------------------------------------
    //
    // Gait speeds in blocks per second; above RUN_ABOVE the wolf runs.

    private static final double WALK_BPS = 1.21, STALK_BPS = 0.45, RUN_BPS = 8.59;
    /**
     * Above 3 blocks per second both the step sounds and baseAnimation switch to the run gait.
     */
    private static final double RUN_ABOVE = 3.0;

    public static final Footsteps.Gait STEPS =
            Footsteps.Gait.walk(Footsteps.Family.LIGHT_PAW, WALK_BPS, 1.0, 4)
                    .run(RUN_BPS, 0.5, 4, RUN_ABOVE);

    public static final Footsteps.Gait STALK_STEPS =
            Footsteps.Gait.walk(Footsteps.Family.LIGHT_PAW, STALK_BPS, 1.6, 4);

    @Override
    protected float nextStep() {
        // The step gait follows the synced stalking flag, so creeping wolves step at the slower
        // stalk rate.
        return Footsteps.nextStep(this, stalking() ? STALK_STEPS : STEPS);
    }

    // --- Pack mind: mark → roles -----------------------------------------------

    /** the Alpha marks the quarry silently; parts are handed out at MARK_CONTACT */
    void startMark() {
        // Sets a cooldown of 400 to 499 AI ticks before the next mark and stops the path; PackMind
        // then keeps other movement goals away.
        this.markAge = 0;
        this.packCooldown = 400 + this.random.nextInt(100);
        getNavigation().stop();
        triggerAnim("action", "mark");
        Tells.begin(this, "misc.mark", MARK_CONTACT);
    }

    /** Rides every Direwolf's tick: the mark on the Alpha, then any role. */
    private void tickPackMind(ServerLevel level) {
        if (markAge >= 0) {
            markAge++;
            // The marker turns to face its current target each mark tick.
            LivingEntity q = this.getTarget();
            if (q != null) {
                face(JuraMoves.toward(this, q));
            }
            // The target at MARK_CONTACT is used for the parts; if there is none, the mark just
            // runs out without parts.
            if (markAge == MARK_CONTACT) {
                assignParts(level, q);
            }
            if (markAge >= MARK_TICKS) {
                markAge = -1;
            }
        }
        // Any wolf with a part runs tickRole here, whether or not it is the marker.
        if (role != 0) {
            tickRole();
        }
    }

    /** The free packmate nearest the quarry's front feints, the one nearest its back bites
     * the rear; without enough helpers the Alpha takes a part itself. */
    private void assignParts(ServerLevel level, @Nullable LivingEntity q) {
        if (q == null || !q.isAlive()) {
            return;
        }
        // Spots are taken from the quarry's yaw: 2.2 blocks ahead and 1.6 blocks behind.
        Vec3 f = Vec3.directionFromRotation(0, q.getYRot());
        Vec3 front = q.position().add(f.scale(2.2));
        Vec3 back = q.position().subtract(f.scale(1.6));
        // A free helper is an unseated packmate with no part, mark or bite running and within 20
        // blocks (400 squared); pack() excludes the Alpha itself.
        List<Direwolf> free = new ArrayList<>(pack().stream()
                .filter(o -> !o.isOrderedToSit() && o.role == 0 && o.markAge < 0
                        && o.biteAge < 0 && o.distanceToSqr(q) < 400.0).toList());
        // The helper nearest the front spot is picked first, and the rear biter comes from those
        // left.
        Direwolf feinter = nearest(free, front);
        free.remove(feinter);
        Direwolf biter = nearest(free, back);
        // With no free helper the Alpha takes the rear; with one helper that helper bites the rear
        // and the Alpha feints; with two or more the Alpha takes no part.
        if (feinter == null) { // a lone wolf takes the rear itself
            takePart(level, this, ROLE_REAR, q);
            return;
        }
        if (biter == null) {
            biter = feinter;
            feinter = this;
        }
        takePart(level, feinter, ROLE_FEINT, q);
        takePart(level, biter, ROLE_REAR, q);
    }

    private static @Nullable Direwolf nearest(List<Direwolf> wolves, Vec3 at) {
        // Returns null for an empty list; on equal distances the first wolf in list order wins.
        Direwolf best = null;
        double d = Double.MAX_VALUE;
        for (Direwolf o : wolves) {
            double e = o.position().distanceToSqr(at);
            if (e < d) {
                d = e;
                best = o;
            }
        }
        return best;
    }

    private static void takePart(ServerLevel level, Direwolf o, int role, LivingEntity q) {
        // Every field of the part is reset together, so an old feint or rear state cannot carry
        // over into the new part.
        o.role = role;
        o.roleAge = 0;
        o.feintAge = -1;
        o.rearDone = false;
        o.roleQuarry = q;
        // Clearing the flank window drops the Flank goal and the stalking flag while the part
        // runs.
        o.flank = 0;
        o.getNavigation().stop();
        // target the quarry without rousing the pack again
        if (o.getTarget() != q) {
            // resumeQuiet is on only around this call, so the helper takes the quarry as
            // lastQuarry without opening a flank window or howling.
            o.resumeQuiet = true;
            o.setTarget(q);
            o.resumeQuiet = false;
        }
        // the eyes glow as the part is taken
        Tells.play(level, o, PACK_EYES, MARK_CONTACT);
    }

    /** Drops the current role. */
    void endRole() {
        // Called when a part finishes or is interrupted, and from sitting and pack submission;
        // roleAge is reset by the next takePart.
        this.role = 0;
        this.roleQuarry = null;
        this.feintAge = -1;
        this.rearDone = false;
    }

    private void tickRole() {
        roleAge++;
        LivingEntity q = roleQuarry;
        // The part ends if the quarry dies, is removed, the wolf is told to sit, or more than 60
        // ticks pass.
        if (q == null || !q.isAlive() || q.isRemoved() || roleAge > 60 || isOrderedToSit()) {
            endRole();
            return;
        }
        Vec3 f = Vec3.directionFromRotation(0, q.getYRot());
        // r is the touching distance between centres: half of each body's width added together.
        double r = q.getBbWidth() * 0.5 + getBbWidth() * 0.5;
        if (role == ROLE_FEINT) {
            // The feint spot sits 1.3 blocks beyond touching distance in front of the quarry.
            Vec3 spot = q.position().add(f.scale(r + 1.3));
            if (feintAge < 0) {
                // The feinter circles toward the spot until within 0.5 blocks, or until roleAge
                // reaches 16, then starts the feint from wherever it is.
                if (flatDist(spot) > 0.5 && roleAge < FEINT_MOVE) {
                    round(q, spot, 0.42, r);
                    return;
                }
                feintAge = 0;
                face(JuraMoves.toward(this, q));
                triggerAnim("action", "feint");
            }
            // Counted in the same tick the feint starts, so the first feint tick is 1.
            feintAge++;
            Vec3 to = JuraMoves.toward(this, q);
            // On feint ticks 2 to 4 it lunges in only while still more than half a block beyond
            // touching distance.
            if (feintAge >= 2 && feintAge <= 4 && distanceTo(q) > r + 0.5) {
                JuraMoves.dashStep(this, to, 0.28);
            }
            if (feintAge == FEINT_SNAP) {
                this.playSound(BeastsA.DIREWOLF_BITE, 0.9f, getVoicePitch() * 1.15f);
                if (q instanceof Mob m && !(q instanceof Direwolf)) {
                    m.setTarget(this); // the quarry turns on the feinter, away from the rear biter
                }
            }
            if (feintAge >= 7 && feintAge <= 10) { // the body slips away while jaws turn
                // On ticks 7 to 10 it backs off 0.22 per tick opposite the quarry, pressed down
                // harder when airborne, without turning away.
                move(MoverType.SELF, new Vec3(-to.x * 0.22, onGround() ? -0.08 : -0.3, -to.z * 0.22));
            } else {
                face(to);
            }
            // After 14 ticks the feinter drops its part.
            if (feintAge >= FEINT_TICKS) {
                endRole();
            }
        } else { // ROLE_REAR
            // The rear spot is 0.6 blocks beyond touching distance behind the quarry; within 0.6
            // blocks counts as there.
            Vec3 spot = q.position().subtract(f.scale(r + 0.6));
            boolean there = flatDist(spot) < 0.6;
            if (!rearDone) {
                // From roleAge 40 it stops circling and faces the quarry, even if not in place.
                if (there || roleAge >= REAR_LATEST) {
                    face(JuraMoves.toward(this, q));
                } else {
                    round(q, spot, 0.45, r);
                }
                // A bite already running holds the hamstring bite back; it starts once in place
                // from roleAge 24, or at 40 regardless.
                if (biteAge < 0 && ((there && roleAge >= REAR_AT) || roleAge >= REAR_LATEST)) {
                    startBite(q, true); // the hamstring bite
                    rearDone = true;
                }
            } else if (biteAge < 0) {
                endRole();
            }
        }
    }

    /** Steps toward a spot around the quarry; when the spot lies more than 40° around the
     * circle, the goal is bent onto the ring so the wolf doesn't cut through the quarry. */
    private void round(LivingEntity q, Vec3 spot, double speed, double r) {
        // Angles are measured around the quarry in the horizontal plane, from the quarry to the
        // wolf and from the quarry to the spot.
        Vec3 c = q.position();
        Vec3 vw = position().subtract(c).multiply(1, 0, 1);
        Vec3 vs = spot.subtract(c).multiply(1, 0, 1);
        double aw = Math.atan2(vw.z, vw.x);
        double diff = Mth.wrapDegrees(Math.toDegrees(Math.atan2(vs.z, vs.x) - aw));
        Vec3 goal = spot;
        // Example: wolf at 0° and spot at 90° gives diff 90, so the goal becomes the point at 40°
        // on a ring of at least r + 1.2 blocks, and the wolf keeps circling rather than crossing
        // the quarry.
        if (Math.abs(diff) > 40) {
            double a = aw + Math.toRadians(Math.signum(diff) * 40);
            double rad = Math.max(vw.length(), r + 1.2);
            goal = c.add(Math.cos(a) * rad, 0, Math.sin(a) * rad);
        }
        Vec3 d = goal.subtract(position()).multiply(1, 0, 1);
        // The step is at most speed and at least 0.05, and shortens to the remaining distance, so
        // the wolf slows into the goal.
        JuraMoves.dashStep(this, d, Math.min(speed, Math.max(0.05, d.length())));
    }

    private double flatDist(Vec3 p) {
        // Horizontal distance only, so height differences never hold a wolf short of its spot.
        double dx = p.x - getX(), dz = p.z - getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private void face(Vec3 d) {
        // Uses the game's yaw convention: a direction of +Z gives yaw 0 and +X gives -90; body and
        // head are set too so the turn shows at once.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    /** Holds other movement goals off during the mark and the role moves. */
    static final class PackMind extends Goal {
        private final Direwolf wolf;

        PackMind(Direwolf wolf) {
            this.wolf = wolf;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // The default canContinueToUse repeats this check, so the goal ends as soon as the
            // mark and the part are both over.
            return wolf.markAge >= 0 || wolf.role != 0;
        }

        @Override
        public void start() {
            wolf.getNavigation().stop();
        }
    }

    // --- Canine Scent: sniff → follow the quarry out of sight ----------------

    void sniff() {
        // The trail cue is sent later, at SNIFF_AT, by tickScent.
        sniffAge = 0;
        triggerAnim("action", "sniff");
        this.playSound(JuraMoves.SNIFF, 1.0f, isAlpha() ? 0.85f : 0.95f);
    }

    /** Server: the trail cue toward the quarry (or ahead when there is none). */
    void scentCue(ServerLevel level) {
        // Points the cue at the scent quarry, else the current target, else straight ahead along
        // the wolf's yaw.
        LivingEntity q = scentQuarry != null ? scentQuarry : getTarget();
        Vec3 d = q != null
                ? q.position().subtract(position())
                : Vec3.directionFromRotation(0, getYRot());
        JuraMoves.fx(level, 5, position()).entity(this).dir(d).life(30).send();
    }

    /** Sniff timing, plus the steps of a shown trail or flank. */
    private void tickScent(ServerLevel level) {
        // Counts the sniff, sends the cue at tick 4 and ends the sniff at 24.
        if (sniffAge >= 0) {
            sniffAge++;
            if (sniffAge == SNIFF_AT) {
                scentCue(level);
            }
            if (sniffAge >= SNIFF_TICKS) {
                sniffAge = -1;
            }
        }
        if (trailShow > 0) {
            trailShow--;
            LivingEntity q = getTarget();
            // The trot waits for the sniff to finish and stops within 3 blocks (9 squared);
            // perform's 44 ticks leave about 20 ticks of trotting.
            if (sniffAge < 0 && q != null && distanceToSqr(q) > 9.0) {
                JuraMoves.dashStep(this,
                        JuraMoves.toward(this, q), 0.20);
            }
        }
        if (flankShow > 0) {
            flankShow--;
            LivingEntity q = getTarget();
            if (q != null) {
                Vec3 out = position().subtract(q.position()).multiply(1, 0, 1);
                // Rotating the outward vector by 90° makes the step go around the target instead
                // of toward it; the length check skips the step when standing on the target.
                Vec3 side = new Vec3(-out.z, 0, out.x); // perpendicular = orbit, not charge
                if (side.lengthSqr() > 1.0E-4) {
                    JuraMoves.dashStep(this, side, 0.06);
                }
            }
        }
    }

    boolean scentValid(@Nullable LivingEntity q) {
        // A quarry is followable within 32 blocks in the same level, unless it is a creative or
        // spectator player or this tame wolf's owner.
        return q != null && q.isAlive() && !q.isRemoved() && q.level() == level()
                && distanceToSqr(q) < (double) (SCENT_RANGE * SCENT_RANGE)
                && !(q instanceof Player p && (p.isCreative() || p.isSpectator()))
                && !(isTame() && q == this.getOwner());
    }

    /**
     * When the quarry is out of sight the hunt turns to scent: sniff, then follow the
     * quarry and take it back as target once it is seen again.
     */
    static final class ScentTrack extends Goal {
        private final Direwolf wolf;

        private int ticks;

        ScentTrack(Direwolf wolf) {
            this.wolf = wolf;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Starts only when the wolf is idle of sit, cooldown, part and mark, and the quarry is
            // unseen: either there is no target or the target has been out of sight for 20 ticks.
            LivingEntity q = wolf.scentQuarry;
            return !this.wolf.isOrderedToSit() && wolf.scentCooldown <= 0
                    && wolf.role == 0 && wolf.markAge < 0 && wolf.scentValid(q)
                    && (wolf.getTarget() == null || (wolf.getTarget() == q && wolf.unseen >= 20))
                    && !wolf.hasLineOfSight(q);
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity q = wolf.scentQuarry;
            // During the sniff, sight of the quarry does not end the goal; after it, regaining
            // sight ends it so stop can hand the quarry back; 300 ticks is the hard limit.
            return ticks < SCENT_MAX && wolf.scentValid(q)
                    && (ticks <= SNIFF_TICKS || !wolf.hasLineOfSight(q)) && !wolf.isOrderedToSit();
        }

        @Override
        public void start() {
            ticks = 0;
            wolf.getNavigation().stop();
            wolf.sniff();
        }

        @Override
        public void tick() {
            ticks++;
            LivingEntity q = wolf.scentQuarry;
            if (q == null) {
                return;
            }
            // Looks at the quarry at the wolf's own height, so the head stays level.
            wolf.getLookControl().setLookAt(q.getX(), wolf.getY(), q.getZ(), 30f, 30f);
            // Paths again every 10 ticks once the sniff is done (ticks 30, 40, ...), at speed
            // 1.15.
            if (ticks < SNIFF_TICKS || ticks % 10 != 0) {
                return;
            }
            wolf.getNavigation().moveTo(q, 1.15);
            // Every 60 ticks the wolf sniffs aloud and sends another trail cue.
            if (ticks % 60 == 0 && wolf.level() instanceof ServerLevel level) { // trail pulses
                wolf.playSound(JuraMoves.SNIFF, 0.8f, wolf.isAlpha() ? 0.85f : 0.95f);
                wolf.scentCue(level);
            }
        }

        @Override
        public void stop() {
            LivingEntity q = wolf.scentQuarry;
            wolf.getNavigation().stop();
            // Ending leaves a 40-tick cooldown when found, 100 when the trail went cold.
            wolf.scentCooldown = 40;
            if (wolf.scentValid(q) && wolf.hasLineOfSight(q)) {
                // A found quarry becomes the target again only when there is none, and quietly, so
                // no howl or flank follows.
                if (wolf.getTarget() == null) { // quarry found again - aggro returns
                    wolf.resumeQuiet = true;
                    wolf.setTarget(q);
                    wolf.resumeQuiet = false;
                }
                wolf.unseen = 0;
            } else {
                wolf.scentQuarry = null; // trail went cold
                wolf.scentCooldown = 100;
            }
        }
    }

    // --- Jura: leap movement ------------------------------------------------------

    /** Sets the leap velocity (replaces, not adds, so it can't stack). */
    private void launch(Vec3 v) {
        // without AI the hop is flown by tickHop
        if (this.isNoAi()) {
            // A wolf with AI is given the velocity at once instead, and syncVelocity sends it to
            // clients.
            this.hopVel = v;
            this.hopLeft = 20;
        } else {
            this.setDeltaMovement(v);
            this.syncVelocity = true;
        }
    }

    /** Flies a hop for a Direwolf without AI, with drag and gravity, until it lands or
     * 20 ticks pass. */
    private void tickHop() {
        if (this.hopVel == null) {
            return;
        }
        // Moves by the stored velocity, then applies 0.91 drag sideways and 0.08 gravity; e.g. an
        // upward 0.40 is spent after 5 ticks and turns downward.
        move(MoverType.SELF, this.hopVel);
        this.hopVel = new Vec3(this.hopVel.x * 0.91, this.hopVel.y - 0.08, this.hopVel.z * 0.91);
        // Ends after 20 ticks, or on ground while moving down, so the take-off tick does not end
        // the hop.
        if (--this.hopLeft <= 0 || (onGround() && this.hopVel.y < 0)) {
            this.hopVel = null;
        }
    }

    // --- Jura Unique Moves --------------------------------------------------------

    public void perform(String name) {
        // The wolf first turns to its target, if any; unknown names do nothing after that.
        LivingEntity t = this.getTarget();
        if (t != null) {
            face(JuraMoves.toward(this, t));
        }
        switch (name) {
            case "bite" -> startBite(t, false);
            case "leap" -> {
                Vec3 d = t != null ? JuraMoves.toward(this, t)
                        : Vec3.directionFromRotation(0, getYRot());
                // Distance is capped at 5 and defaults to 3: 5 blocks gives a horizontal push of
                // 0.12 × 5 + 0.15 = 0.75, no target gives 0.51, each with 0.40 up.
                double dist = t != null ? Math.min(5, distanceTo(t)) : 3;
                launch(d.scale(0.12 * dist + 0.15).add(0, 0.40, 0)); // near landing → the bite follows
                leapBiteIn = 3;
            }
            case "coercion_howl" -> this.howlNow(); // short wind-up
            // For 40 ticks tickScent steps the wolf around its target and tick keeps the stalking
            // flag on.
            case "flank" -> flankShow = 40; // circle the target
            case "pack_mind" -> startMark();
            case "scent_track" -> {
                if (t != null) {
                    // Without a target the sniff still runs on any scent quarry already
                    // remembered.
                    scentQuarry = t;
                }
                sniff();
                trailShow = SNIFF_TICKS + 20; // the sniff, then ~1s trotting along the trail
            }
            default -> {}
        }
    }

    /** Starts the howl right away with a short wind-up. */
    public void howlNow() {
        // Unlike the howl from setTarget, this does not push the target to the pack.
        this.howling = 31; // just above the animation cue
    }

    /** Holds still while howling. */
    static final class Howl extends Goal {
        private final Direwolf wolf;

        Howl(Direwolf wolf) {
            this.wolf = wolf;
            // Claiming all three controls keeps the wolf in place for the whole countdown,
            // including after coerce.
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            return wolf.howling > 0;
        }

        @Override
        public void start() {
            this.wolf.getNavigation().stop();
        }

        @Override
        public boolean canContinueToUse() {
            return wolf.howling > 0;
        }
    }

    /** Circle the quarry at 5 blocks while the flank window lasts. */
    static final class Flank extends Goal {
        private final Direwolf wolf;
        private int repath;

        Flank(Direwolf wolf) {
            this.wolf = wolf;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = this.wolf.getTarget();
            // Runs only inside the flank window, outside a howl, with a living target within 20
            // blocks and no sit order.
            return this.wolf.flank > 0 && this.wolf.howling <= 0 && t != null && t.isAlive()
                    && this.wolf.distanceToSqr(t) < 400.0 && !this.wolf.isOrderedToSit();
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void tick() {
            LivingEntity t = this.wolf.getTarget();
            if (t == null) {
                return;
            }
            this.wolf.getLookControl().setLookAt(t, 30f, 30f);
            // A new spot is set every 8 ticks; in between the wolf only keeps looking at the
            // target.
            if (--this.repath > 0) {
                return;
            }
            this.repath = 8;
            // a rotating spot on the circle, offset per wolf - they close from different sides
            double ang = this.wolf.getId() * 2.399 + this.wolf.tickCount * 0.03;
            // The spot lies 5 blocks from the target at the target's height and is walked at speed
            // 0.75.
            Vec3 spot = t.position().add(Math.cos(ang) * 5, 0, Math.sin(ang) * 5);
            this.wolf.getNavigation().moveTo(spot.x, spot.y, spot.z, 0.75);
        }

        @Override
        public void stop() {
            this.wolf.getNavigation().stop();
        }
    }

    /** An untamed packmate that strays more than 12 blocks from its Alpha walks back to it. */
    static final class FollowAlpha extends Goal {
        private final Direwolf wolf;
        private @Nullable Direwolf alpha;
        private int repath;

        FollowAlpha(Direwolf wolf) {
            this.wolf = wolf;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Tame wolves, Alphas and wolves with a target never follow; the random roll makes the
            // check about once in 30 ticks.
            if (this.wolf.isTame() || this.wolf.isAlpha() || this.wolf.getTarget() != null
                    || this.wolf.random.nextInt(reducedTickDelay(30)) != 0) {
                return false;
            }
            this.alpha = null;
            double best = Double.MAX_VALUE;
            // Finds the nearest Alpha within pack() range, so an Alpha more than 24 blocks away is
            // not found.
            for (Direwolf o : this.wolf.pack()) {
                double d = o.distanceToSqr(this.wolf);
                if (o.isAlpha() && d < best) {
                    best = d;
                    this.alpha = o;
                }
            }
            // Starts only past 12 blocks (144 squared), and canContinueToUse keeps it going until
            // within 5 blocks (25 squared) or the path ends.
            return this.alpha != null && best > 144.0;
        }

        @Override
        public boolean canContinueToUse() {
            return this.alpha != null && this.alpha.isAlive() && this.wolf.distanceToSqr(this.alpha) > 25.0
                    && !this.wolf.getNavigation().isDone();
        }

        @Override
        public void start() {
            this.repath = 0;
        }

        @Override
        public void tick() {
            if (this.alpha != null && --this.repath <= 0) {
                // Repaths to the Alpha every 20 ticks, adjusted for the goal's tick rate.
                this.repath = adjustedTickDelay(20);
                this.wolf.getNavigation().moveTo(this.alpha, 1.0);
            }
        }

        @Override
        public void stop() {
            this.alpha = null;
        }
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        // quieter while sitting
        return isOrderedToSit() && this.random.nextInt(3) != 0 ? null : BeastsA.DIREWOLF_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return BeastsA.DIREWOLF_HURT;
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        return BeastsA.DIREWOLF_DEATH;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 240; // rare — a listening beast, not a barker
    }

    @Override
    public float getVoicePitch() {
        // an Alpha's voice runs deeper
        return isAlpha() ? 0.88f * super.getVoicePitch() : super.getVoicePitch();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        if (stalking()) { // quiet paws while creeping
            // A stalking wolf plays the block's own step sound at 0.03 volume instead of the paw
            // gait.
            playSound(state.getSoundType().getStepSound(), 0.03f, 0.8f);
        } else {
            Footsteps.play(this, STEPS, state);
        }
    }

    // --- Death: the body fades away after 30 ticks ---------------------------------

    @Override
    public void handleEntityEvent(byte id) {
        if (id != 6 && id != 7 && id != 18) { // skip the vanilla taming and love particles
            super.handleEntityEvent(id);
        }
    }

    @Override
    protected void tickDeath() {
        // deathTime counts on both sides, so the client keeps the death pose while the server
        // decides removal.
        this.deathTime++;
        if (!(this.level() instanceof ServerLevel level) || this.isRemoved()) {
            return;
        }
        // At 30 ticks the server sends a fade effect sized from the body height and removes the
        // entity.
        if (this.deathTime >= 30) {
            Vfx.at(level, Vfx.Kind.SOUL_FADE, position().add(0, 0.4, 0))
                    .size(getBbHeight() * 0.8f).color(0xB8BCD0).life(20).send();
            this.remove(Entity.RemovalReason.KILLED);
        }
    }

    // --- Animation ---------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The base controller blends over 4 ticks between loops chosen by baseAnimation.
        controllers.add(new AnimationController<>("base", 4, this::baseAnimation));
        // This controller's own state is STOP, so it plays nothing except the triggered clips
        // named here, which match the names passed to triggerAnim.
        controllers.add(new AnimationController<>("action", 0, test -> PlayState.STOP)
                .triggerableAnim("bite", BITE)
                .triggerableAnim("howl", HOWL)
                .triggerableAnim("mark", MARK)
                .triggerableAnim("feint", FEINT)
                .triggerableAnim("sniff", SNIFF)
                .triggerableAnim("hurt", HURT));
    }

    private PlayState baseAnimation(AnimationTest<Direwolf> test) {
        test.setControllerSpeed(1.0f);
        if (this.isDeadOrDying()) {
            return test.setAndContinue(DIE);
        }
        if (this.isInSittingPose()) {
            return test.setAndContinue(SIT);
        }
        double dx = this.getX() - this.xo;
        double dz = this.getZ() - this.zo;
        // Blocks per second from the last tick's horizontal movement, divided by scale so a larger
        // Alpha reads slower, e.g. 0.4 blocks a tick at scale 1 is 8 bps.
        double bps = Math.sqrt(dx * dx + dz * dz) * 20.0 / this.getScale();
        // turning in place counts as movement too
        bps = Math.max(bps, Turning.turnBps(this));
        // Below 0.25 bps the wolf idles.
        if (bps > 0.25) {
            if (stalking()) {
                // The stalk clip speed is bps over 0.45, clamped to 0.5..3.
                test.setControllerSpeed((float) Mth.clamp(bps / STALK_BPS, 0.5, 3.0));
                return test.setAndContinue(STALK);
            }
            boolean fast = bps > RUN_ABOVE;
            // 8 bps runs at 8 / 8.59 ≈ 0.93 speed; 1 bps walks at 1 / 1.21 ≈ 0.83, within the
            // clamps.
            test.setControllerSpeed(fast
                    ? (float) Mth.clamp(bps / RUN_BPS, 0.45, 2.0)
                    : (float) Mth.clamp(bps / WALK_BPS, 0.5, 2.4));
            return test.setAndContinue(fast ? RUN : WALK);
        }
        return test.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
