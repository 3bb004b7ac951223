package com.pelvanor.tempest.entity.beast;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.combat.body.Reach;
import com.pelvanor.tempest.entity.turn.Turning;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Shared combat and animation helpers for the beasts: the strike goal, the gait mapping, the quiet
 *  death, deferred effects and knockback. */
public final class BeastKit {
    private BeastKit() {}

    /** What the strike goal needs to know about one attack: which clip plays, which tick is contact,
     *  how long it lasts, its own reach, and the bar before it can be used again. */
    public record Strike(String anim, int contact, int length, double reach, int cooldown) {}

    /** The behaviour half — picking and landing. */
    public interface Striker<M> {
        /** The strike to use at this gap, or null for none. */
        @Nullable Strike pick(M m, LivingEntity target, double gap);

        /** Damage lands here, on the contact tick, once the goal has confirmed reach and line of sight. */
        void land(M m, LivingEntity target, Strike strike);

        /** Called once when a strike starts, after its animation has been triggered. */
        default void begin(M m, LivingEntity target, Strike strike) {}
    }

    /** Chases the target, picks a strike once one reaches, plays it and lands it on the contact tick
     *  if the target is still in reach and in sight. The mob stands still while a strike plays. */
    public static final class StrikeGoal<M extends PathfinderMob & GeoEntity> extends Goal {
        private final M mob;
        private final double speed;
        private final Striker<M> striker;

        private @Nullable Strike current;
        private int t;
        private int cooldown;
        private int repath;

        public StrikeGoal(M mob, double speed, Striker<M> striker) {
            this.mob = mob;
            this.speed = speed;
            this.striker = striker;
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        /** Empty space between two bodies, floored at 0, then refined by {@link Reach}. */
        public static double gap(Mob mob, LivingEntity target) {
            // Centre distance minus the two half-widths. For example, distance 3.0 with widths 1.0
            // and 1.5 gives 3.0 - 1.25 = 1.75. Overlapping bodies would go negative, so the gap is
            // floored at 0.
            double body = Math.max(0, mob.distanceTo(target) - (mob.getBbWidth() + target.getBbWidth()) * 0.5);
            return Reach.gap(mob, target, body, Double.NaN);
        }

        /** The mesh-driven verdict when {@link Reach} has one, else the strike's own authored gap test. */
        private static boolean reaches(Mob mob, LivingEntity target, Strike s, double gap, boolean contact) {
            // A null from Reach means it has no verdict for this clip, so the authored reach
            // decides instead.
            Boolean part = contact
                    ? Reach.landsNow(mob, target, s.anim(), s.contact(), 0.3)
                    : Reach.wouldLand(mob, target, s.anim(), s.contact(), 0);
            if (part != null) return part;
            // At contact the authored reach gets one extra block of slack, so a target that eased
            // back during the wind-up is still hit. For example, reach 2.0 starts at gap ≤ 2.0 but
            // lands at gap ≤ 3.0.
            return gap <= s.reach() + (contact ? 1.0 : 0);
        }

        @Override
        public boolean canUse() {
            var target = this.mob.getTarget();
            return target != null && target.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity target = this.mob.getTarget();
            // While a strike plays the goal keeps running even if the target died or left.
            // Otherwise it drops beyond 48 blocks, compared squared.
            return this.current != null
                    || target != null && target.isAlive() && this.mob.distanceToSqr(target) < 48.0 * 48.0;
        }

        @Override
        public void start() {
            this.repath = 0;
        }

        @Override
        public void stop() {
            // Clearing current means an interrupted strike never lands. Cooldown is left as it
            // was.
            this.current = null;
            this.mob.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Contact is matched by exact tick count, so the goal must tick every game tick.
            return true;
        }

        @Override
        public void tick() {
            var target = this.mob.getTarget();
            if (this.cooldown > 0) this.cooldown--;

            if (this.current != null) {
                // t is 1 on the first tick after the trigger. A contact of 0, or a contact past
                // length, never lands.
                this.t++;
                if (target != null) this.mob.getLookControl().setLookAt(target, 40.0f, 40.0f);
                if (this.t == this.current.contact() && target != null && target.isAlive()
                        && reaches(this.mob, target, this.current, gap(this.mob, target), true)
                        && this.mob.hasLineOfSight(target))
                    this.striker.land(this.mob, target, this.current);
                // The cooldown starts only once the whole clip has finished.
                if (this.t >= this.current.length()) { this.cooldown = this.current.cooldown(); this.current = null; }
                return;
            }
            if (target == null) return;

            this.mob.getLookControl().setLookAt(target, 30.0f, 30.0f);
            double gap = gap(this.mob, target);
            // During cooldown nothing is picked, but the chase below still runs.
            Strike s = this.cooldown <= 0 ? this.striker.pick(this.mob, target, gap) : null;
            if (s != null && reaches(this.mob, target, s, gap, false) && this.mob.hasLineOfSight(target)) {
                this.current = s;
                this.t = 0;
                // The early return on later ticks skips the repath block, so the mob stays put
                // until the clip ends.
                this.mob.getNavigation().stop();
                ((GeoEntity) this.mob).triggerAnim("action", s.anim());
                this.striker.begin(this.mob, target, s);
                Tells.begin(this.mob, s.anim(), s.contact()); // publish the wind-up
                return;
            }
            // Repaths every 6 to 11 ticks, or sooner once the path is done. start() zeroes repath,
            // so the first tick always repaths.
            if (--this.repath <= 0 || this.mob.getNavigation().isDone()) {
                this.repath = 6 + this.mob.getRandom().nextInt(6);
                // Within 0.6 blocks it halts rather than pushing into the target.
                if (gap > 0.6) this.mob.getNavigation().moveTo(target, this.speed);
                else this.mob.getNavigation().stop();
            }
        }
    }

    /** One deferred effect, run once after the scheduled number of ticks. */
    public static final class Show {
        /**
         * -1 means idle. A schedule of 0 or less never fires, and scheduling again replaces any
         * pending effect.
         */
        private int at = -1;
        private @Nullable Runnable effect;

        public void schedule(int ticks, @Nullable Runnable effect) {
            this.at = ticks;
            this.effect = effect;
        }

        public void tick() {
            // Once at reaches 0 it stays there, so the effect runs only once.
            if (this.at > 0 && --this.at == 0 && this.effect != null) this.effect.run();
        }
    }

    /** Horizontal knockback along {@code dir} with a small lift, synced to clients. */
    public static void shove(Entity e, double strength, Vec3 dir) {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // A purely vertical or zero direction gives no shove, which avoids normalising a zero
        // vector.
        if (f.lengthSqr() < 1e-6) return;
        f = f.normalize().scale(strength * 0.5);
        // For example, strength 1.0 gives 0.5 horizontally and a lift of 0.25.
        e.push(f.x, 0.1 + 0.15 * strength, f.z);
        e.needsSync = true;
        // Players are flagged separately through syncVelocity.
        if (e instanceof Player p) p.syncVelocity = true;
    }

    /** Picks idle, walk or run from horizontal speed in blocks per second and scales playback to match. */
    public static <T extends LivingEntity & GeoEntity> PlayState gait(AnimationTest<T> test, T e,
                                                                      RawAnimation idle, RawAnimation walk, RawAnimation run,
                                                                      double walkBps, double runBps, double runAbove) {
        double dx = e.getX() - e.xo;
        double dz = e.getZ() - e.zo;
        // Movement per tick times 20 gives blocks per second. Dividing by scale lets a scaled mob
        // keep the same gait: 0.1 blocks per tick at scale 2 reads as 1.0. The 0.1 floor guards
        // against a zero scale.
        double bps = Math.sqrt(dx * dx + dz * dz) * 20.0 / Math.max(0.1, e.getScale()); // normalised for size
        bps = Math.max(bps, Turning.turnBps(e)); // standing still to spin must not read as idle
        if (bps > 0.3) {
            // With no run clip the mob always walks.
            boolean fast = run != null && bps > runAbove;
            // For example, 3.0 bps with walkBps 2.0 plays the walk at speed 1.5.
            test.setControllerSpeed((float) (fast
                    ? Mth.clamp(bps / runBps, 0.45, 2.0)
                    : Mth.clamp(bps / walkBps, 0.5, 2.2)));
            return test.setAndContinue(fast ? run : walk);
        }
        return test.setAndContinue(idle);
    }

    /** Counts up the death timer and, after {@code ticks}, removes the body with a soul-fade effect. */
    public static void quietDeath(LivingEntity e, int ticks, int rgb) {
        // The timer counts on both sides, but only the server removes the body.
        e.deathTime++;
        // Skipping removed bodies stops the fade from being sent twice.
        if (!(e.level() instanceof ServerLevel sl) || e.isRemoved()) return;
        if (e.deathTime >= ticks) {
            Vfx.at(sl, Vfx.Kind.SOUL_FADE,
                            e.position().add(0, e.getBbHeight() * 0.3, 0))
                .size(e.getBbHeight() * 0.8f).color(rgb).life(20).send();
            e.remove(Entity.RemovalReason.KILLED);
        }
    }
}
