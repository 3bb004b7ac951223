/*
 * Gives the LesserDragon base an elemental breath attack, heavier stats and its own sounds. A
 * breath starts either on the ground path, where pickGroundAttack chooses "breath", onAttackStart
 * stamps the clip start and landAttack calls breathe, or directly from airAttack in flight.
 * breathe arms breathTicks, the 240-tick breathWait cooldown and a visual cue. On each server
 * tick, tick() counts breathWait down and breathTick advances the breath, damaging entities in a
 * cone from mouth() along aim() every fourth tick once the clip reaches its pour. mouth() follows
 * ArchBreathTrack rows indexed by ticks since the clip began, or else a fixed offset.
 */
package com.pelvanor.tempest.entity.beast.dragon;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.pelvanor.tempest.skill.SkillBurn;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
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

public class Archdragon extends LesserDragon {

    public static final int EP = 150_000;

    private static final WildDragon.Spec SPEC = new WildDragon.Spec(0.7, 1.35, 0.035, 64.0, 40.0, 14.0, 24.0, 5.0, 24.0f, 140, 40, true, 2400);

    static final double BREATH_REACH = 28.0;
    static final double BREATH_COS = Math.cos(Math.toRadians(14.0));
    static final int BREATH_DRAW = 18;
    static final int BREATH_POUR = 40;
    static final double MOUTH_FWD = 19.0;
    static final double MOUTH_UP = 11.0;

    private final ArchElement element;
    /**
     * -1 means no breath is running; breathe sets 0 and breathTick counts up past BREATH_DRAW +
     * BREATH_POUR (58) before resetting it.
     */
    private int breathTicks = -1;
    /**
     * Cooldown in ticks, set to 240 by each breath and counted down only on the server;
     * pickGroundAttack and airAttack both need it at zero or below.
     */
    private int breathWait;
    /**
     * tickCount at which the breath clip started; clipTick measures from it, so it must be stamped
     * whenever the clip is triggered.
     */
    private int breathAnimAt;
    static final int CLIP_LAG = 4;
    static final int POUR_CLIP = 21;
    private @Nullable LivingEntity breathAt;
    private Footsteps.@Nullable Gait steps;

    public Archdragon(EntityType<? extends Archdragon> type, Level level, ArchElement element) {
        super(type, level);
        this.element = element;
        this.xpReward = 200;
    }

    public ArchElement element() {
        return element;
    }

    public static AttributeSupplier.Builder attributes() {
        return createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 320.0)
                .add(Attributes.ARMOR, 20.0)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0)
                .add(Attributes.ATTACK_DAMAGE, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.FOLLOW_RANGE, 80.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.STEP_HEIGHT, 3.5);
    }

    @Override
    protected WildDragon.Spec spec() {
        return SPEC;
    }

    @Override
    protected String[] looks() {
        return element.looks;
    }

    @Override
    protected double bulk() {
        return 1.625;
    }

    @Override
    protected double walkBps() {
        // Scales walking speed with model size; FIRE at scale 6.2 gives 7 × 6.2 / 16 / 1.17 ≈
        // 2.32.
        return 7.0 * element.modelScale / 16.0 / 1.1700000000000002;
    }

    @Override
    protected @Nullable String pickGroundAttack(LivingEntity target, double gap) {
        Vec3 to = target.position().subtract(position()).multiply(1, 0, 1);
        // Ahead means the horizontal direction to the target lies within about 45° of the facing
        // (dot above 0.7); a target straight above or below gives a near-zero vector and never
        // counts.
        boolean ahead = to.lengthSqr() > 0.0001 && Vec3.directionFromRotation(0, getYRot()).dot(to.normalize()) > 0.7;
        // Breath is picked one time in three, only between 6 and 24 blocks and with breathWait
        // cleared; otherwise the base class chooses.
        if (breathes() && ahead && breathWait <= 0 && gap > 6.0 && gap < 24.0 && random.nextInt(3) == 0) return "breath";
        return super.pickGroundAttack(target, gap);
    }

    @Override
    protected int[] attackTiming(String attack) {
        if (attack.equals("breath")) return new int[]{1, 64};
        return super.attackTiming(attack);
    }

    @Override
    protected int attackCooldown(String attack) {
        // This 40-tick attack cooldown is separate from the 240-tick breathWait that gates the
        // next breath.
        return attack.equals("breath") ? 40 : super.attackCooldown(attack);
    }

    @Override
    protected void landAttack(ServerLevel level, String attack, @Nullable LivingEntity target) {
        if (attack.equals("breath")) breathe(level, target);
        else super.landAttack(level, attack, target);
    }

    @Override
    protected boolean airAttack(ServerLevel level, LivingEntity target) {
        // Declines half the time even when ready, and never starts over a breath already running.
        if (!breathes() || breathWait > 0 || breathTicks >= 0 || random.nextInt(2) == 0) return false;
        // distanceTo measures from the entity position, so this 34-block limit is looser than the
        // 28-block cone measured from the mouth.
        if (distanceTo(target) > BREATH_REACH + 6.0) return false;
        breathe(level, target);
        return true;
    }

    private void breathe(ServerLevel level, @Nullable LivingEntity target) {
        breathTicks = 0;
        breathAt = target;
        breathWait = 240;
        // On the ground, onAttackStart stamps breathAnimAt for the breath attack, so only the
        // flying path triggers the clip and stamps it here.
        if (flying()) {
            triggerAnim("action", "breath");
            breathAnimAt = tickCount;
        }
        playSound(Dragons.ARCH_BREATH, 6f, element == ArchElement.ICE ? 0.8f : 1.0f);
        // The cue lives BREATH_DRAW + 40 = 58 ticks, the span breathTick runs, and is aimed from
        // the current mouth along aim().
        Vfx.Cue cue = Vfx.at(level, breathKind(), mouth()).entity(this).dir(aim())
                .size(BREATH_REACH).param(18.0)
                .life(BREATH_DRAW + 40);
        if (target != null) cue = cue.target(target);
        cue.send();
    }

    protected boolean breathes() {
        return true;
    }

    private int clipTick() {
        // Ticks into the clip minus a four-tick lag, never negative; with the clip started at tick
        // 1000, tick 1030 gives 26, past POUR_CLIP 21, so damage can land.
        return Math.max(0, tickCount - breathAnimAt - CLIP_LAG);
    }

    @Override
    protected void onAttackStart(ServerLevel level, String attack) {
        if (attack.equals("breath")) breathAnimAt = tickCount;
        super.onAttackStart(level, attack);
    }

    @Override
    protected boolean holdingFlight() {
        return breathing();
    }

    protected Vfx.Kind breathKind() {
        return switch (element) {
            case ICE -> Vfx.Kind.DRAGON_FROST_BREATH;
            default -> Vfx.Kind.DRAGON_FIRE_BREATH;
        };
    }

    /**
     * Runs once per caught entity per damage step; the follow-up effects apply only when the hurt
     * call returns true.
     */
    protected void breathHit(ServerLevel level, LivingEntity e) {
        switch (element) {
            case ICE -> {
                if (e.hurtServer(level, level.damageSources().source(DamageTypes.FREEZE, this), 5f)) {
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 4 * 20, 2));
                    // Adds 40 frozen ticks per hit but caps the total at 120 above the freeze
                    // threshold; with a threshold of 140 and 250 already frozen, the result is
                    // min(260, 290) = 260.
                    if (e.canFreeze()) e.setTicksFrozen(Math.min(e.getTicksRequiredToFreeze() + 6 * 20, e.getTicksFrozen() + 2 * 20));
                }
            }
            default -> {
                if (e.hurtServer(level, level.damageSources().source(DamageTypes.IN_FIRE, this), 6f)) {
                    SkillBurn.ignite(e, 5f, SkillBurn.Style.DRAGON);
                }
            }
        }
    }

    @Override
    public boolean canFreeze() {
        // Ice archdragons never freeze; the others defer to the base rule.
        return element != ArchElement.ICE && super.canFreeze();
    }

    // Uses the baked breath track when present, otherwise a fixed offset in front of the body.
    Vec3 mouth() {
        ArchBreathTrack track = ArchBreathTrack.of(element);
        if (track != null) {
            int tick = clipTick();
            // Bank comes from this tick's body turn times three, negated and clamped to ±35°; a 5°
            // turn gives -15°.
            float bank = flying() ? Mth.clamp(-Mth.wrapDegrees(yBodyRot - yBodyRotO) * 3f, -35f, 35f) : 0f;
            return track.mouth(tick, position(), yBodyRot, flying(), getXRot(),
                    Mth.wrapDegrees(getYHeadRot() - yBodyRot), bank);
        }
        Vec3 fwd = Vec3.directionFromRotation(0, yBodyRot);
        return position().add(fwd.scale(MOUTH_FWD)).add(0, MOUTH_UP, 0);
    }

    private Vec3 aim() {
        Vec3 m = mouth();
        // A live target draws the aim to its mid-height; with none, or one at the mouth, the
        // breath points 30° (flying) or 15° (ground) below the facing yaw.
        if (breathAt != null && breathAt.isAlive()) {
            Vec3 to = breathAt.position().add(0, breathAt.getBbHeight() * 0.5, 0).subtract(m);
            if (to.lengthSqr() > 1e-3) return to.normalize();
        }
        return Vec3.directionFromRotation(flying() ? 30f : 15f, getYRot());
    }

    private void breathTick(ServerLevel level) {
        if (breathTicks < 0) return;
        breathTicks++;
        // Ends after 58 ticks or on death, clearing the target so aim() falls back to the fixed
        // angle.
        if (breathTicks > BREATH_DRAW + BREATH_POUR || !isAlive()) {
            breathTicks = -1;
            breathAt = null;
            return;
        }
        // Damage falls only on every fourth tick once the clip passes POUR_CLIP, so one breath
        // gives at most 14 steps (breathTicks 4 to 56).
        if (clipTick() < POUR_CLIP || breathTicks % 4 != 0) return;
        Vec3 m = mouth();
        Vec3 way = aim();
        // The box is grown by 47 blocks so that entities near a mouth placed far ahead of the body
        // are found; the exact reach check follows. Self, dead entities, other wild dragons and
        // creative or spectator players are skipped.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(BREATH_REACH + 19.0),
                e -> e != this && e.isAlive()
                        && !(e instanceof WildDragon)
                        && !(e instanceof Player p && (p.isCreative() || p.isSpectator())))) {
            Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(m);
            double len = to.length();
            if (len > BREATH_REACH || len < 1e-3) continue;
            // The cone widens slightly toward the mouth.
            if (to.scale(1 / len).dot(way) < BREATH_COS - 0.04 * (BREATH_REACH - len) / BREATH_REACH) continue;
            breathHit(level, e);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel level) {
            if (breathWait > 0) breathWait--;
            breathTick(level);
        }
    }

    @Override
    protected AnimationController<LesserDragon> actions() {
        return super.actions()
                .triggerableAnim("breath", RawAnimation.begin().thenPlay("attack.breath"));
    }

    @Override
    protected SoundEvent tailSound() {
        return Dragons.ARCH_TAIL;
    }

    @Override
    protected SoundEvent biteSound() {
        return Dragons.ARCH_BITE;
    }

    @Override
    protected SoundEvent roarSound() {
        return Dragons.ARCH_ROAR;
    }

    @Override
    protected SoundEvent diveSound() {
        return Dragons.ARCH_DIVE;
    }

    @Override
    protected Footsteps.Gait steps() {
        // Built once and reused, since walkBps depends only on the element.
        if (steps == null) steps = Footsteps.Gait.walk(Footsteps.Family.HEAVY, walkBps(), 1.8, 4).plainSpeed();
        return steps;
    }

    @Override
    protected float stepSize() {
        return 2.6f;
    }

    @Override
    protected SoundEvent wingSound() {
        return Dragons.ARCH_WINGS;
    }

    @Override
    protected SoundEvent landSound() {
        return Dragons.ARCH_LAND;
    }

    @Override
    protected SoundEvent takeoffSound() {
        return Dragons.ARCH_TAKEOFF;
    }

    @Override
    protected SoundEvent glideSound() {
        return Dragons.ARCH_GLIDE;
    }

    @Override
    protected float flightVolume() {
        return 9f;
    }

    @Override
    protected SoundEvent strikeSound() {
        return Dragons.ARCH_STRIKE;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return Dragons.ARCH_GROWL;
    }

    @Override
    protected float getSoundVolume() {
        return 5f;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return Dragons.ARCH_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return Dragons.ARCH_DEATH;
    }

    @Override
    protected int deathTicks() {
        return 46;
    }

    public Vec3 testMouth() {
        return mouth();
    }

    public Vec3[] testMouthVariants() {
        ArchBreathTrack track = ArchBreathTrack.of(element);
        if (track == null) return null;
        int tick = clipTick();
        float bank = flying() ? Mth.clamp(-Mth.wrapDegrees(yBodyRot - yBodyRotO) * 3f, -35f, 35f) : 0f;
        // One mouth position for each signs value 0 to 15, covering every combination of the four
        // sign flips.
        Vec3[] out = new Vec3[16];
        for (int sgn = 0; sgn < 16; sgn++)
            out[sgn] = track.mouth(tick, position(), yBodyRot, flying(), getXRot(),
                    Mth.wrapDegrees(getYHeadRot() - yBodyRot), bank, sgn);
        return out;
    }

    public int testClipTick() {
        return breathing() ? clipTick() : -1;
    }

    public String testMouthState() {
        return String.format(Locale.ROOT,
                "feet %.1f %.1f %.1f, body yaw %.1f, head yaw %.1f, pitch %.1f, flying %s, breath tick %d, clip tick %d",
                getX(), getY(), getZ(), yBodyRot, Mth.wrapDegrees(getYHeadRot() - yBodyRot), getXRot(),
                flying(), breathTicks, clipTick());
    }

    public void testBreathe(ServerLevel level) {
        // On the ground no attack-start hook runs, so this clears the cooldown, triggers the clip
        // and stamps breathAnimAt itself before breathing.
        if (flying()) breathe(level, getTarget());
        else {
            breathWait = 0;
            triggerAnim("action", "breath");
            breathAnimAt = tickCount;
            breathe(level, getTarget());
        }
    }

    public boolean breathing() {
        return breathTicks >= 0;
    }
}
