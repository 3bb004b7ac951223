/*
 * Runs a herd animal that grazes, follows food and breeds as opposite-sex pairs, and lets grown
 * cows be milked with a bucket. Taking damage either turns a grown, unburnt bull into a defender
 * or starts a panic countdown, and the same hit spreads to nearby Cattledeer. While a bull is
 * defending, the strike goal chooses a hind kick or an antler butt, and tick() may open a
 * mid-range stamp-and-dash warning charge. The fight state (foe, fightLeft), the panic counter
 * (alarm) and the warning counters are changed only on the server. Synced flags carry coat, sex,
 * ring and grazing to the client, where they pick the model look and the base animation.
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
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.entity.Growth;
import com.pelvanor.tempest.entity.turn.Turning;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Wild Cattledeer — a grazing herd animal. Grown bulls defend when hurt;
 * cows and calves panic, and the alarm spreads to nearby Cattledeer.
 * Cows can be milked with a bucket.
 */
public class Cattledeer extends Animal implements GeoEntity, Growth.Grows {

    public static final int EP = 300;

    /**
     * Number of coat variants; coat() and setCoat() clamp to 0..COATS-1, so the value always
     * indexes COAT_NAMES safely.
     */
    public static final int COATS = 2;
    private static final String[] COAT_NAMES = {"fawn", "dun"};

    /**
     * Synced coat index, saved as "Coat" and read back through setCoat's clamp.
     */
    private static final EntityDataAccessor<Integer> COAT = SynchedEntityData.defineId(Cattledeer.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> BULL = SynchedEntityData.defineId(Cattledeer.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Set only while the Graze goal runs or a bull starts defending, and never saved; the base
     * animation shows the graze loop while this is set.
     */
    private static final EntityDataAccessor<Boolean> GRAZING = SynchedEntityData.defineId(Cattledeer.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Set on bred calves and persisted; look() adds the ring suffix only to grown deer.
     */
    private static final EntityDataAccessor<Boolean> RINGED = SynchedEntityData.defineId(Cattledeer.class,
            EntityDataSerializers.BOOLEAN);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation GRAZE = RawAnimation.begin().thenLoop("misc.graze");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
    private static final RawAnimation EAT = RawAnimation.begin().thenPlay("misc.eat");
    private static final RawAnimation HURT = RawAnimation.begin().thenPlay("misc.hurt");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    /**
     * Animation state cache that getAnimatableInstanceCache() hands back.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Ticks left panicking. */
    private int alarm;
    /** Who a bull is currently defending against (null = peaceful). */
    private @Nullable LivingEntity foe;
    /**
     * Ticks left before a defending bull gives up; it only counts down while foe is non-null.
     */
    private int fightLeft;
    /**
     * Cooldown before another hind kick can be picked, set to 40..69 ticks when a kick begins.
     */
    private int kickCd;
    /** Ticks the hind-kick facing stays locked. */
    private int kickLock;
    /** Warning-charge tick counter (0 = idle). */
    private int warn;
    /**
     * Ticks before tick() may start another warning charge, set to 140..199 by startWarning.
     */
    private int warnCd;
    /**
     * Horizontal direction of the warning dash, re-aimed at the target each dash tick.
     */
    private Vec3 warnWay = Vec3.ZERO;
    /**
     * Body yaw captured by lockFacing; kick() and tick() use it while kickLock is positive.
     */
    private float kickYaw;
    /**
     * Delayed-action scheduler that perform() uses to land a strike at its contact tick; tick()
     * advances it on the server.
     */
    private final BeastKit.Show show = new BeastKit.Show();

    public Cattledeer(EntityType<? extends Cattledeer> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        // Eleven health, three attack damage, 0.2 movement speed, and a full-block step height so
        // the deer walks up one-block rises.
        return Animal.createAnimalAttributes().add(Attributes.MAX_HEALTH, 11.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The four defaults here give a calf-neutral cow: coat 0, not a bull, not grazing, not
        // ringed.
        builder.define(COAT, 0);
        builder.define(BULL, false);
        builder.define(GRAZING, false);
        builder.define(RINGED, false);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Coat", coat());
        output.putBoolean("Bull", isBull());
        output.putBoolean("Ringed", ringed());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Missing keys fall back to coat 0, cow, unringed, so older saves without these tags still
        // load.
        setCoat(input.getIntOr("Coat", 0));
        setBull(input.getBooleanOr("Bull", false));
        setRinged(input.getBooleanOr("Ringed", false));
    }

    public int coat() {
        // Clamps on read as well, so a bad value that reaches the synced data still maps into
        // COAT_NAMES.
        return Mth.clamp(entityData.get(COAT), 0, COATS - 1);
    }

    public void setCoat(int coat) {
        entityData.set(COAT, Mth.clamp(coat, 0, COATS - 1));
    }

    public boolean isBull() {
        return entityData.get(BULL);
    }

    public void setBull(boolean bull) {
        entityData.set(BULL, bull);
    }

    public boolean ringed() {
        return entityData.get(RINGED);
    }

    public void setRinged(boolean ringed) {
        entityData.set(RINGED, ringed);
    }

    public boolean grazing() {
        return entityData.get(GRAZING);
    }

    /** Look key, e.g. {@code cow_fawn_ringed}, {@code bull_dun}, {@code calf_fawn}. */
    public String look() {
        if (isBaby()) {
            return "calf_" + COAT_NAMES[coat()];
        }
        // A grown bull of coat 1 with the ring flag gives "bull_dun_ringed"; calves ignore sex and
        // ring.
        return (isBull() ? "bull" : "cow") + "_" + COAT_NAMES[coat()] + (ringed() ? "_ringed" : "");
    }

    /** Spawn group data: a herd shares one coat. */
    private static final class Herd extends AgeableMob.AgeableMobGroupData {
        final int coat;

        Herd(int coat) {
            // The 0.25 is the vanilla baby-spawn chance carried by AgeableMobGroupData for the
            // rest of the group.
            super(0.25F);
            this.coat = coat;
        }
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // The first deer of a spawn group rolls the herd coat; later members get the same Herd
        // object back and reuse it.
        Herd herd = data instanceof Herd h ? h : new Herd(random.nextInt(COATS));
        // One deer in eight ignores the herd coat and rolls its own, so a herd is mostly but not
        // wholly uniform.
        setCoat(random.nextInt(8) == 0 ? random.nextInt(COATS) : herd.coat);
        // Roughly 40% of spawned deer are bulls.
        setBull(random.nextFloat() < 0.4F);
        return super.finalizeSpawn(level, difficulty, reason, herd);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Strike goal at priority 1 with a 1.6 speed modifier; the Striker callbacks below decide
        // which strike to use and what happens at its start and at contact.
        goalSelector.addGoal(1, new BeastKit.StrikeGoal<>(this, 1.6, new BeastKit.Striker<>() {
            @Override
            public BeastKit.@Nullable Strike pick(Cattledeer d, LivingEntity target, double gap) {
                // No strikes while not defending or while a warning charge is running, so the
                // charge and the melee never overlap.
                if (!d.fighting() || d.warn > 0) {
                    return null;
                }
                // Hind kick first when the target is behind, otherwise butt at reach.
                if (d.kickCd <= 0 && gap <= KICK.reach() && d.behind(target, d.yBodyRot)) {
                    return KICK;
                }
                return gap <= BUTT.reach() ? BUTT : null;
            }

            @Override
            public void begin(Cattledeer d, LivingEntity target, BeastKit.Strike strike) {
                if (strike == KICK) {
                    // Kick cooldown of 40..69 ticks, and the facing is frozen for the kick's full
                    // length so the hit box stays behind the body the deer started with.
                    d.kickCd = 40 + d.random.nextInt(30);
                    d.lockFacing(KICK.length());
                }
                d.playSound(Bestiary.SOUND_HURT, 1.0F, 0.75F);
            }

            @Override
            public void land(Cattledeer d, LivingEntity target, BeastKit.Strike strike) {
                if (strike == KICK) {
                    d.kick();
                } else {
                    d.butt(target);
                }
            }
        }));
        // Shares priority 1 with the strike goal; HerdPanic refuses to start while a non-burning
        // deer is fighting, so the two goals do not run together.
        goalSelector.addGoal(1, new HerdPanic(this));
        goalSelector.addGoal(2, new BreedGoal(this, 1.0));
        goalSelector.addGoal(3, new TemptGoal(this, 1.25, s -> s.is(Bestiary.FOOD), false));
        goalSelector.addGoal(4, new FollowParentGoal(this, 1.25));
        // Priority 5 puts regrouping ahead of grazing and wandering but behind tempting and
        // following parents.
        goalSelector.addGoal(5, new StayWithHerd(this));
        goalSelector.addGoal(6, new Graze(this));
        goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 1.0));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    // ---- Growth + milk ----

    /** Calves are half scale. */
    @Override
    public float babyScale() {
        return 0.5F;
    }

    @Override
    public void setAge(int age) {
        super.setAge(age);
        // Calls Growth.update after every age change so the size follows the baby state with the
        // half scale from babyScale().
        Growth.update(this, babyScale());
    }

    @Override
    public float getAgeScale() {
        // Fixed at 1.0, which keeps the vanilla baby halving from applying and leaves size to
        // Growth.update.
        return 1.0F;
    }

    public boolean isFood(ItemStack stack) {
        return stack.is(Bestiary.FOOD);
    }

    @Override
    public boolean canMate(Animal other) {
        // Needs a bull and a cow; two bulls or two cows never mate, even when both are in love.
        return other instanceof Cattledeer c && c.isBull() != isBull() && super.canMate(other);
    }

    @Override
    public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        Cattledeer calf = Bestiary.CATTLEDEER.create(level, EntitySpawnReason.BREEDING);
        if (calf == null) {
            return null;
        }
        // Coat is copied from one parent picked with a coin flip; if the partner is not a
        // Cattledeer, this deer is the source.
        Cattledeer parent = partner instanceof Cattledeer c && random.nextBoolean() ? c : this;
        calf.setCoat(parent.coat());
        calf.setBull(random.nextBoolean());
        calf.setRinged(true); // bred calves are always ringed
        return calf;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Milking works only on grown cows and does not go through the parent interaction, so a
        // bucket never counts as food or breeding input.
        if (held.is(Items.BUCKET) && !isBaby() && !isBull()) {
            player.playSound(Bestiary.SOUND_MILK, 1.0F, 1.0F);
            player.setItemInHand(hand, ItemUtils.createFilledResult(held, player,
                    Bestiary.MILK_BUCKET.getDefaultInstance()));
            return InteractionResult.SUCCESS;
        }
        // Checked before super.mobInteract because the parent call may use up the held stack,
        // after which the food test could no longer match.
        boolean food = isFood(held);
        InteractionResult result = super.mobInteract(player, hand);
        // The eat animation, sound and feed effect appear only when the parent call actually used
        // the food, and only on the server that sends them.
        if (food && result.consumesAction() && level() instanceof ServerLevel server) {
            triggerAnim("action", "eat");
            this.playSound(Bestiary.SOUND_EAT, 1.0F, this.isBaby() ? 1.3F : 1.0F);
            Vfx.at(server, Vfx.Kind.BEAST_FEED, this.position()).entity(this).param(isBaby() ? 1.0 : 0.0)
                    .size(isBaby() ? 0.6 : 1.0).life(24).send();
        }
        return result;
    }

    @Override
    public void setInLove(@Nullable Player player) {
        // On the server, the vanilla heart event is swallowed in handleEntityEvent, and this
        // effect is sent in its place.
        super.setInLove(player);
        if (level() instanceof ServerLevel server) {
            Vfx.at(server, Vfx.Kind.BEAST_LOVE, position()).entity(this).size(isBaby() ? 0.6 : 1.0)
                    .life(40).send();
        }
    }

    @Override
    public void finalizeSpawnChildFromBreeding(ServerLevel level, Animal partner,
            @Nullable AgeableMob child) {
        super.finalizeSpawnChildFromBreeding(level, partner, child);
        // Falls back to this parent's position when the parent logic produced no child.
        Vec3 at = child != null ? child.position() : position();
        Vfx.at(level, Vfx.Kind.BEAST_LOVE, at).param(1).size(1.0F).life(36).send();
    }

    public void spawnItemParticles(ItemStack stack, int count) {
        // No item particles; feeding shows its own effect.
    }

    @Override
    public void handleEntityEvent(byte id) {
        // 18 is the vanilla animal love-particle event; it is dropped so the custom love effect is
        // the only one shown.
        if (id == 18) {
            return;
        }
        super.handleEntityEvent(id);
    }

    @Override
    public void aiStep() {
        // Zeroes the forced-age timer before the parent step on the server, so it never stays
        // positive there.
        if (!level().isClientSide() && forcedAgeTimer > 0) {
            forcedAgeTimer = 0;
        }
        super.aiStep();
    }

    // ---- Gentle-until-struck + the herd bell ----

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        // Only a living, non-Cattledeer attacker that is still alive counts, so herd-mates hurting
        // each other never start a fight.
        LivingEntity by = source.getEntity() instanceof LivingEntity l && !(l instanceof Cattledeer) && l.isAlive()
                ? l : null;
        if (isAlive()) {
            if (!fighting()) {
                // The flinch animation plays only for a deer that is not already fighting, so it
                // does not cut across strike animations.
                triggerAnim("action", "hurt");
            }
            if (canDefend() && by != null) {
                defend(by);
            } else {
                // Can't defend: panic instead.
                alarm = 60 + random.nextInt(40);
            }
        }
        // Nearby Cattledeer join in: bulls within 12 blocks defend, the rest panic.
        for (Cattledeer o : level.getEntitiesOfClass(Cattledeer.class,
                getBoundingBox().inflate(14.0, 4.0, 14.0), o -> o != this && o.isAlive())) {
            // The 14-block search box is wider than the 12-block defence range, so bulls between
            // 12 and 14 blocks away panic instead of joining in.
            if (by != null && o.canDefend() && o.distanceTo(this) <= 12.0F) {
                o.defend(by);
            } else {
                // Math.max keeps a longer alarm already running; a fresh one lasts 50..89 ticks.
                o.alarm = Math.max(o.alarm, 50 + o.random.nextInt(40));
            }
        }
    }

    /** Only grown bulls that aren't burning defend. */
    boolean canDefend() {
        // A burning bull cannot defend, so a hit while on fire sends him into panic even when the
        // attacker is known.
        return isBull() && !isBaby() && !isOnFire();
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (alarm > 0) {
            alarm--;
        }
        // The pre-decrement runs only while foe is set, thanks to the && short-circuit; the fight
        // also ends when the foe dies, is removed, changes dimension, moves past 10 blocks, or
        // becomes creative or spectator.
        if (foe != null && (--fightLeft <= 0 || !foe.isAlive() || foe.isRemoved() || foe.level() != level
                || distanceTo(foe) > 10.0F || !EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(foe))) {
            calm();
        }
    }

    public boolean fighting() {
        return foe != null;
    }

    void defend(LivingEntity by) {
        // Creative and spectator players never become foes, matching the release test in
        // customServerAiStep.
        if (by instanceof Player p && (p.isCreative() || p.isSpectator())) {
            return;
        }
        foe = by;
        // A new hit gives 200..299 ticks, but Math.max means repeated hits can only lengthen a
        // fight, never shorten it.
        fightLeft = Math.max(fightLeft, 200 + random.nextInt(100));
        alarm = 0; // a bull doesn't run, he lowers his head
        setTarget(by);
        entityData.set(GRAZING, false);
    }

    void calm() {
        foe = null;
        fightLeft = 0;
        setTarget(null);
        // Clearing the last-hurt-by mob as well as the target stops vanilla retaliation logic from
        // picking the old foe straight back up.
        setLastHurtByMob(null);
        getNavigation().stop();
    }

    /** Whether {@code e} is behind a body facing {@code yaw}. */
    boolean behind(LivingEntity e, float yaw) {
        Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
        // Horizontal only; the dot product must be below -0.35, which puts the target more than
        // about 110 degrees from the facing. An offset under 0.01 blocks counts as not behind.
        return to.lengthSqr() > 1.0E-4 && to.normalize().dot(Vec3.directionFromRotation(0.0F, yaw)) < -0.35;
    }

    /** Holds the current body yaw for the given ticks. */
    void lockFacing(int ticks) {
        kickYaw = yBodyRot;
        kickLock = ticks;
    }

    /** Antler butt: strike effects and a shove toward the target. */
    void butt(LivingEntity target) {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 f = target.position().subtract(position()).multiply(1, 0, 1);
        // When the target stands on top of the deer, the offset has no usable direction, so the
        // current yaw supplies the shove direction instead.
        Vec3 dir = f.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0.0F, getYRot()) : f.normalize();
        Vfx.at(level, Vfx.Kind.WILD_STRIKE, target.position().add(0.0, target.getBbHeight() * 0.5, 0.0))
                .dir(dir).param(1).size(1.0).life(10).send();
        JuraMoves.fx(level, 7, position().add(dir.scale(getBbWidth() * 0.5 + 0.4)))
                .dir(dir).size(0.9).life(12).send();
        playSound(JuraMoves.STAMP, 1.0F, 1.25F);
        // The hit goes through Guard.hit, which receives the shove as a callback; the 1.0 argument
        // matches the kick and is twice the 0.5 the warning dash passes.
        Guard.hit(this, target, 1.0F, t -> BeastKit.shove(t, 1.0, dir));
    }

    /** Hind kick: hits everything behind the (locked) facing. */
    void kick() {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // Uses the yaw frozen at kick start while the lock lasts, so turning during wind-up does
        // not move the hit area.
        float yaw = kickLock > 0 ? kickYaw : yBodyRot;
        Vec3 back = Vec3.directionFromRotation(0.0F, yaw).scale(-1.0);
        JuraMoves.fx(level, 7, position().add(back.scale(getBbWidth() * 0.5 + 0.7)))
                .dir(back).size(0.8).life(12).send();
        playSound(JuraMoves.STAMP, 1.0F, 1.4F);
        // The hit box is the body box moved 1.2 blocks backwards and grown 0.5 sideways, and each
        // entity in it must also pass the behind() cone and line of sight.
        AABB box = getBoundingBox().move(back.scale(1.2)).inflate(0.5, 0.2, 0.5);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, e -> e != this
                && e.isAlive() && !(e instanceof Cattledeer) && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(e)
                && behind(e, yaw) && hasLineOfSight(e))) {
            Guard.hit(this, e, 1.0F, t -> BeastKit.shove(t, 1.3, back));
        }
    }

    // ---- The stamp warning ----

    void startWarning(@Nullable LivingEntity at) {
        // With no target, the charge runs along the current yaw.
        Vec3 way = at == null ? Vec3.directionFromRotation(0.0F, getYRot()) : JuraMoves.toward(this, at);
        warnWay = way;
        warn = 1;
        warnCd = 140 + random.nextInt(60);
        getNavigation().stop();
        // atan2(-x, z) turns the direction back into a Minecraft yaw, so body, head and view all
        // face down the charge line.
        float yaw = (float) Math.toDegrees(Math.atan2(-way.x, way.z));
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
        triggerAnim("action", "warn_stamp");
        Tells.begin(this, "warn_stamp", 12);
        playSound(Bestiary.SOUND_HURT, 1.0F, 0.7F);
    }

    private void warningTick(ServerLevel level) {
        // The target is read fresh each tick through getTarget(); this local hides the foe field.
        LivingEntity foe = getTarget();
        // Ticks 4 and 12 are the two hoof stamps, and tick 12 also sends the charge cue, which is
        // where the wind-up ends.
        if (warn == 4 || warn == 12) { // stamps
            Vec3 f = Vec3.directionFromRotation(0.0F, getYRot());
            JuraMoves.fx(level, 7, position().add(f.scale(getBbWidth() * 0.5 + 0.3)))
                    .dir(f).size(0.7).life(12).send();
            playSound(JuraMoves.STAMP, 0.9F, 1.3F + random.nextFloat() * 0.1F);
        }
        if (warn == 12) {
            JuraMoves.fx(level, 0, position()).entity(this)
                    .size(getBbWidth()).life(18).send();
            playSound(JuraMoves.CHARGE, 0.8F, 1.35F);
        }
        boolean stop = false;
        // From tick 13 the deer dashes 0.34 per tick and re-aims at a living target, with path
        // navigation held off so it cannot fight the dash.
        if (warn > 12) {
            if (foe != null && foe.isAlive()) {
                warnWay = JuraMoves.toward(this, foe);
            }
            getNavigation().stop();
            boolean clear = JuraMoves.dashStep(this, warnWay, 0.34);
            double gap = foe == null ? 99 : BeastKit.StrikeGoal.gap(this, foe);
            // Ends when the dash is blocked, within 1.0 of the target, or at tick 30, which caps
            // the run at 18 ticks (13 through 30).
            stop = !clear || gap < 1.0 || warn >= 30;
            if (stop) {
                Vec3 f = warnWay;
                JuraMoves.fx(level, 7, position().add(f.scale(getBbWidth() * 0.5 + 0.4)))
                        .dir(f).size(0.9).life(12).send();
                playSound(JuraMoves.STAMP, 1.0F, 1.2F);
                // The closing hit lands only within 1.4 and with line of sight, using the frozen
                // warnWay as the shove direction.
                if (foe != null && foe.isAlive() && gap < 1.4 && hasLineOfSight(foe)) {
                    Guard.hit(this, foe, 0.5F, t -> BeastKit.shove(t, 1.6, f));
                }
            }
        }
        // Resetting to 0 ends the charge; tick() then falls back to its start check, gated by
        // warnCd.
        warn = stop ? 0 : warn + 1;
    }

    @Override
    public void tick() {
        super.tick();
        // Everything below is server-side; clients only see the synced flags and the triggered
        // animations.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        show.tick();
        if (warnCd > 0) {
            warnCd--;
        }
        if (warn > 0) {
            warningTick(level);
        } else if (!isNoAi() && fighting() && warnCd <= 0 && getTarget() != null && canDefend()) {
            // At mid range, now and then open with a warning charge.
            LivingEntity t = getTarget();
            double gap = BeastKit.StrikeGoal.gap(this, t);
            // Only between 3.5 and 9 blocks with a clear line, and only on a 1-in-10 roll per
            // tick, so a qualifying bull usually opens within about half a second once warnCd runs
            // out.
            if (gap > 3.5 && gap < 9.0 && hasLineOfSight(t) && random.nextInt(10) == 0) {
                startWarning(t);
            }
        }
        if (kickCd > 0) {
            kickCd--;
        }
        if (kickLock > 0) {
            // The yaw is forced back every tick while locked, which overrides any turning the AI
            // or look control does during the kick.
            kickLock--;
            setYRot(kickYaw);
            setYBodyRot(kickYaw);
            setYHeadRot(kickYaw);
        }
    }

    /**
     * Blocks per second at which the walk and run animations play at speed 1.0; baseAnimation
     * divides the measured speed by these.
     */
    private static final double WALK_BPS = 1.09;
    private static final double RUN_BPS = 7.13;
    /**
     * Above 2.6 blocks per second, both the animation and the footstep gait switch from walk to
     * run.
     */
    private static final double GALLOP_ABOVE = 2.6;

    /**
     * Plays a move by its name from MOVES on the server, running the animation and tell now and
     * the effect at the strike's contact tick through show; unknown names do nothing.
     */
    public void perform(String action) {
        if (!(level() instanceof ServerLevel)) {
            return;
        }
        switch (action) {
            case "antler_butt" -> {
                triggerAnim("action", "antler_butt");
                Tells.begin(this, "antler_butt", BUTT.contact());
                playSound(Bestiary.SOUND_HURT, 1.0F, 0.75F);
                show.schedule(BUTT.contact(), () -> {
                    LivingEntity t = getTarget();
                    // Checked at contact time rather than at trigger time, so a target that died
                    // or moved 6 or more blocks away turns the butt into a bare stamp.
                    if (t != null && t.isAlive() && distanceTo(t) < 6.0F) {
                        butt(t);
                    } else { // missed — the stamp happens anyway
                        Vec3 f = Vec3.directionFromRotation(0.0F, getYRot());
                        if (level() instanceof ServerLevel s) {
                            JuraMoves.fx(s, 7, position().add(f.scale(getBbWidth() * 0.5 + 0.4)))
                                    .dir(f).size(0.9).life(12).send();
                        }
                        playSound(JuraMoves.STAMP, 1.0F, 1.25F);
                    }
                });
            }
            case "hind_kick" -> {
                LivingEntity t = getTarget();
                if (t != null && !behind(t, yBodyRot)) { // turn away so the target ends up behind
                    // Points the body directly away from the target so that behind() will hold
                    // when kick() runs at contact.
                    Vec3 away = t.position().subtract(position()).multiply(-1, 0, -1);
                    if (away.lengthSqr() > 1.0E-4) {
                        float yaw = (float) Math.toDegrees(Math.atan2(-away.x, away.z));
                        setYRot(yaw);
                        setYBodyRot(yaw);
                        setYHeadRot(yaw);
                    }
                }
                lockFacing(KICK.length());
                triggerAnim("action", "hind_kick");
                Tells.begin(this, "hind_kick", KICK.contact());
                playSound(Bestiary.SOUND_HURT, 0.9F, 0.85F);
                show.schedule(KICK.contact(), this::kick);
            }
            case "warning_charge" -> {
                // Clears the cooldown so a scripted charge runs even when tick() would still be
                // waiting.
                warnCd = 0;
                startWarning(getTarget());
            }
            default -> {
            }
        }
    }

    // ---- Goals: a cow in a herd ----

    static final BeastKit.Strike BUTT = new BeastKit.Strike("antler_butt", 9, 18, 1.2, 14);
    static final BeastKit.Strike KICK = new BeastKit.Strike("hind_kick", 7, 16, 1.6, 10);
    /**
     * WARN_STAMP, WARN_RUN and WARN_SPEED equal the stamp tick, dash length and dash speed written
     * as literals in warningTick.
     */
    static final int WARN_STAMP = 12;
    static final int WARN_RUN = 18;
    static final double WARN_SPEED = 0.34;

    /**
     * Each move carries its name, its contact tick from the matching Strike or a fixed 28, and a
     * tag string; the names match the cases in perform().
     */
    public static final List<JuraMoves.Move> MOVES = List.of(
            new JuraMoves.Move("antler_butt", BUTT.contact(), "M"),
            new JuraMoves.Move("hind_kick", KICK.contact(), "M"),
            new JuraMoves.Move("warning_charge", 28, "Mv/D"));

    /** Panics while alarmed; a fighting deer holds its ground unless burning. */
    static final class HerdPanic extends PanicGoal {
        private final Cattledeer deer;

        HerdPanic(Cattledeer deer) {
            super(deer, 2.0);
            this.deer = deer;
        }

        @Override
        protected boolean shouldPanic() {
            // A burning fighter may still panic, because canDefend also fails while burning.
            if (deer.fighting() && !deer.isOnFire()) {
                return false; // bulls stand and fight (burning ones still run)
            }
            // Besides the herd alarm, the vanilla panic triggers still apply.
            return deer.alarm > 0 || super.shouldPanic();
        }
    }

    /** Grown deer walk back to the nearest grown herd-mate once it is 10 or more blocks away. */
    static final class StayWithHerd extends Goal {
        private final Cattledeer deer;
        private @Nullable Cattledeer near;
        private int recalc;

        StayWithHerd(Cattledeer deer) {
            this.deer = deer;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Calves never regroup, and grown deer only check about once per 40 ticks, which keeps
            // the entity search cheap.
            if (deer.isBaby() || deer.random.nextInt(reducedTickDelay(40)) != 0) {
                return false;
            }
            List<Cattledeer> near = deer.level().getEntitiesOfClass(Cattledeer.class,
                    deer.getBoundingBox().inflate(32.0, 6.0, 32.0),
                    o -> o != deer && o.isAlive() && !o.isBaby());
            Cattledeer best = null;
            double bestD = Double.MAX_VALUE;
            for (Cattledeer o : near) {
                double d = o.distanceToSqr(deer);
                if (d < bestD) {
                    bestD = d;
                    best = o;
                }
            }
            // The squared distance 100 is 10 blocks: a nearest mate 12 blocks away (144) starts
            // the walk, while one 8 blocks away (64) does not.
            if (best == null || bestD < 100.0) { // within 10 blocks: fine where we are
                return false;
            }
            this.near = best;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // Walking stops once within 5 blocks (25 squared), leaving a band between 5 and 10
            // blocks where the deer neither starts nor keeps following.
            return near != null && near.isAlive() && deer.distanceToSqr(near) > 25.0
                    && !deer.getNavigation().isDone();
        }

        @Override
        public void start() {
            recalc = 0;
            if (near != null) {
                deer.getNavigation().moveTo(near, 1.0);
            }
        }

        @Override
        public void tick() {
            // Re-paths every 20 adjusted ticks so the deer follows a mate that keeps moving.
            if (near != null && --recalc <= 0) {
                recalc = adjustedTickDelay(20);
                deer.getNavigation().moveTo(near, 1.0);
            }
        }

        @Override
        public void stop() {
            near = null;
        }
    }

    /**
     * Stops to graze on grass blocks. Never starts while alarmed, fighting
     * or off the ground, and ends when alarmed or fighting.
     */
    static final class Graze extends Goal {
        private final Cattledeer deer;
        private int left;

        Graze(Cattledeer deer) {
            this.deer = deer;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Calves graze less often, on about a 1-in-200 roll against 1-in-120 for grown deer,
            // and only while standing on a grass block.
            if (!deer.onGround() || deer.alarm > 0 || deer.fighting()
                    || deer.random.nextInt(reducedTickDelay(deer.isBaby() ? 200 : 120)) != 0) {
                return false;
            }
            return deer.level().getBlockState(deer.blockPosition().below()).is(Blocks.GRASS_BLOCK);
        }

        @Override
        public void start() {
            // One graze lasts 60..159 ticks, after tick-delay adjustment, unless an alarm or a
            // fight ends it sooner.
            left = adjustedTickDelay(60 + deer.random.nextInt(100));
            deer.getNavigation().stop();
            // Setting the synced flag is what switches clients to the graze loop while standing
            // still.
            deer.entityData.set(GRAZING, true);
        }

        @Override
        public boolean canContinueToUse() {
            return left > 0 && deer.alarm <= 0 && !deer.fighting();
        }

        @Override
        public void tick() {
            left--;
            // With left counting down, the munch plays each time it hits 11 modulo 22, about once
            // per 22 ticks.
            if (left % 22 == 11) { // a quiet munch now and then
                deer.playSound(Bestiary.SOUND_EAT, 0.35F,
                        deer.isBaby() ? 1.3F : 0.9F + 0.2F * deer.random.nextFloat());
            }
        }

        @Override
        public void stop() {
            deer.entityData.set(GRAZING, false);
        }
    }

    /** Sets the synced grazing flag. */
    public void setGrazing(boolean on) {
        entityData.set(GRAZING, on);
    }

    // ---- Feel ----

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        // Calves use one sound for ambient, hurt and death alike.
        return isBaby() ? Bestiary.SOUND_CALF : Bestiary.SOUND_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return isBaby() ? Bestiary.SOUND_CALF : Bestiary.SOUND_HURT;
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        return isBaby() ? Bestiary.SOUND_CALF : Bestiary.SOUND_DEATH;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 240;
    }

    // ---- Footsteps: HOOF, 1.25 m stride ----

    /** Walk and run tempos match the ones the animation speeds are scaled by. */
    private static final Footsteps.Gait STEPS =
            Footsteps.Gait.walk(Footsteps.Family.HOOF, 1.09D, 1.25D, 4)
                    .run(7.13D, 0.60D, 4, GALLOP_ABOVE)
                    .plainSpeed();

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        Footsteps.play(this, STEPS, state);
    }

    @Override
    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    /** Bulls sound ten percent deeper. */
    @Override
    public float getVoicePitch() {
        // Multiplies the parent's randomized pitch, so bulls stay ten percent deeper whatever the
        // roll.
        return isBull() ? 0.90F * super.getVoicePitch() : super.getVoicePitch();
    }

    /** Calves drop no loot. */
    @Override
    protected boolean shouldDropLoot(ServerLevel level) {
        return !isBaby() && super.shouldDropLoot(level);
    }

    // ---- Death ----

    @Override
    protected void tickDeath() {
        // deathTime advances on both sides, but removal and the fade effect happen only on the
        // server after 34 ticks, which gives the held die animation time to play.
        deathTime++;
        if (level() instanceof ServerLevel level && !isRemoved()) {
            if (deathTime >= 34) {
                Vfx.at(level, Vfx.Kind.SOUL_FADE, position().add(0.0, 0.4, 0.0))
                        .size(getBbHeight() * 0.8F).color(0xD8CCB4).life(20).send();
                remove(Entity.RemovalReason.KILLED);
            }
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The base controller blends over 5 ticks between the idle, graze, walk, run and die loops
        // chosen by baseAnimation.
        controllers.add(new AnimationController<>("base", 5, this::baseAnimation));
        // This controller stops by default, so it plays only the animations fired through
        // triggerAnim with these names.
        controllers.add(new AnimationController<>("action", 0, test -> PlayState.STOP)
                .triggerableAnim("eat", EAT)
                .triggerableAnim("hurt", HURT)
                .triggerableAnim("antler_butt", RawAnimation.begin().thenPlay("attack.antler_butt"))
                .triggerableAnim("hind_kick", RawAnimation.begin().thenPlay("attack.hind_kick"))
                .triggerableAnim("warn_stamp", RawAnimation.begin().thenPlay("attack.warn_stamp")));
    }

    private PlayState baseAnimation(AnimationTest<Cattledeer> test) {
        test.setControllerSpeed(1.0F);
        // The die animation wins over movement, and its playAndHold keeps the last pose until the
        // body is removed.
        if (isDeadOrDying()) {
            return test.setAndContinue(DIE);
        }
        double dx = getX() - xo;
        double dz = getZ() - zo;
        // Per-tick horizontal travel times 20 gives blocks per second; turning in place also
        // counts, through Turning.turnBps.
        double bps = Math.sqrt(dx * dx + dz * dz) * 20.0;
        bps = Math.max(bps, Turning.turnBps(this));
        // For example, 0.06 blocks a tick is 1.2 bps, so the walk plays at 1.2/1.09 ≈ 1.10 speed,
        // while 0.3 a tick is 6 bps, so the run plays at 6/7.13 ≈ 0.84.
        if (bps > 0.3) {
            boolean fast = bps > GALLOP_ABOVE;
            test.setControllerSpeed((float) (fast
                    ? Mth.clamp(bps / RUN_BPS, 0.45, 2.0)
                    : Mth.clamp(bps / WALK_BPS, 0.5, 2.2)));
            return test.setAndContinue(fast ? RUN : WALK);
        }
        return test.setAndContinue(grazing() ? GRAZE : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
