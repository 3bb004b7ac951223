package com.pelvanor.tempest.entity.angel;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.pelvanor.tempest.entity.beast.BeastKit;
import com.pelvanor.tempest.entity.flight.DivePlan;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Angel — a flying spear-bearer with holy attacks. The moves are:
 *
 * <ul>
 *   <li>{@code thrust} — the base melee strike with the spear.</li>
 *   <li>{@code throw} — the spear is hurled at where the target is heading and hits after its
 *       flight time.</li>
 *   <li>{@code descend} — the angel rises, then dives at the target and strikes what it hits.</li>
 *   <li>{@code flare} — a burst of light: undead nearby are seared, other foes close by and in
 *       sight are slowed (players) or blinded (others) and shoved away.</li>
 * </ul>
 */
public class Angel extends AngelMob {
    /** Effective power. */
    public static final int EP = 8000;

    private static final Blow THRUST     = new Blow("thrust",     14, 7);
    private static final Blow THROW      = new Blow("throw",      20, 10);
    private static final RawAnimation THRUST_ANIM = RawAnimation.begin().thenPlay("attack.thrust");
    private static final RawAnimation THROW_ANIM  = RawAnimation.begin().thenPlay("attack.throw");

    private static final Blow DESCEND = new Blow("descend", 30, 10);
    private static final Blow FLARE   = new Blow("flare",   18, 8);
    private static final RawAnimation DESCEND_ANIM = RawAnimation.begin().thenPlay("attack.descend");
    private static final RawAnimation FLARE_ANIM   = RawAnimation.begin().thenPlay("attack.flare");

    /** Dive speed, in blocks per tick. */
    static final double DESCEND_SPEED = 1.15;
    /** What undead take from the flare. */
    static final double FLARE_UNDEAD = 5.0;
    /** Within this distance, living things in sight are slowed or blinded and shoved off the angel. */
    static final double FLARE_NEAR = 3.5;
    static final float DESCEND_MULT = 1.4F; // the dive lands harder than the thrust

    /** Radius of the flare's searing. */
    static final float FLARE_SEAR = 5.0F;

    /** The full menu, in the testbed's list. */
    public static final String[] MOVES = {"thrust", "throw", "descend", "flare"};

    private int descendWait = 60;
    private int flareWait = 40;
    private boolean descendHit; // set once the dive has struck something

    static final double SPEAR_SPEED = 1.6;
    static final double SPEAR_RANGE = 22.0;
    private int throwWait = 40;

    public Angel(EntityType<? extends Angel> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 50.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FLYING_SPEED, 0.55)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    // ---- its look, and the menu ----------------------------------------------------

    @Override public String look() { return "white"; }

    /** Flare — not as an opener, but when something is committed: hurt within the last two
     * seconds, two or more foes up close, or undead near. Otherwise the spear. */
    @Override
    public void startAttack(LivingEntity target) {
        // hurtWithin(40) is the two seconds named above. The flare can only be picked here once
        // its wait has run out.
        if (flareWait <= 0 && (hurtWithin(40) || pressing() >= 2 || undeadNear())) {
            flare();
            return;
        }
        begin(THRUST);
        playSound(Angels.SPEAR, 0.6F, 1.25F);
    }

    /** Descend when the target is close enough to be worth a dive; throw when it is further off. */
    @Override protected boolean farAttack(LivingEntity target, double distance) {
        // descend first, if there is room above to rise into
        if (descendWait <= 0 && distance >= 3 && distance <= 14 && getY() - target.getY() < 6
                && level().noCollision(this, getBoundingBox().move(0, 3.5, 0))) {
            descend(target);
            return true;
        }
        // then the throw — but only at range worth throwing at
        if (throwWait <= 0 && !(distance < 5) && !(distance > 22)) {
            hurl(target);
            return true;
        }
        return false;
    }

    /** How many foes are close enough to be counted against the angel. */
    private int pressing() {
        // A box test, not a sphere, so foes at the box corners count too.
        return level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(4), this::foe).size();
    }

    private boolean undeadNear() {
        // Any living undead counts here, not only foes.
        return !level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(5),
                e -> e.isAlive() && e.typeHolder().is(EntityTypeTags.UNDEAD)).isEmpty();
    }

    // ---- the moves -----------------------------------------------------------------

    /** The dive. */
    public void descend(LivingEntity target) {
        begin(DESCEND);
        // The next dive comes 140–199 ticks later. The flare waits 160–239 and the throw 70–109.
        descendWait = 140 + random.nextInt(60);
        // Reset so the recovery of this dive reflects only its own hits.
        descendHit = false;
        getLookControl().setLookAt(target, 30, 30);
        playSound(Angels.DIVE, 1.1F, 1.3F);
        if (level() instanceof ServerLevel server)
            Vfx.at(server, Vfx.Kind.ANGEL_LIGHT, position()).entity(this)
                    .size(getBbHeight()).param(3).life(DESCEND.length()).send();
    }

    /** Flare: a burst of light around the angel. */
    public void flare() {
        begin(FLARE);
        flareWait = 160 + random.nextInt(80);
    }

    // ---- the testbed's hand --------------------------------------------------------

    @Override public String[] moves() { return MOVES; }

    @Override
    public void testMove(String move, LivingEntity target) {
        setTarget(target);
        switch (move) {
            // Goes straight to the thrust, skipping the flare check in startAttack.
            case "thrust" -> startAttackNow();
            case "throw"  -> hurl(target);
            case "descend" -> descend(target);
            case "flare"   -> flare();
            default -> throw new IllegalArgumentException("angel has no move " + move);
        }
    }

    private void startAttackNow() {
        begin(THRUST);
        playSound(Angels.SPEAR, 0.6F, 1.25F);
    }

    // ---- its air -------------------------------------------------------------------

    /** Only the descend flies the body; everything else is planted and aims with the head. */
    @Override
    protected boolean steering() {
        return blow() == DESCEND;
    }


    public void hurl(LivingEntity target) {
        begin(THROW);
        throwWait = 70 + random.nextInt(40);
        getLookControl().setLookAt(target, 30, 30);
    }

    // ---- what the beats do -----------------------------------------------------------

    @Override
    protected void impact(Blow b, @Nullable LivingEntity target) {
        if (!(level() instanceof ServerLevel level)) return;

        if (b == FLARE) {
            flareBurst(level);
            return;
        }
        // Thrust and throw also need a target. Without one, the beat does nothing.
        if (b == DESCEND || target == null) return; // the dive strikes as the angel moves, not at the beat

        if (b == THROW) {
            Vec3 from = hand().add(0, 0.25, 0);
            Vec3 at = target.position().add(0, target.getBbHeight() * 0.55, 0)
                    .add(target.getDeltaMovement().scale(3)); // lead the target
            double dist = from.distanceTo(at);
            // Allows 4 blocks of slack past SPEAR_RANGE, so 26 blocks from the hand to the led
            // point.
            if (dist > SPEAR_RANGE + 4) return; // the target got out of range before the throw
            // For example, 16 blocks at 1.6 per tick gives 10 ticks. The same count is given to
            // the visual's life and to later.
            int flight = (int) Math.ceil(dist / SPEAR_SPEED);
            Vfx.at(level, Vfx.Kind.ANGEL_SPEAR, from).dir(at.subtract(from).normalize().scale(SPEAR_SPEED))
                    .entity(this).target(target).size(1.4F).param(0).life(flight).send();
            playSound(Angels.SPEAR, 1.2F, 1.0F);
            later(target, flight, 5.0F, at);
            return;
        }

        // 0.4 of slack on the reach. The light only shows when holyHit reports a hit.
        if (inReach(target, reach() + 0.4) && holyHit(level, target, (float) getAttributeValue(Attributes.ATTACK_DAMAGE), false)) {
            lightHit(level, target);
        }
    }

    private void flareBurst(ServerLevel level) {
        Vfx.at(level, Vfx.Kind.ANGEL_LIGHT, position()).entity(this)
                .size(getBbHeight()).param(FLARE_SEAR).life(14).send();
        playSound(Angels.FLARE, 1.6F, 1.0F);
        Vec3 c = position().add(0, getBbHeight() * 0.55, 0);

        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(FLARE_SEAR), this::foe)) {
            // Distance from the foe's box centre to a point at 55% of the angel's height.
            double d = e.getBoundingBox().getCenter().distanceTo(c);

            // Undead are seared out to 5 blocks with no line-of-sight check. Other foes must be
            // within 3.5 blocks and in sight.
            if (e.typeHolder().is(EntityTypeTags.UNDEAD)) {
                if (d > FLARE_SEAR) continue;
                Vfx.at(level, Vfx.Kind.UNDEAD_SEAR, e.position()).entity(e).size(e.getBbHeight()).param(0).life(22).send();
                holyHit(level, e, (float) FLARE_UNDEAD, true); // the light is what burns them
                continue;
            }

            if (d > FLARE_NEAR || !hasLineOfSight(e)) continue;
            if (e instanceof Player) {
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1), this);
            } else {
                e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0), this);
            }
            BeastKit.shove(e, 0.7, e.position().subtract(position()));
        }
    }


    // ---- the tick --------------------------------------------------------------------

    @Override
    public void aiStep() {
        super.aiStep();
        // Cooldowns and the dive run only on the server.
        if (!(level() instanceof ServerLevel level)) return;
        if (throwWait > 0) throwWait--;
        if (descendWait > 0) descendWait--;
        if (flareWait > 0) flareWait--;

        // the dive flies the body while it lasts
        if (blow() == DESCEND && isAlive()) steerDescend(level);
    }

    private void steerDescend(ServerLevel level) {
        int age = blowAge();
        LivingEntity t = getTarget();
        DivePlan dp = flight().dive();
        if (t != null) dp.watchPass(this, t);

        if (age < DESCEND.impact()) {
            // wind-up: rise, turning toward the mark
            setDeltaMovement(0, 0.34, 0);
            if (t != null) turnToward(t.position().subtract(position()));
            return;
        }

        // True on exactly one tick of the dive.
        if (age == DESCEND.impact()) dp.committedByMove();

        // The dive steers from the beat through age 24, and only until the first contact.
        if (!descendHit && t != null && t.isAlive() && age <= 24) {
            // Aim at where the target's mid-body will be by the time the dive reaches it.
            Vec3 mid = position().add(0, getBbHeight() * 0.5, 0);
            // The lead time is distance over 1.15. For example, 6.9 blocks gives 6 ticks.
            Vec3 aim = dp.lead(t, t.getBoundingBox().getCenter().distanceTo(mid) / DESCEND_SPEED)
                    .add(0, t.getBbHeight() * 0.5, 0);
            Vec3 to = dp.bodyFor(this, aim).subtract(position());
            // When the body is already on the aim point, this tick keeps its current motion.
            if (to.lengthSqr() < 1e-4) return;
            Vec3 v = to.normalize().scale(DESCEND_SPEED);
            setDeltaMovement(v);
            turnToward(v);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(0.7), this::foe)) {
                // Set on contact even if the strike does not land, so the next tick goes into
                // recovery. Every foe in the box this tick is struck.
                descendHit = true;
                float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * DESCEND_MULT;
                if (holyStrike(level, e, dmg, false, x -> BeastKit.shove(x, 0.9, v))) {
                    lightHit(level, e); // only a hit that lands lights
                }
                Vfx.at(level, Vfx.Kind.ANGEL_LIGHT, e.position()).size(1.6F).param(4).life(12).send();
            }
            return;
        }

        // recovery: back off and climb after a hit, otherwise slow down
        dp.moveDone();
        // 0.2 blocks per tick opposite the body's facing, plus a 0.22 climb. Without a hit, motion
        // decays by 0.7 each tick.
        Vec3 back = Vec3.directionFromRotation(0, yBodyRot).scale(-0.2);
        setDeltaMovement(descendHit ? back.add(0, 0.22, 0) : getDeltaMovement().scale(0.7));
    }

    @Override
    protected void attackAnims(AnimationController<AngelMob> attack) {
        attack.triggerableAnim("thrust", THRUST_ANIM)
              .triggerableAnim("throw", THROW_ANIM)
              .triggerableAnim("descend", DESCEND_ANIM)
              .triggerableAnim("flare", FLARE_ANIM);
    }
}
