/*
 * Runs a short-lived flying double that circles a foe, claws it up close, strides through it, and
 * disappears when hit, when it outlives its span, or when its Ifrit stops fighting. All behaviour
 * runs in the server tick customServerAiStep. It first checks whether the double should end, then
 * picks a foe. If a move is running, it advances that move using the shared move and moveTicks
 * counters; otherwise it calls hover and may start a claw or call dash. ring sets the foe, orbit
 * angle and optional one-shot stride tick, and burst removes the double with ash effects.
 */
package com.pelvanor.tempest.boss.ifrit;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.boss.BossAdd;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * An ash double of Ifrit: it circles its foe, claws up close, strides
 * through it, and disperses into ash when struck.
 */
public class IfritDouble extends Monster implements GeoEntity, BossAdd {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("move.fly");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Nullable
    private UUID boss;

    /**
     * Both cooldowns count down by one each server tick, so the first claw can come after 20 ticks
     * and the first stride after 50.
     */
    private int clawCd = 20;
    private int strideCd = 50;
    /**
     * 0 means no move is running, and only then can a new claw or stride start.
     */
    private int move;          // 1 claw, 2 stride
    /**
     * Ticks since the current move began; claw start and dash reset it to 0.
     */
    private int moveTicks;
    /**
     * Start and end of the current stride, set by dash and interpolated over 8 ticks.
     */
    private Vec3 from = Vec3.ZERO;
    private Vec3 to = Vec3.ZERO;
    /**
     * Orbit angle in radians, raised by 0.012 per hover tick with a foe, so a full circle takes
     * about 524 ticks.
     */
    private double ringAngle;
    // When >= 0, this double strides once at this tick instead of clawing,
    // then disperses as soon as that stride lands.
    private int dashAt = -1;
    /**
     * Preferred foe, used while it is alive and in the same level; otherwise the nearest player is
     * used.
     */
    @Nullable
    private LivingEntity ringFoe;

    public IfritDouble(EntityType<? extends IfritDouble> type, Level level) {
        super(type, level);
        // It never despawns (see removeWhenFarAway), so its life ends through the tick checks and
        // hurtServer instead.
        setPersistenceRequired();
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.27D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.STEP_HEIGHT, 1.5D);
    }

    @Nullable
    @Override
    public UUID bossUuid() {
        return this.boss;
    }

    @Override
    public void setBossUuid(@Nullable UUID boss) {
        this.boss = boss;
    }

    public void ring(LivingEntity foe, double angle, int dashAt) {
        this.ringFoe = foe;
        this.ringAngle = angle;
        this.dashAt = dashAt;
        // 1000 ticks exceeds the 900-tick lifetime, so the countdown cannot reach zero before the
        // double bursts.
        if (dashAt >= 0) this.strideCd = 1000;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // With no boss UUID only the 900-tick limit applies; burst is called without the wave, so
        // foes take no damage.
        if (tickCount > 900 || (this.boss != null
                && (!(level.getEntity(this.boss) instanceof Ifrit ifrit)
                || !ifrit.isAlive() || !ifrit.fighting()))) {
            // Outlived its span, or the real Ifrit is gone/idle — dispel the ash.
            burst(level, false);
            return;
        }

        // The mantle effect lasts 100 ticks and is resent every 95, so each one overlaps the next.
        if (this.tickCount % 95 == 0) {
            Vfx.at(level, Vfx.Kind.IFRIT_MANTLE, this.position())
                    .entity(this).life(100).send();
        }

        this.clawCd--;
        this.strideCd--;

        LivingEntity foe = this.ringFoe != null && this.ringFoe.isAlive()
                && this.ringFoe.level() == level
                ? this.ringFoe : level.getNearestPlayer(this, 24.0D);
        // A player who is not a foe clears the target instead of being circled.
        if (foe != null && !Ifrit.foeOf(this, foe)) foe = null;
        this.setTarget(foe);

        // The stride fires only on exactly tick dashAt and only if no move is running; with spent
        // set it aims at the foe's feet.
        if (this.dashAt >= 0 && this.tickCount == this.dashAt && this.move == 0) {
            dash(level, foe, true);
        }

        if (this.move != 0) {
            this.moveTicks++;
            // The claw lands on tick 9 and reaches 4.6 blocks, more than the 2.6 needed to start
            // it, so a foe that backed off slightly is still hit.
            if (this.move == 1 && this.moveTicks == 9 && foe != null
                    && this.distanceTo(foe) < 4.6D) {
                Ifrit.scorch(level, this, foe, 6.0F, 2.0F);
            }
            if (this.move == 2 && this.moveTicks <= 8) {
                // Moves one eighth of the path per tick: from (0,0,0) to (8,0,0) it stands at x=1
                // on tick 1 and at x=8 on tick 8. Zeroing velocity keeps leftover hover momentum
                // from pulling it off the line.
                Vec3 p = this.from.lerp(this.to, this.moveTicks / 8.0);
                this.teleportTo(p.x, p.y, p.z);
                this.setDeltaMovement(Vec3.ZERO);
                // Runs on every travel tick, so a foe that overlaps the double for several ticks
                // is scorched on each of them.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        this.getBoundingBox().inflate(0.8), e -> Ifrit.foeOf(this, e))) {
                    Ifrit.scorch(level, this, e, 4.0F, 2.0F);
                }
                if (this.moveTicks == 8 && this.dashAt >= 0) {
                    // A one-shot double fades out once its stride lands,
                    // without the burst wave.
                    Vfx.at(level, Vfx.Kind.IFRIT_DISPERSE, this.position())
                            .entity(this).size(this.getBbHeight()).param(1.0).life(20).send();
                    discard();
                    return;
                }
            }
            // A claw lasts 20 ticks and a stride 16; during stride ticks 9–16 the double hovers at
            // 0.25.
            if (this.moveTicks >= (this.move == 1 ? 20 : 16)) this.move = 0;
            if (this.move == 2 && this.moveTicks > 8) hover(level, foe, 0.25D);
            return;
        }

        hover(level, foe, this.dashAt >= 0 ? 0.15D : 0.2D);

        // One-shot doubles neither claw nor stride on their own.
        if (foe == null || this.dashAt >= 0) return;
        this.getLookControl().setLookAt(foe, 20.0F, 30.0F);
        double d = Ifrit.horizontal(this.position(), foe.position());
        // Claw range is horizontal under 2.6 with under 2.5 of height difference; the stride
        // starts at any distance once its cooldown expires.
        if (d < 2.6D && Math.abs(this.getY() - foe.getY()) < 2.5D && this.clawCd <= 0) {
            this.move = 1;
            this.moveTicks = 0;
            this.clawCd = 40;
            Vfx.at(level, Vfx.Kind.IFRIT_TELL, this.position())
                    .entity(this).param(0.0).life(9).send();
            triggerAnim("action", "claw");
        } else if (this.strideCd <= 0) {
            dash(level, foe, false);
        }
    }

    private void dash(ServerLevel level, @Nullable LivingEntity foe, boolean spent) {
        if (foe == null) return;
        this.move = 2;
        this.moveTicks = 0;
        // The next stride waits 90 to 139 ticks.
        this.strideCd = 90 + this.random.nextInt(50);
        this.from = this.position();
        // Ordinary strides aim 0.4 above the foe's feet.
        this.to = foe.position().add(0.0D, spent ? 0.0D : 0.4D, 0.0D);
        triggerAnim("action", "stride");
        Vfx.at(level, Vfx.Kind.IFRIT_STRIDE, this.from)
                .entity(this).dir(this.to.subtract(this.from)).life(16).send();
        this.playSound(IfritBoss.SOUND_WHOOSH, 1.8F, 0.85F + this.random.nextFloat() * 0.15F);
    }

    private void hover(ServerLevel level, @Nullable LivingEntity foe, double speed) {
        Vec3 want;
        if (foe == null) {
            want = this.position();
        } else {
            this.ringAngle += 0.012D;
            // The orbit point is 6.5 blocks from the foe. It is dropped to the ground there and
            // lifted 2.6 ± 0.3, and the bob phase is offset by entity id.
            Vec3 p = foe.position().add(Math.cos(this.ringAngle) * 6.5D, 0.0D,
                    Math.sin(this.ringAngle) * 6.5D);
            want = Ifrit.ground(level, new Vec3(p.x, foe.getY(), p.z))
                    .add(0.0D, 2.6D + 0.3D * Math.sin(this.tickCount * 0.07D + this.getId()), 0.0D);
            // Uses the game's yaw convention, where 0 faces +Z: a foe due east (+X) gives
            // atan2(-1, 0) = -90°.
            float yaw = (float) Math.toDegrees(Math.atan2(-(foe.getX() - this.getX()),
                    foe.getZ() - this.getZ()));
            this.setYRot(yaw);
            this.setYBodyRot(yaw);
            this.setYHeadRot(yaw);
        }
        Vec3 d = want.subtract(this.position());
        double len = d.length();
        // The push is capped at speed and at 30% of the remaining gap. At 0.4 blocks away the push
        // is 0.12 instead of 0.2, so it eases in, and under 0.03 blocks it stops pushing.
        Vec3 v = len < 0.03D ? Vec3.ZERO : d.scale(Math.min(speed, len * 0.3D) / len);
        // Blends 65% of the old velocity with 35% of the new push, smoothing turns.
        this.setDeltaMovement(this.getDeltaMovement().scale(0.65D).add(v.scale(0.35D)));
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Any hit dispels the ash double, except hits from Ifrit or another
        // double; damage that bypasses invulnerability is handled normally.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurtServer(level, source, amount);
        }
        // Zero-damage or friendly hits are refused and it survives; any other positive hit bursts
        // it whatever the amount, so its health is not lowered.
        if (amount <= 0.0F || source.getEntity() instanceof Ifrit
                || source.getEntity() instanceof IfritDouble) return false;
        burst(level, true);
        return true;
    }

    private void burst(ServerLevel level, boolean wave) {
        // Guards against a second call after removal repeating the effects and wave.
        if (this.isRemoved()) return;
        Vfx.at(level, Vfx.Kind.IFRIT_DISPERSE, this.position())
                .entity(this).size(this.getBbHeight()).param(1.0).life(20).send();
        if (wave) {
            // The wave scorches foes within 3 blocks of its bounding box.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    this.getBoundingBox().inflate(3.0),
                    e -> Ifrit.foeOf(this, e))) {
                Ifrit.scorch(level, this, e, 3.0F, 2.0F);
            }
        }
        discard();
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A reloaded double has outlived its span and bursts on its next tick.
        this.tickCount = 1000;
    }

    @Override
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("base", 6, this::base));
        // This controller returns STOP, so it plays only the triggered claw and stride animations.
        controllers.add(new AnimationController<>("action", 2, test -> PlayState.STOP)
                .triggerableAnim("claw", RawAnimation.begin().thenPlay("attack.claw"))
                .triggerableAnim("stride", RawAnimation.begin().thenPlay("attack.stride")));
    }

    // Floats, so no footstep sounds.
    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    private PlayState base(AnimationTest<IfritDouble> test) {
        double dx = this.getX() - this.xo;
        double dz = this.getZ() - this.zo;
        // Squared horizontal movement per tick: above 0.03 (about 0.17 blocks) plays fly, above
        // 0.0004 (0.02 blocks) plays walk, else idle.
        double v = dx * dx + dz * dz;
        return test.setAndContinue(v > 0.03D ? FLY : v > 0.0004D ? WALK : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    protected boolean shouldDropLoot(ServerLevel level) {
        return false;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        super.remove(reason);
    }
}
