package com.pelvanor.tempest.entity.insect;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.entity.beast.BeastKit;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Insectoid Ant - mandibles and a corrosive sting. 6500 EP.
 *
 * <p>Three strikes. {@code bite} is the routine close-range one. {@code acid} is a ranged sting that
 * wears down the target's armour and carries a cooldown. {@code clamp} is a heavier close-range crush
 * that slows the target, favoured when other ants are already on the same target.
 *
 * <p>{@code threat} is the alarm: every ant in range piles onto the source ({@link #rally}).
 */
public class InsectoidAnt extends InsectoidMob {

    public static final int EP = 6500;
    /** Alarm-radius. */
    public static final double CALL_RANGE = 16.0;

    /**
     * ciliaRgb checks only for "bronze", so any other look, "gunmetal" included, gets the second
     * colour.
     */
    private static final String[] LOOKS = {"gunmetal", "bronze"};

    /** Mandible bite. */
    static final BeastKit.Strike BITE = new BeastKit.Strike("bite", 6, 14, 1.3, 12);
    /** Acid sting, used from range and on a cooldown. */
    static final BeastKit.Strike ACID = new BeastKit.Strike("acid", 9, 20, 6.0, 14);
    /** Mandible crush; slows the target. */
    static final BeastKit.Strike CLAMP = new BeastKit.Strike("clamp", 8, 30, 1.3, 14);

    public static final int HOLD_TICKS = 20;

    /** Acid - durability lost by each worn armour piece per landed hit. */
    public static final int ACID_WEAR = 6;
    /** Acid - damage multiplier of a landed hit. */
    public static final float ACID_MULT = 0.6F;

    /**
     * "call" is not a strike, so testMove sends it on to perform.
     */
    public static final String[] MOVES = {"bite", "call", "acid", "clamp"};

    /** Cooldowns in ticks before the acid and clamp strikes may be picked again. */
    private int acidIn = 40, clampIn = 30;
    /** Ticks since the last call; a new call needs at least 120. */
    private int sinceCall = 999;

    /**
     * Built on the first steps() call and then shared by every ant.
     */
    private static Footsteps.Gait STEPS;

    public InsectoidAnt(EntityType<? extends InsectoidAnt> type, Level level) {
        super(type, level);
        this.xpReward = 12;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 51.0)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.FOLLOW_RANGE, 28.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    public String[] looks() {
        return LOOKS;
    }

    @Override
    public float magicTaken() {
        return 0.7F;
    }

    @Override
    public int ciliaRgb() {
        // This colour also tints the call effect in rally.
        return look().equals("bronze") ? 0x9CF0B0 : 0xB48CFF;
    }

    @Override
    protected BeastKit.StrikeGoal<InsectoidAnt> strikes() {
        return new BeastKit.StrikeGoal<>(this, 1.3, new BeastKit.Striker<>() {
            @Override
            public BeastKit.Strike pick(InsectoidAnt a, LivingEntity target, double gap) {
                // No strike is picked while forming() holds.
                if (a.forming()) {
                    return null;
                }
                // The in-reach branch comes first, so inside bite reach the acid is never picked,
                // even when its cooldown is over.
                if (gap <= BITE.reach()) {
                    // in reach: the crush when other ants are already on the target (or by chance), else a bite
                    boolean mates = !a.level().getEntitiesOfClass(InsectoidAnt.class,
                            target.getBoundingBox().inflate(4.0),
                            m -> m != a && m.isAlive() && m.getTarget() == target).isEmpty();
                    // While clampIn is above zero this always falls through to a plain bite, which
                    // has no cooldown. The 1-in-4 roll is made only when no mates were found.
                    if (a.clampIn <= 0 && (mates || a.random.nextInt(4) == 0)) {
                        return CLAMP;
                    }
                    return BITE;
                }
                // Acid fires only from 2.5 out. A target between bite reach and 2.5, or any target
                // while acidIn is still running, gets no strike.
                if (a.acidIn <= 0 && gap >= 2.5 && gap <= ACID.reach()) {
                    return ACID;
                }
                return null;
            }

            @Override
            public void begin(InsectoidAnt a, LivingEntity target, BeastKit.Strike strike) {
                if (strike == ACID) {
                    // Cooldowns start when the strike begins: acid waits 90 to 129 ticks, clamp
                    // 100 to 139.
                    a.acidIn = 90 + a.random.nextInt(40);
                }
                if (strike == CLAMP) {
                    a.clampIn = 100 + a.random.nextInt(40);
                }
                // The click plays for every strike, bite included.
                a.playSound(Insectoids.ANT_CLICK, 1.0F, 1.1F);
            }

            @Override
            public void land(InsectoidAnt a, LivingEntity target, BeastKit.Strike strike) {
                if (strike == ACID) {
                    a.acid(target);
                } else if (strike == CLAMP) {
                    a.clamp(target);
                } else {
                    a.bite(target);
                }
            }
        });
    }

    /** Mandible bite: a short snap, the jaws shown closing at the target. */
    public void bite(@Nullable LivingEntity target) {
        if (level() instanceof ServerLevel level) {
            // The aim point is 40% of the target's height above its feet. With no target, the
            // effect is placed in front of the ant.
            Vec3 at = target != null ? target.position().add(0, target.getBbHeight() * 0.4, 0)
                    : front(0.9, 0.6);
            playSound(Insectoids.ANT_BITE, 1.1F, 0.9F + 0.2F * random.nextFloat());
            // The direction uses the yaw with a pitch of 0, so the snap always points level.
            Vfx.at(level, Vfx.Kind.INSECT_SNAP, at).dir(Vec3.directionFromRotation(0, getYRot()))
                    .size(1.0).param(0).life(10).send();
            if (target != null) {
                hit(level, target, 1.0F);
            }
        }
    }

    /** Where the acid sting fires from. */
    private Vec3 abdomenTip() {
        return front(0.2, getBbHeight() * 0.3);
    }

    /** Acid sting: a shot from the abdomen at the target, a reduced hit that also wears down every
        armour piece it wears. */
    public void acid(@Nullable LivingEntity target) {
        if (level() instanceof ServerLevel level) {
            Vec3 from = abdomenTip();
            // Aims at the centre of the target's box; without a target, the point lies farther
            // ahead than the bite's.
            Vec3 at = target != null ? target.getBoundingBox().getCenter() : front(5.0, 0.6);
            playSound(Insectoids.ANT_ACID, 1.3F, 0.9F + 0.2F * random.nextFloat());
            Vfx.at(level, Vfx.Kind.INSECT_STING, from).dir(at.subtract(from)).size(1.0)
                    .param(1.0).life(8).send();
            if (target != null) {
                // Damage is scaled to 0.6, and the armour wear is passed to hit as the follow-up
                // for the struck entity.
                hit(level, target, ACID_MULT, t -> {
                    // Only the four armour slots are worn down; held items are untouched. Each
                    // worn piece loses ACID_WEAR (6) durability per hit.
                    for (EquipmentSlot s : new EquipmentSlot[]
                            {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                        ItemStack stack = t.getItemBySlot(s);
                        // Empty slots and items that cannot take damage are skipped.
                        if (!stack.isEmpty() && stack.isDamageableItem()) {
                            stack.hurtAndBreak(ACID_WEAR, t, s);
                        }
                    }
                });
            }
        }
    }

    /** Mandible crush: the jaws snap shut on the target, and a strong Slowness rides with the hit. */
    public void clamp(@Nullable LivingEntity target) {
        if (level() instanceof ServerLevel level) {
            Vec3 at = target != null ? target.position().add(0, target.getBbHeight() * 0.4, 0)
                    : front(0.9, 0.6);
            playSound(Insectoids.ANT_CLAMP, 1.3F, 0.9F + 0.2F * random.nextFloat());
            Vfx.at(level, Vfx.Kind.INSECT_SNAP, at).dir(Vec3.directionFromRotation(0, getYRot()))
                    .size(1.2).param(0).life(20).send();
            if (target != null) {
                // Slowness lasts 20 ticks at amplifier 6, which is Slowness VII. The hit itself is
                // scaled to 0.7.
                hit(level, target, 0.7F, t -> t.addEffect(
                        new MobEffectInstance(MobEffects.SLOWNESS, 20, 6), this));
            }
        }
    }

    /** Test hook: target {@code target} and play a move. Strikes run their tell and land on contact;
        any other move goes through {@link #perform}. */
    public void testMove(String move, LivingEntity target) {
        // The target is set even for moves that end up in perform.
        setTarget(target);
        var s = switch (move) {
            case "bite" -> BITE;
            case "acid" -> ACID;
            case "clamp" -> CLAMP;
            default -> null;
        };
        if (s == null) {
            perform(move);
            return;
        }
        // This path skips pick and begin, so there is no range check, no cooldown is set and no
        // click plays. The strike lands on the given target wherever it is at contact.
        triggerAnim("action", s.anim());
        Tells.begin(this, s.anim(), s.contact());
        show.schedule(s.contact(), () -> {
            if (s == ACID) {
                acid(target);
            } else if (s == CLAMP) {
                clamp(target);
            } else {
                bite(target);
            }
        });
    }

    /** Alarm: every ant within {@link #CALL_RANGE} piles onto {@code attacker}. */
    public void rally(@Nullable LivingEntity attacker) {
        // Does nothing on the client, or within 120 ticks of the last call.
        if (!(level() instanceof ServerLevel level) || sinceCall < 120) {
            return;
        }
        // The counter restarts before the null check, so a call with no attacker still uses up the
        // cooldown.
        sinceCall = 0;
        triggerAnim("action", "threat");
        playSound(Insectoids.ANT_CALL, 1.4F, 1.0F);
        Vfx.at(level, Vfx.Kind.INSECT_CALL, position()).entity(this).color(ciliaRgb()).life(28).send();
        if (attacker == null) {
            return;
        }
        // Range is measured from this ant's box. Ants already on the attacker are left alone; all
        // others switch, even ones fighting something else.
        for (InsectoidAnt mate : level.getEntitiesOfClass(InsectoidAnt.class,
                getBoundingBox().inflate(CALL_RANGE), m -> m != this && m.isAlive())) {
            if (mate.getTarget() == null || mate.getTarget() != attacker) {
                mate.setTarget(attacker);
            }
        }
        setTarget(attacker);
    }

    @Override
    public void tick() {
        super.tick();
        // Capped at 999, which is also the start value, so a new ant can call at once and the
        // counter never overflows.
        if (sinceCall < 999) {
            sinceCall++;
        }
        // Strike cooldowns count down only on the server, while sinceCall counts on both sides.
        if (!level().isClientSide()) {
            if (acidIn > 0) {
                acidIn--;
            }
            if (clampIn > 0) {
                clampIn--;
            }
        }
    }

    /** Being hurt by anything but another insectoid raises the alarm. */
    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        // Damage is applied first, so a blow that kills the ant raises no alarm.
        super.actuallyHurt(level, source, amount);
        // getEntity() is the causing entity, so a shot rallies the ants onto the shooter. Damage
        // with no entity, or from any insectoid, raises no alarm.
        if (isAlive() && source.getEntity() instanceof LivingEntity by && !(by instanceof InsectoidMob)) {
            rally(by);
        }
    }

    @Override
    protected double meleeReach() {
        // Melee reach is the bite's reach, the same limit pick uses.
        return BITE.reach();
    }

    @Override
    public void perform(String action) {
        switch (action) {
            case "bite" -> {
                triggerAnim("action", "bite");
                // With no target, the bite only plays its sound and effect; nothing is hit.
                show.schedule(BITE.contact(), () -> bite(null));
            }
            // the call ignores its cooldown and alerts nobody onto a target
            case "threat", "call" -> {
                // Because rally then restarts the counter, a call from here blocks the next real
                // alarm for 120 ticks.
                sinceCall = 999;
                rally(null);
            }
            // Any other name, "acid" and "clamp" included, only plays its animation here.
            default -> triggerAnim("action", action);
        }
    }

    @Override
    protected void actions(AnimationController<InsectoidMob> action) {
        // These are the names that triggerAnim("action", ...) looks up for the three strikes.
        action.triggerableAnim("bite", RawAnimation.begin().thenPlay("attack.bite"))
                .triggerableAnim("acid", RawAnimation.begin().thenPlay("attack.acid"))
                .triggerableAnim("clamp", RawAnimation.begin().thenPlay("attack.clamp"));
    }

    @Override
    protected SoundEvent ambient() {
        return Insectoids.ANT_AMBIENT;
    }

    @Override
    protected SoundEvent hurt() {
        return Insectoids.ANT_HURT;
    }

    @Override
    protected SoundEvent death() {
        return Insectoids.ANT_DEATH;
    }

    @Override
    protected Footsteps.Gait steps() {
        if (STEPS == null) {
            STEPS = Footsteps.Gait.walk(Footsteps.Family.SKITTER, WALK_BPS, 0.55, 2)
                    .run(RUN_BPS, 0.32, 2, 2.62);
        }
        return STEPS;
    }

    /**
     * The same two speeds drive the footstep gait and walkBps and runBps.
     */
    static final double WALK_BPS = 1.33, RUN_BPS = 3.91;

    @Override
    protected double walkBps() {
        return WALK_BPS;
    }

    @Override
    protected double runBps() {
        return RUN_BPS;
    }
}
