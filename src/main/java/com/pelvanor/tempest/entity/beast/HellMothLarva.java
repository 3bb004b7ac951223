/*
 * Runs a ground mob that moves through three growth stages held in one synced integer: a crawling
 * larva, a cocoon, and a sheared cocoon, after which a Hell Moth replaces it. The server tick
 * drives a stage clock, the move timers and a scheduler of delayed effects, while the AI goals,
 * damage hooks and `perform` start the moves those timers then finish. The Spit goal spits at
 * range and, when the foe is close enough, starts a nip instead; taking damage may start a curl
 * that halves later hits. Action animations are fired by name through the "action" controller, and
 * every non-larva stage makes the mob immobile, gates its goals off and swaps in a cocoon hitbox.
 */
package com.pelvanor.tempest.entity.beast;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Hell Moth Larva. Crawls and spits silk, spins a cocoon after a while and hatches into a
 * Hell Moth; a cocoon can be sheared once for silk.
 */
public class HellMothLarva extends PathfinderMob implements GeoEntity {
    public static final int EP = 3000;

    // Growth stages.
    public static final int LARVA = 0;
    public static final int COCOON = 1;
    public static final int STRIPPED = 2;
    /**
     * Indexed directly by `stage()`, so the order must match the stage constants.
     */
    private static final String[] LOOKS = {"larva", "cocoon", "cocoon_stripped"};
    /**
     * Ticks of `stageAge` a larva must reach before it spins a cocoon; at 20 ticks per second,
     * 12000 is ten minutes.
     */
    public static final int LARVA_TICKS = 12000;
    /**
     * Counted from the moment the cocoon is spun; shearing keeps the count running, so a stripped
     * cocoon hatches at the same time an unsheared one would.
     */
    public static final int COCOON_TICKS = 12000;
    /**
     * Hitbox used by both cocoon stages: 0.7 wide, 1.0 tall, eyes at 0.8.
     */
    private static final EntityDimensions COCOON_SIZE = EntityDimensions.scalable(0.7f, 1.0f).withEyeHeight(0.8f);
    /**
     * Ranged attack goal: waits out a cooldown, starts the spit animation, lands the hit on its
     * 8th tick and ends on the 16th, handing off to a nip when the foe is within reach.
     */
    final class Spit extends net.minecraft.world.entity.ai.goal.Goal {
        /**
         * `t` counts ticks of the spit in progress, -1 when none; `cooldown` starts at 0, so the
         * first spit fires on the goal's first idle tick.
         */
        private int t = -1, cooldown;
        Spit() { setFlags(java.util.EnumSet.of(net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE, net.minecraft.world.entity.ai.goal.Goal.Flag.LOOK)); }
        public boolean canUse() { net.minecraft.world.entity.LivingEntity foe = getTarget();
            // Blocked while cocooned or while a nip or curl is running (`moveT >= 0`), and only
            // for a live target closer than 8 blocks.
            return !cocooned() && moveT < 0 && foe != null && foe.isAlive()
                    && distanceTo(foe) < 8.0f; }
        /**
         * A spit already under way keeps the goal running to its end even if the target dies or
         * moves out of range.
         */
        public boolean canContinueToUse() { return t >= 0 || canUse(); }
        /**
         * Ticking every game tick keeps `t` and `cooldown` counting in real ticks.
         */
        public boolean requiresUpdateEveryTick() { return true; }
        public void tick() {
            net.minecraft.world.entity.LivingEntity foe = getTarget();
            if (foe != null) getLookControl().setLookAt(foe, 30, 30);
            if (t < 0) {
                // A nip or curl may have started since the goal was chosen; the spit waits rather
                // than overlapping it.
                if (foe == null || moveT >= 0) {
                    return;
                }
                // Melee takes priority: with the nip cooldown done, the foe within 0.8 and in
                // sight, the goal starts a nip and skips this tick's spit countdown.
                if (nipCd <= 0 && com.pelvanor.tempest.entity.beast.BeastKit.StrikeGoal.gap(HellMothLarva.this, foe) <= 0.8 && hasLineOfSight(foe)) {
                    getNavigation().stop();
                    startNip(foe);
                    return;
                }
                // After a spit, `cooldown` is 50; each idle tick decrements it and returns while
                // it stays above 0, so the next spit starts on the 50th idle tick.
                if (--cooldown > 0) {
                    return;
                }
                getNavigation().stop();
                triggerAnim("action", "spit");
                t = 0;
                return;
            }
            t++;
            // Contact tick, matching SPIT_CONTACT; sight is checked again, so a foe that ducked
            // out of view takes no hit even though the animation played.
            if (t == 8 && foe != null && level() instanceof ServerLevel sl && hasLineOfSight(foe)) {
                // Mouth point: 0.45 blocks ahead along the body yaw, 0.45 up.
                net.minecraft.world.phys.Vec3 mouth = position().add(net.minecraft.world.phys.Vec3.directionFromRotation(0, getYRot()).scale(0.45))
                        .add(0, 0.45, 0);
                // The silk effect is aimed at 45% of the foe's height and tracks the foe.
                com.pelvanor.tempest.vfx.Vfx.at(sl, com.pelvanor.tempest.vfx.Vfx.Kind.SILK_SPIT, mouth)
                        .dir(foe.position().add(0, foe.getBbHeight() * 0.45, 0).subtract(mouth)).target(foe).size(0.8).life(50).send();
                playSound(JuraBeasts.LARVA_SPIT, 1.0f, 1.0f);
                // Damage comes from the ATTACK_DAMAGE attribute, 2.0 by default.
                foe.hurtServer(sl, damageSources().mobAttack(HellMothLarva.this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
                // Slowness for 60 ticks at amplifier 2 (level III), not ambient, without
                // particles, with its icon shown.
                foe.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.SLOWNESS, 60, 2, false, false, true), HellMothLarva.this);
            }
            // Eight more ticks of recovery, then the goal goes idle with a 50-tick cooldown.
            if (t >= 16) {
                t = -1;
                cooldown = 50;
            }
        }
    }

    /**
     * Tick offsets from the start of each move: a nip hits on tick 6 and ends on 12; a curl lasts
     * CURL_CONTACT + CURL_TICKS = 46 ticks; cooldowns are in ticks.
     */
    static final int SPIT_CONTACT = 8, NIP_CONTACT = 6, NIP_LENGTH = 12, NIP_COOLDOWN = 30,
            CURL_CONTACT = 6, CURL_TICKS = 40, CURL_COOLDOWN = 160;
    public static final java.util.List<com.pelvanor.tempest.entity.beast.JuraMoves.Move> MOVES = java.util.List.of(
            new com.pelvanor.tempest.entity.beast.JuraMoves.Move("spit", SPIT_CONTACT, "R"),
            new com.pelvanor.tempest.entity.beast.JuraMoves.Move("nip", NIP_CONTACT, "M"),
            new com.pelvanor.tempest.entity.beast.JuraMoves.Move("curl", CURL_CONTACT, "D"));
    /**
     * Synced to clients so hitbox, animations and ambient sound follow the stage there too.
     */
    private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.defineId(HellMothLarva.class, EntityDataSerializers.INT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Server-side stage clock; it is saved but not synced.
     */
    private int stageAge;

    public HellMothLarva(EntityType<? extends HellMothLarva> type, Level level) { super(type, level); }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 35.0)
                .add(Attributes.ATTACK_DAMAGE, 2.0).add(Attributes.MOVEMENT_SPEED, 0.12).add(Attributes.FOLLOW_RANGE, 12.0);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder); builder.define(STAGE, LARVA);
    }

    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out); out.putInt("Stage", stage()); out.putInt("StageAge", stageAge);
    }

    @Override protected void readAdditionalSaveData(ValueInput in) {
        // The stage must be read before `StageAge`, because `setStage` resets `stageAge` to 0 and
        // would wipe the loaded value.
        super.readAdditionalSaveData(in); setStage(in.getIntOr("Stage", LARVA)); stageAge = in.getIntOr("StageAge", 0);
    }

    /**
     * Clamping keeps `look()` from indexing outside LOOKS if an out-of-range value ever reaches
     * the synced field.
     */
    public int stage() { return Mth.clamp(entityData.get(STAGE), LARVA, STRIPPED); }

    public void setStage(int stage) {
        entityData.set(STAGE, Mth.clamp(stage, LARVA, STRIPPED));
        // Every stage change restarts the clock; callers that must keep the count save and restore
        // it around this call.
        stageAge = 0;
    }

    public boolean cocooned() { return stage() != LARVA; }

    public String look() { return LOOKS[stage()]; }

    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Refreshing on every side when the stage changes switches between the normal and cocoon
        // hitboxes.
        if (STAGE.equals(key)) refreshDimensions();
    }

    @Override public EntityDimensions getDefaultDimensions(net.minecraft.world.entity.Pose pose) {
        return cocooned() ? COCOON_SIZE : super.getDefaultDimensions(pose);
    }

    /**
     * Immobile while cocooned or curled, which halts movement and the host's AI step.
     */
    @Override public boolean isImmobile() { return cocooned() || curled() || super.isImmobile(); }

    /**
     * Never despawns for distance, so a cocoon is not lost while no player is near.
     */
    @Override public boolean removeWhenFarAway(double distToNearestPlayer) { return false; }

    /**
     * The Spit goal gates itself on `cocooned()`; the stroll, look-around and retaliation goals
     * are wrapped to do the same.
     */
    @Override protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new Spit());
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8) {
            @Override public boolean canUse() {
                return !cocooned() && super.canUse();
            }
        });
        goalSelector.addGoal(6, new net.minecraft.world.entity.ai.goal.RandomLookAroundGoal(this) {
            @Override public boolean canUse() { return !cocooned() && super.canUse(); }
        });
        targetSelector.addGoal(1, new HurtByTargetGoal(this) {
            @Override
            public boolean canUse() {
                return !cocooned() && super.canUse();
            }
        });
    }

    /** Spin a cocoon: stop, drop the target and become immobile. */
    public void spinCocoon() {
        if (level() instanceof ServerLevel silk) {
            com.pelvanor.tempest.vfx.Vfx.at(silk, com.pelvanor.tempest.vfx.Vfx.Kind.SILK_HARVEST, position())
                    .entity(this).target(this).life(20).send();
        }
        getNavigation().stop();
        // Clearing the target lets the larva drop combat; `setStage` then restarts `stageAge`, so
        // the cocoon's 12000 ticks count from here.
        setTarget(null);
        setStage(COCOON);
    }

    /** Open the cocoon into a Hell Moth and remove the cocoon. */
    public void hatch(ServerLevel level) {
        HellMoth moth = JuraBeasts.HELL_MOTH.create(level, EntitySpawnReason.CONVERSION);
        // If the moth cannot be created the larva stays; `stageAge` keeps growing past the limit,
        // so hatching is tried again every tick.
        if (moth == null)
            return;
        // The moth appears 0.3 above the cocoon, facing its yaw with level pitch, and inherits
        // persistence.
        moth.snapTo(getX(), getY() + 0.3, getZ(), getYRot(), 0.0f);
        if (isPersistenceRequired())
            moth.setPersistenceRequired();
        level.addFreshEntity(moth);
        moth.playSound(JuraBeasts.MOTH_FLUTTER, 1.0f, 1.0f);
        com.pelvanor.tempest.vfx.Vfx.at(level, com.pelvanor.tempest.vfx.Vfx.Kind.MOTH_DUST, position().add(0, 0.6, 0))
                .dir(new net.minecraft.world.phys.Vec3(0, 1, 0)).size(1.5).life(30).send();
        // Discarding rather than killing removes the cocoon without death handling or loot.
        discard();
    }

    @Override public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only shears on a cocoon are handled here; anything else, or a larva, falls through to
        // the default interaction.
        if (stack.is(Items.SHEARS) && cocooned()) {
            if (stage() == STRIPPED) {
                // A stripped cocoon yields nothing more; the message is sent only from the server,
                // but both sides report success.
                if (!level().isClientSide()) {
                    player.sendOverlayMessage(Component.translatable("message.pelvanor_tempest.hell_moth.stripped"));
                }
                return InteractionResult.SUCCESS;
            }
            if (level() instanceof ServerLevel level) {
                // `nextInt(3)` yields 0 to 2, so each shearing drops 2 to 4 silk.
                int amount = 2 + random.nextInt(3);
                spawnAtLocation(level, new ItemStack(JuraBeasts.HELL_MOTH_SILK, amount), 0.6f);
                playSound(net.minecraft.sounds.SoundEvents.SHEEP_SHEAR, 1.0f, 1.1f);
                com.pelvanor.tempest.vfx.Vfx.at(level, com.pelvanor.tempest.vfx.Vfx.Kind.SILK_HARVEST, position())
                        .entity(this).target(player).life(24).send();
                stack.hurtAndBreak(1, player, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
                // `setStage` zeroes the clock, so the age is restored afterwards and shearing does
                // not delay hatching.
                int age = stageAge;
                setStage(STRIPPED);
                stageAge = age;
            }
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    // ---- moves --------------------------------------------------------
    private String move = "";
    /**
     * `moveT` counts ticks of the running nip or curl and is -1 when none runs; `nipCd` and
     * `curlCd` count down ticks until each move may start again.
     */
    private int moveT = -1, nipCd, curlCd;
    private net.minecraft.world.entity.@org.jspecify.annotations.Nullable LivingEntity moveFoe;

    public boolean curled() {
        return move.equals("curl");
    }

    /**
     * `foe` may be null (for example from `perform` with no target); the nip then swings at the
     * air in front.
     */
    public void startNip(net.minecraft.world.entity.@org.jspecify.annotations.Nullable LivingEntity foe) {
        move = "nip";
        moveT = 0;
        moveFoe = foe;
        nipCd = NIP_COOLDOWN;
        triggerAnim("action", "nip");
        playSound(JuraBeasts.LARVA_AMBIENT, 0.9f, 1.40f);
    }

    public void startCurl() {
        move = "curl";
        moveT = 0;
        moveFoe = null;
        curlCd = CURL_COOLDOWN;
        // Stopping navigation together with `curled()` turning true leaves the larva in place for
        // the whole curl.
        getNavigation().stop();
        triggerAnim("action", "curl");
        playSound(com.pelvanor.tempest.entity.beast.JuraMoves.SHELL, 0.8f, 1.50f);
    }

    private void tickMoves(ServerLevel level) {
        // Cooldowns tick down on every server tick, even when no move is running.
        if (nipCd > 0) {
            nipCd--;
        }
        if (curlCd > 0) {
            curlCd--;
        }
        if (moveT < 0) {
            return;
        }
        moveT++;
        if (move.equals("nip")) {
            // `moveT` is incremented before the checks, so the hit lands on the 6th tick after the
            // start; a foe that died by then is passed as null.
            if (moveT == NIP_CONTACT) {
                nip(level, moveFoe != null && moveFoe.isAlive() ? moveFoe : null);
            }
            if (moveT >= NIP_LENGTH) {
                endMove();
            }
        } else if (move.equals("curl")) {
            // With CURL_CONTACT 6 and CURL_TICKS 40, the curl ends once `moveT` reaches 46.
            if (moveT >= CURL_CONTACT + CURL_TICKS) {
                endMove();
            }
        } else {
            // An unrecognised move name ends at once.
            endMove();
        }
    }

    private void endMove() {
        move = "";
        moveT = -1;
        moveFoe = null;
    }

    /** Nip: hits the foe when close and in sight, otherwise only shows the strike in front of the larva. */
    private void nip(ServerLevel level, net.minecraft.world.entity.@org.jspecify.annotations.Nullable LivingEntity foe) {
        net.minecraft.world.phys.Vec3 f = net.minecraft.world.phys.Vec3.directionFromRotation(0, getYRot());
        // The reach to land is 1.2, wider than the 0.8 that starts a nip, so a foe that steps back
        // slightly during the windup is still hit.
        boolean connect = foe != null && com.pelvanor.tempest.entity.beast.BeastKit.StrikeGoal.gap(this, foe) <= 1.2
                && hasLineOfSight(foe);
        // On a hit the effect sits on the foe at 40% of its height, capped at 0.5; on a miss, 0.6
        // ahead and 0.3 up from the larva.
        net.minecraft.world.phys.Vec3 at = connect
                ? foe.position().add(0, Math.min(0.5, foe.getBbHeight() * 0.4), 0)
                : position().add(f.scale(0.6)).add(0, 0.3, 0);
        playSound(JuraBeasts.LARVA_AMBIENT, 1.10f, 1.70f);
        com.pelvanor.tempest.vfx.Vfx.at(level, com.pelvanor.tempest.vfx.Vfx.Kind.WILD_STRIKE, at)
                .dir(f).param(0).size(0.8).life(8).send();
        if (connect) {
            // The hit is passed to `Guard.hit` with a factor of 1.0 rather than applied here.
            com.pelvanor.tempest.combat.Guard.hit(this, foe, 1.0f, null);
        }
    }

    /**
     * Hurt: while curled, incoming damage is halved; an idle larva that takes a hit may curl up.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // A curled larva takes half damage, and this branch never rolls for a new curl.
        if (curled()) {
            playSound(com.pelvanor.tempest.entity.beast.JuraMoves.SHELL, 0.5f, 1.70f);
            return super.hurtServer(level, source, amount * 0.5f);
        }
        boolean hit = super.hurtServer(level, source, amount);
        // Only a landed hit on a living larva with no move running, curl off cooldown and AI
        // enabled can start a curl, and then only on a coin flip, so about half of such hits.
        if (hit && isAlive() && !cocooned() && moveT < 0 && curlCd <= 0 && !isNoAi() && random.nextBoolean())
            startCurl();
        return hit;
    }

    /**
     * Scheduler for delayed effects queued by `perform`; it is ticked only on the server.
     */
    private final com.pelvanor.tempest.entity.beast.BeastKit.Show show = new com.pelvanor.tempest.entity.beast.BeastKit.Show();

    @Override public void tick() {
        super.tick();
        // Move timers, scheduled effects and the stage clock run only on the server.
        if (!(level() instanceof ServerLevel sl)) return;
        // The scheduler and move timers run before the death and AI checks, so they still advance
        // for a dying or AI-less larva.
        show.tick();
        tickMoves(sl);
        // The stage clock runs here, not in the AI step, which the host skips while the larva is
        // immobile (cocooned or curled); like the AI step, it stops for a dying or AI-less larva.
        if (isDeadOrDying() || isNoAi()) return;
        stageAge++;
        // A larva that still has a target does not spin; it waits until the target is cleared,
        // however far `stageAge` has passed the limit.
        if (stage() == LARVA && stageAge >= LARVA_TICKS && getTarget() == null) {
            spinCocoon();
        } else if (cocooned() && stageAge >= COCOON_TICKS) {
            hatch(sl);
        }
    }

    /**
     * Starts a move by name outside the AI; unknown names are ignored.
     */
    public void perform(String action) {
        if (action.equals("nip")) { startNip(getTarget()); return; }
        if (action.equals("curl")) { startCurl(); return; }
        if (!action.equals("spit")) return;
        triggerAnim("action", "spit");
        // The spit here is only sound and effect, queued for SPIT_CONTACT ticks later and aimed 3
        // blocks ahead and slightly down; it deals no damage and applies no effect.
        show.schedule(SPIT_CONTACT, () -> {
            if (!(level() instanceof ServerLevel sl)) return;
            net.minecraft.world.phys.Vec3 look = net.minecraft.world.phys.Vec3.directionFromRotation(0, getYRot());
            net.minecraft.world.phys.Vec3 mouth = position().add(look.scale(0.45)).add(0, 0.45, 0);
            playSound(JuraBeasts.LARVA_SPIT, 1.0f, 1.0f);
            com.pelvanor.tempest.vfx.Vfx.at(sl, com.pelvanor.tempest.vfx.Vfx.Kind.SILK_SPIT, mouth)
                    .dir(look.scale(3.0).add(0, -0.3, 0)).size(0.8).life(50).send();
        });
    }

    @Override protected @Nullable SoundEvent getAmbientSound() {
        // A cocoon makes no ambient sound.
        return cocooned() ? null : JuraBeasts.LARVA_AMBIENT;
    }

    @Override protected SoundEvent getHurtSound(DamageSource source) { return JuraBeasts.LARVA_HURT; }

    @Override protected @Nullable SoundEvent getDeathSound() { return JuraBeasts.LARVA_HURT; }

    /**
     * Left empty so walking makes no step sound.
     */
    @Override protected void playStepSound(BlockPos pos, BlockState state) {
    }

    @Override protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        // The hurt animation is skipped while a nip or curl runs, so it does not cut off that
        // move's animation on the shared "action" controller, and skipped for cocoons.
        if (isAlive() && !cocooned() && moveT < 0) triggerAnim("action", "hurt");
    }

    /**
     * A creature killed as a cocoon drops no loot.
     */
    @Override protected boolean shouldDropLoot(ServerLevel level) { return !cocooned() && super.shouldDropLoot(level); }

    @Override protected void tickDeath() {
        // Replaces the host's death tick with `BeastKit.quietDeath`.
        com.pelvanor.tempest.entity.beast.BeastKit.quietDeath(this, 24, 0xeee6d2);
    }

    // Crawl pace handed to the gait helper.
    static double CRAWL_BPS = 0.144;

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Checked in order: death, then cocoon, then the crawl or idle gait from `BeastKit.gait`,
        // with a 4-tick blend between them.
        controllers.add(new AnimationController<>("base", 4, s -> {
            s.setControllerSpeed(1.0f);
            if (isDeadOrDying()) return s.setAndContinue(DIE);
            if (cocooned()) return s.setAndContinue(COCOON_LOOP);
            return com.pelvanor.tempest.entity.beast.BeastKit.gait(s, this, IDLE, CRAWL, null, CRAWL_BPS, CRAWL_BPS, 99.0);
        }));
        // Its state handler always returns STOP, so this controller plays only the named
        // animations fired through `triggerAnim`.
        controllers.add(new AnimationController<>("action", 0, s -> PlayState.STOP)
                .triggerableAnim("spit", RawAnimation.begin().thenPlay("attack.spit"))
                .triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt"))
                .triggerableAnim("nip", RawAnimation.begin().thenPlay("attack.nip"))
                .triggerableAnim("curl", RawAnimation.begin().thenPlay("misc.curl")));
    }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation CRAWL = RawAnimation.begin().thenLoop("move.crawl");
    private static final RawAnimation COCOON_LOOP = RawAnimation.begin().thenLoop("misc.cocoon");
    /**
     * Plays the death animation once and holds its last frame.
     */
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
