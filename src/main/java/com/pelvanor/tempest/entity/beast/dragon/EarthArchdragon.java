package com.pelvanor.tempest.entity.beast.dragon;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Earth Archdragon: never flies and has no breath; everything happens on the ground.
 * Adds a frontal stomp shockwave to the close-range attacks.
 */
public class EarthArchdragon extends Archdragon {
    private static final double WALK_BPS = 1.9345238095238095;      // pacing walk

    static final double PAW_FWD = 4.3;                              // stomp center, ahead of belly
    static final double STOMP_REACH = 13.0;                         // stomp radius
    static final int STOMP_IMPACT = 20;
    static final int STOMP_LENGTH = 40;

    private int stompWait;
    private int testStomp = -1;

    public EarthArchdragon(EntityType<? extends Archdragon> type, Level level) {
        super(type, level, ArchElement.EARTH);
    }

    /** It never takes to the air. */
    @Override
    protected boolean canFly() { return false; }

    @Override
    protected boolean breathes() { return false; }

    @Override
    protected double walkBps() { return WALK_BPS; }

    private static final Footsteps.Gait STEPS = Footsteps.Gait.walk(Footsteps.Family.HEAVY, WALK_BPS, 2.4, 4).plainSpeed();

    @Override
    protected Footsteps.Gait steps() { return STEPS; }

    /** Dot of where the target is against facing, ground-plane only, so pitch can't skew the front test. */
    private double facing(Vec3 at) {
        Vec3 to = at.subtract(position()).multiply(1.0, 0.0, 1.0);
        // A target almost straight above or below has no horizontal direction. It counts as dead
        // ahead rather than normalizing a zero vector.
        if (to.lengthSqr() < 1.0E-4) return 1.0;
        return Vec3.directionFromRotation(0, getYRot()).dot(to.normalize());
    }

    /** Sometimes stomps a close target in front; a picked buffet becomes a stomp, or a bite while the stomp recharges. */
    @Override
    protected @Nullable String pickGroundAttack(LivingEntity target, double gap) {
        // The stomp shortcut needs four things: the target within about 78° either side of facing
        // (dot above 0.2), a gap under 13 − 3.25 = 9.75, the stomp recharged, and a 1-in-3 roll.
        if (stompWait <= 0 && facing(target.position()) > 0.2 && gap < STOMP_REACH - 3.25 && random.nextInt(3) == 0) {
            return "stomp";
        }
        String pick = super.pickGroundAttack(target, gap);
        if ("buffet".equals(pick)) return stompWait <= 0 ? "stomp" : "bite";
        return pick;
    }

    @Override
    protected int[] attackTiming(String attack) {
        // The stomp lands at tick 20 of a 40-tick action.
        return attack.equals("stomp") ? new int[]{STOMP_IMPACT, STOMP_LENGTH} : super.attackTiming(attack);
    }

    @Override
    protected int attackCooldown(String attack) {
        return attack.equals("stomp") ? 30 : super.attackCooldown(attack);
    }

    @Override
    protected void onAttackStart(ServerLevel level, String attack) {
        if (attack.equals("stomp")) {
            playSound(Dragons.ARCH_GROWL, 5, 0.7f);                        // a low menace bed under the impact
        } else {
            super.onAttackStart(level, attack);
        }
    }

    @Override
    protected void landAttack(ServerLevel level, String attack, @Nullable LivingEntity target) {
        if (attack.equals("stomp")) {
            stomp(level);
        } else {
            super.landAttack(level, attack, target);
        }
    }

    /** One quake: damages and knocks back everything grounded within reach of the paw point, harder the nearer it is. */
    private void stomp(ServerLevel level) {
        // The quake recharge counts down once per server AI step. It lasts 160 ticks and is
        // separate from the 30-tick attack cooldown.
        stompWait = 160;
        Vec3 fwd = Vec3.directionFromRotation(0, yBodyRot);
        Vec3 at = position().add(fwd.scale(PAW_FWD));
        playSound(Dragons.MEDIUM_SLAM, 8, 0.6f);
        playSound(Dragons.ARCH_LAND, 6, 0.7f);
        Vfx.at(level, Vfx.Kind.DRAGON_EARTH_STOMP, at).dir(fwd).size(STOMP_REACH).life(60).send();

        // The box reaches 4 blocks up and down, and the distance check below trims its corners to
        // a circle.
        AABB box = new AABB(at, at).inflate(STOMP_REACH, 4.0, STOMP_REACH);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, e -> {
            if (e == this || !e.isAlive() || e instanceof WildDragon) return false;
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
            return true;
        })) {
            // Only targets both airborne and more than 2.5 blocks above escape; grounded ones
            // anywhere in the box are hit.
            if (!e.onGround() && e.getY() - getY() > 2.5) continue;       // airborne well above it: untouched
            double d = Math.hypot(e.getX() - at.x, e.getZ() - at.z);
            if (d > STOMP_REACH) continue;
            // near runs from 1 at the paw to 0 at the rim. For example, 6.5 blocks out gives near
            // 0.5, 15 damage, and shove 0.9 and 0.75.
            double near = 1.0 - d / STOMP_REACH;
            e.hurtServer(level, damageSources().mobAttack(this), (float) (8 + 14 * near));
            shove(e, e.position().subtract(at), 0.4 + 1.0 * near, 0.5 + 0.5 * near);
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        if (stompWait > 0) stompWait--;
        super.customServerAiStep(level);
    }

    @Override
    protected AnimationController<LesserDragon> actions() {
        return super.actions()
                .triggerableAnim("stomp", RawAnimation.begin().thenPlay("attack.stomp"));
    }

    @Override
    public void tick() {
        super.tick();
        // Post-decrement: when set to 20, the stomp fires on the 21st tick and leaves -1, which
        // means idle. On a client level the check stops before the decrement.
        if (testStomp >= 0 && level() instanceof ServerLevel level && testStomp-- == 0) stomp(level);
    }

    public void testStomp() {
        triggerAnim("action", "stomp");
        testStomp = STOMP_IMPACT;
    }
}
