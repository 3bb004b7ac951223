/*
 * Runs the special moves of lair rulers on the server, each as a tell, a wind-up and a strike. A
 * State per ruler, held in a weak map keyed by the mob, records the running move, its age, the
 * locked target and one cooldown per move. tick walks LairRulers.TRACKED every game tick, counts
 * cooldowns down, advances a running move, or starts the first ready move in the spec's list whose
 * canUse test passes. Moves that leave something behind add entries to static lists (venom mires,
 * paralysis fogs and a staggered herd queue), which tick also drains. use starts a move on demand,
 * active reports the running one, and clear empties all shared state.
 */
package com.pelvanor.tempest.entity.cave;

import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.entity.beast.dragon.Dragons;
import com.pelvanor.tempest.entity.beast.dragon.WildDragon;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Special moves of the lair rulers. Each move has a tell, a wind-up and a strike;
/// melee hits go through [Guard]. Which ruler gets which moves: [LairRulers].
public final class RulerMoves {
    private RulerMoves() {
    }

    /// `tell` runs when the move starts, `strike` once the wind-up is over.
    public record Move(String name, int cooldown, int windup, int recover,
                       Use canUse, Act tell, Act strike) {
    }

    /**
     * Gate for starting a move. tick passes the ruler's current target and m.distanceTo(target),
     * so the ranges in the moves below are blocks between the two entities.
     */
    @FunctionalInterface
    public interface Use {
        boolean test(Mob m, LivingEntity target, double dist);
    }

    /**
     * Shape of both the tell and the strike. step calls the strike only while the locked target is
     * still alive.
     */
    @FunctionalInterface
    public interface Act {
        void run(ServerLevel level, Mob m, LivingEntity target);
    }

    /**
     * Minimum ticks between the starts of any two moves of one ruler, checked in tick against
     * State.lastStart. use ignores it but still resets lastStart.
     */
    static final int GAP = 50;

    // ===== ROOST CALL — only when idle bats are near. The screech wakes every bat
    // around and sends it at the target. =====
    public static final Move ROOST_CALL = new Move("roost_call", 400, 8, 12,
        (m, t, d) -> d < 20 && !m.level().getEntitiesOfClass(GiantBat.class,
            m.getBoundingBox().inflate(24), b -> b != m && b.isAlive()
                && b.getTarget() == null).isEmpty(),
        (level, m, t) -> {
            // The tell only screeches and sends a sonar effect. canUse above needs at least one
            // bat within 24 blocks that has no target, while the strike below also redirects bats
            // that already had one.
            m.playSound(CaveBeasts.BAT_SCREECH, 2.4f, 0.55f);
            if (m instanceof GiantBat b) b.triggerAnim("action", "screech");
            Vfx.at(level, Vfx.Kind.SONAR, m.position().add(0, m.getBbHeight() * 0.5, 0))
                .size(24).color(0xFFB238).life(24).send();
        },
        (level, m, t) -> {
            // Wake every other bat in range and set it on the target.
            for (GiantBat b : level.getEntitiesOfClass(GiantBat.class,
                m.getBoundingBox().inflate(24), b -> b != m && b.isAlive())) {
                b.wake();
                b.setTarget(t);
            }
        });

    // ===== SONIC STORM — 8 fanned bolts + a screech shockwave around the bat. =====
    public static final Move SONIC_STORM = new Move("sonic_storm", 240, 10, 14,
        (m, t, d) -> d < 6.0f * m.getScale(),
        (level, m, t) -> {
            m.playSound(CaveBeasts.BAT_SCREECH, 1.6f, 0.7f);
            if (m instanceof GiantBat b) b.triggerAnim("action", "screech");
        },
        (level, m, t) -> {
            // The radius scales with the bat: at scale 2 the shockwave reaches 9 blocks, and foes
            // adds half the bat's width to that.
            double r = 4.5 * m.getScale();
            Vec3 c = m.position().add(0, m.getBbHeight() * 0.5, 0);
            int bolts =
                8;
            for (int k = 0; k < bolts; k++) {
                // Eight bolts at 2π·k/8 give one every 45 degrees. The -0.15 y before normalizing
                // tilts each one slightly down, and each starts 0.6 blocks out from the body
                // centre.
                double a = 2 * Math.PI * k / bolts;
                Vec3 dir =
                    new Vec3(Math.cos(a), -0.15, Math.sin(a)).normalize();
                Vfx.at(level, Vfx.Kind.ULTRASOUND, c.add(dir.scale(0.6))).entity(m)
                    .dir(dir).size(r).life(12).send();
            }
            Vfx.at(level, Vfx.Kind.SONAR, c).size(r).color(0xFFB238).life(16).send();
            m.playSound(CaveBeasts.BAT_SCREECH, 2.6f, 0.5f);
            // Other GiantBats are spared. Each hit goes through Guard.strike for 5 damage, and the
            // callback adds Slowness II for 3 seconds, Nausea for 5 seconds and a push away.
            for (LivingEntity e : foes(level, m, r, GiantBat.class)) {
                Guard.strike(m, e, m.damageSources().mobAttack(m), 5.0f, hit -> {
                    hit.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), m);
                    hit.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 100, 0), m);
                    shove(m, hit, 0.9, 0.3);
                });
            }
        });

    // ===== COIL LASH — three tail sweeps, 120 degrees apart starting behind the
    // serpent; hits everything in reach and knocks it away. =====
    public static final Move COIL_LASH = new Move("coil_lash", 160, 12, 12,
        (m, t, d) -> d < 5.5 * m.getScale(),
        (level, m, t) -> {
            m.playSound(CaveBeasts.SERPENT_SLITHER, 2.4f, 0.6f);
            m.playSound(CaveBeasts.SERPENT_AMBIENT, 2.0f, 0.6f);
        },
        (level, m, t) -> {
            // At scale 1.5 the reach is 7.5 blocks, and the sweep effect is drawn 1.8 times that.
            double r = 5.0f * m.getScale();
            Vec3 back =
                Vec3.directionFromRotation(0, m.getYRot()).reverse();
            // back is the reverse of the facing. Rotating it about the vertical axis by 0, 120 and
            // 240 degrees gives three drawn sweeps, but the damage below hits every foe in radius
            // whatever its bearing.
            for (int k = 0; k < 3; k++) {
                double a = Math.toRadians(120 * k);
                Vec3 d = new Vec3(back.x * Math.cos(a) - back.z * Math.sin(a), 0,
                    back.x * Math.sin(a) + back.z * Math.cos(a));
                Vfx.at(level, Vfx.Kind.DRAGON_TAIL, m.position().add(0, 0.8, 0))
                    .dir(d).size((float) (r * 1.8)).life(14).send();
            }
            m.playSound(CaveBeasts.SERPENT_BITE, 2.4f, 0.55f);
            // Other serpents are spared. Each foe takes 11 damage through Guard, then a shove of
            // 1.4 outward and 0.45 up, scaled down by its knockback resistance.
            for (LivingEntity e : foes(level, m, r, TempestSerpent.class)) {
                Guard.strike(m, e, m.damageSources().mobAttack(m), 11.0f,
                    hit -> shove(m, hit, 1.4, 0.45));
            }
        });

    // ===== VENOM MIRE — a poison cloud at the target that lingers for 8 seconds.
    // Only used at some distance. =====
    public static final Move VENOM_MIRE = new Move("venom_mire", 300, 14, 10,
        (m, t, d) -> d > 4 && d < 16,
        (level, m, t) -> {
            m.playSound(CaveBeasts.SERPENT_BREATH, 2.0f, 0.6f);
            if (m instanceof TempestSerpent s) s.triggerAnim("action", "breath");
        },
        (level, m, t) -> {
            // The cloud is fixed where the target stood at strike time and does not follow it. The
            // 160-tick life on both the effect and the Mire entry is the 8 seconds, and tick
            // pulses it.
            Vec3
                at =
                t.position();
            Vfx.at(level, Vfx.Kind.VENOM_HIT, at.add(0, 0.3, 0)).entity(t).life(20)
                .send();
            Vfx.at(level, Vfx.Kind.MIASMA, at).size(3.5).life(160).send();
            // MIRES is declared further down. The lambda reads it only when the strike runs, which
            // is after class initialization has filled it.
            RulerMoves.MIRES.add(new Mire(level, at, 3.5, level.getGameTime() + 160, m));
        });

    /// PARALYSIS FOG — the centipede breathes three jets in a cone. Whatever the cone
    /// catches in clear line of sight is paralyzed and gassed, and a slowing cloud stays
    /// where the target stood.
    static final double FOG_RANGE = 11;
    static final double FOG_SPREAD = 38; // degrees off the aim line, each side.
    /**
     * Life of the parked cloud in ticks, 7 seconds. The effect and the FOGS entry share it, so
     * both end together.
     */
    static final int FOG_TICKS = 140;
    static final int FOG_RGB = 0xC8D87A;
    public static final Move PARALYSIS_FOG = new Move("paralysis_fog", 320, 14, 26,
        (m, t, d) -> d > 3 && d < FOG_RANGE * m.getScale() && m.hasLineOfSight(t),
        (level, m, t) -> {
            if (m instanceof EvilCentipede c) c.fogPose();
            m.playSound(LairBeasts.CENTIPEDE_BREATH, 2.0f, 0.6f);
        },
        (level, m, t) -> {
            // Aims from the centipede's mouth when the ruler is one, else from its eyes, toward
            // the target's box centre. aim keeps its vertical part.
            Vec3 mouth = m instanceof EvilCentipede c ? c.mouth()
                : m.getEyePosition();
            Vec3 aim = t.getBoundingBox().getCenter().subtract(mouth).normalize();
            double range = FOG_RANGE * m.getScale();
            // The jets sit at -28.5, 0 and +28.5 degrees about the vertical axis (three quarters
            // of FOG_SPREAD), so the drawn jets stay inside the 38-degree hit cone.
            for (int k = -1; k <= 1; k++) {
                double a = Math.toRadians(k * (FOG_SPREAD * 0.75));
                Vec3 d = new Vec3(aim.x * Math.cos(a) - aim.z * Math.sin(a), aim.y,
                    aim.x * Math.sin(a) + aim.z * Math.cos(a));
                Vfx.at(level, Vfx.Kind.P1A_BREATH, mouth).entity(m).dir(d)
                    .size(range).param(1).life(39).send();
            }
            m.playSound(LairBeasts.CENTIPEDE_BREATH, 2.6f, 0.55f);
            // Hit only what is in range, inside the cone and in clear line of sight.
            DamageSource gas =
                level.damageSources().source(LairBeasts.PARALYZING_GAS, m);
            for (LivingEntity e : foes(level, m, range, EvilCentipede.class)) {
                Vec3 to = e.getBoundingBox().getCenter().subtract(mouth);
                // foes measures from the ruler's body, so the distance is checked again from the
                // mouth.
                if (to.length() > range) continue;
                // Cone test: the unit vector to the foe must lie within 38 degrees of aim, so the
                // dot product must be at least cos 38°, about 0.79. A foe 45 degrees off gives
                // about 0.71 and is skipped.
                if (to.normalize().dot(aim) < Math.cos(Math.toRadians(FOG_SPREAD)))
                    continue;
                // A ray from the mouth to the foe's centre that hits any collidable block counts
                // as blocked. Fluids are ignored.
                if (level.clip(new ClipContext(mouth,
                    e.getBoundingBox().getCenter(),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    m)).getType()
                    != HitResult.Type.MISS) continue;
                // Paralysis is applied before the 3 gas damage, which uses the PARALYZING_GAS
                // damage type with the ruler as its source.
                EvilCentipede.paralyze(level, e);
                e.hurtServer(level, gas, 3.0f);
            }
            // The cloud hangs where the target stood.
            Vec3 at = t.position();
            Vfx.at(level, Vfx.Kind.LAIR_MOVE, at).size(4.0 * m.getScale()).color(FOG_RGB)
                .param(10).life(FOG_TICKS).send();
            // The fog radius is 4 blocks times scale. The entry goes to FOGS, which fogs pulses
            // apart from the poison mires.
            RulerMoves.FOGS.add(new Mire(level, at, 4.0 * m.getScale(), level.getGameTime() + FOG_TICKS, m));
        });

    /// Parked paralysis clouds, kept apart from [MIRES] (those poison).
    private static final List<Mire> FOGS = new ArrayList<>();

    // ===== TUNNEL BURST — the centipede tunnels toward the target; the burst itself
    // is left to the centipede, so there is no strike here. =====
    public static final Move TUNNEL_BURST = new Move("tunnel_burst", 280, 46, 6,
        (m, t, d) -> d > 5 && d < 16 && m.onGround() && t.onGround(),
        (level, m, t) -> {
            // The empty strike still runs at tick 46. The 46 + 6 ticks hold the move slot, so tick
            // starts no other move for this ruler while it tunnels.
            m.setTarget(t);
            if (m instanceof EvilCentipede c) c.tunnel();
        },
        (level, m, t) -> {
        });

    // ===== HERD CHARGE — the ruler charges, and every other Armorsaurus nearby that
    // isn't already charging follows, each 4 ticks after the one before. =====
    record Herd(Armorsaurus beast, LivingEntity at, long when) {
    }

    /**
     * Followers waiting to charge, each with the game tick it may go. tick drains the list and
     * leaves entries of other levels in place.
     */
    private static final List<Herd> HERD = new ArrayList<>();
    public static final Move HERD_CHARGE = new Move("herd_charge", 300, 16, 18,
        (m, t, d) -> d > 4 && d < 12 && m.onGround(),
        (level, m, t) -> {
            m.playSound(CaveLizards.ARMORSAURUS_AMBIENT, 3.0f, 0.5f);
            if (m instanceof Armorsaurus a) a.triggerAnim("action", "charge");
            // 16 matches this move's wind-up.
            Tells.begin(m, "charge", 16);
            Vec3 f = t.getEyePosition().subtract(m.getEyePosition()).normalize();
            Vfx.at(level, Vfx.Kind.ROAR, m.getEyePosition()).entity(m).dir(f)
                .size(10).life(20).send();
        },
        (level, m, t) -> {
            // The ruler charges first; the herd follows staggered.
            if (m instanceof Armorsaurus a) a.charge(t.position());
            // Already-charging Armorsaurs are left out. Followers get go-times of now + 4, + 8, +
            // 12 and so on, in the order the search returns them; each is targeted and animated
            // now but charges only when tick reaches its time.
            int delay = 4, k = 0;
            for (Armorsaurus h : level.getEntitiesOfClass(Armorsaurus.class,
                m.getBoundingBox().inflate(16),
                o -> o != m && o.isAlive() && !o.charging())) {
                h.setTarget(t);
                h.triggerAnim("action", "charge");
                HERD.add(new Herd(h, t, level.getGameTime() + delay + 4 * k++));
            }
        });

    /// ROCK SPIT — the Grave Lizard's heavy ranged spit.
    public static final Move ROCK_SPIT = new Move("rock_spit", 200, 16, 14,
        (m, t, d) -> d > 4 && d < 16 && m.hasLineOfSight(t),
        (level, m, t) -> {
            if (m instanceof GraveLizard g) g.triggerAnim("action", "spit");
            Tells.begin(m, "spit", 16);
            m.playSound(CaveLizards.GRAVE_LIZARD_GNAW, 2.2f, 0.65f);
        },
        (level, m, t) -> {
            // The projectile is left to GraveLizard. Any other mob type given this move does
            // nothing on strike, and the same holds for ROCK_SHED below.
            if (m instanceof GraveLizard g) g.heavySpit(t);
        });

    /// ROCK SHED — the Grave Lizard sheds its crust at close range.
    public static final Move ROCK_SHED = new Move("rock_shed", 260, 16, 14,
        (m, t, d) -> d < 6.0f * m.getScale(),
        (level, m, t) -> {
            if (m instanceof GraveLizard g) g.triggerAnim("action", "shed");
            Tells.begin(m, "shed", 16);
            m.playSound(CaveLizards.GRAVE_LIZARD_ROAR, 2.0f, 0.6f);
        },
        (level, m, t) -> {
            if (m instanceof GraveLizard g) g.shed();
        });

    // ===== HOARD QUAKE — the dragon roars, rears and stomps: a wide ground quake. =====
    public static final Move HOARD_QUAKE = new Move("hoard_quake", 220, 22, 16,
        (m, t, d) -> d < 12.0f * m.getScale() && m.onGround(),
        (level, m, t) -> {
            // The start range is 12 blocks times scale, but the quake reaches only 10 times scale.
            // At scale 1 a target 11 blocks off can start the move yet stay outside the hit,
            // unless the dragon is at least 2 blocks wide, since foes adds half its width.
            m.playSound(Dragons.MEDIUM_ROAR, 3.5f, 0.6f);
            Vfx.at(level, Vfx.Kind.DRAGON_ROAR, m.position()).entity(m)
                .size(12.0f * m.getScale()).life(36).send();
            Tells.play(level, m, Tells.RULER_REAR, 22);
        },
        (level, m, t) -> quake(level, m, 10.0f * m.getScale(), 13.0f, 0.85));

    // ===== QUAKE — a stomp that hits everything standing on the ground close by. =====
    public static final Move QUAKE = new Move("quake", 200, 16, 12,
        (m, t, d) -> d < 5.0f * m.getScale() && m.onGround(),
        (level, m, t) -> {
            m.playSound(hurtSound(m), 2.0f, 0.6f);
            Tells.play(level, m, Tells.RULER_STAMP, 16);
        },
        (level, m, t) -> quake(level, m, 6.0f * m.getScale(), 8.0f, 0.6));

    /**
     * Shared by both quake moves: r is the radius, damage goes through Guard and up is the
     * vertical shove. foes spares mobs of the ruler's own class, and each hit also gets Slowness
     * II for 3 seconds and a 0.5 outward push.
     */
    private static void quake(ServerLevel level, Mob m, double r,
                              float damage, double up) {
        Vfx.at(level, Vfx.Kind.QUAKE, m.position()).entity(m).size(r).life(36)
            .send();
        m.playSound(hurtSound(m), 3.0f, 0.45f);
        for (LivingEntity e : foes(level, m, r, m.getClass())) {
            if (!e.onGround()) continue; // a quake only hits what stands on the ground
            Guard.strike(m, e, m.damageSources().mobAttack(m), damage, t -> {
                t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), m);
                shove(m, t, 0.5, up);
            });
        }
    }

    // ===== RULER ROAR — weakens and slows everything nearby; no damage. =====
    public static final Move RULER_ROAR = new Move("ruler_roar", 360, 14, 16,
        (m, t, d) -> d < 12,
        (level, m, t) -> m.playSound(hurtSound(m), 2.6f, 0.5f),
        (level, m, t) -> {
            // The effects are applied directly, not through Guard, so nothing here deals damage.
            // The range is a flat 12 blocks and does not scale.
            Vec3 f = t.getEyePosition().subtract(m.getEyePosition()).normalize();
            Vfx.at(level, Vfx.Kind.ROAR, m.getEyePosition()).entity(m).dir(f)
                .size(12).life(24).send();
            for (LivingEntity e : foes(level, m, 12,
                m.getClass())) {
                e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 0),
                    m);
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 120, 1),
                    m);
            }
        });

    // ===================== machinery =====================
    static final class State {
        /**
         * Ticks left per move, indexed like spec.moves(). tick counts them down every tick, even
         * while a move runs, so a cooldown counts from the move's start.
         */
        final int[] cooldown;
        /**
         * Index of the running move, or -1 when none is running.
         */
        int active = -1;
        /**
         * Ticks since the start. step increments it before comparing it with windup.
         */
        int age;
        /**
         * Halved so the GAP subtraction in tick cannot overflow: gameTime minus this value stays a
         * large positive number, so the first move is never held back.
         */
        long lastStart = Long.MIN_VALUE / 2;
        /**
         * The target locked at start. step keeps looking at and striking this one even if the
         * mob's own target changes.
         */
        @Nullable LivingEntity target;

        State(int n) {
            cooldown = new int[n];
            // Staggers the first uses: move 0 is ready after 40 ticks, move 1 after 70 and move 2
            // after 100.
            for (int i = 0; i < n; i++) cooldown[i] = 40 + 30 * i;
        }
    }

    /**
     * Weak keys let a ruler's state go once the mob is no longer referenced elsewhere.
     */
    private static final Map<Mob, State> STATES = new WeakHashMap<>();
    private static final List<Mire> MIRES = new ArrayList<>();

    /**
     * A fixed cloud: its level, centre, horizontal radius, the last game tick it pulses and the
     * mob credited for its effects. Both MIRES and FOGS use it.
     */
    record Mire(ServerLevel level, Vec3 at, double r, long until, Mob owner) {
    }

    /**
     * Drops all clouds, queued followers and per-ruler states at once. TRACKED is left alone.
     */
    static void clear() {
        MIRES.clear();
        FOGS.clear();
        HERD.clear();
        STATES.clear();
    }

    /**
     * Must run once per game tick per level. Cooldowns, move ages and herd times all count in
     * ticks, and the 10-tick pulses test gameTime % 10.
     */
    static void tick(ServerLevel level) {
        Iterator<Mob> it = LairRulers.TRACKED.iterator();
        while (it.hasNext()) {
            Mob m = it.next();
            // Removed rulers leave TRACKED. Rulers in other levels stay there for their own
            // level's tick.
            if (m.isRemoved() || m.level() != level) {
                if (m.isRemoved()) it.remove();
                continue;
            }
            if (!m.isAlive()) continue;
            LairRulers.Spec spec = LairRulers.spec(m);
            // Rulers without a spec or without moves never get a State.
            if (spec == null || spec.moves().isEmpty()) continue;
            State s = STATES.computeIfAbsent(m, k -> new State(spec.moves().size()));

            for (int i = 0; i < s.cooldown.length; i++)
                if (s.cooldown[i] > 0) s.cooldown[i]--;

            // A running move always advances, even with no AI or a busy spec, so it always
            // finishes its recovery.
            if (s.active >= 0) {
                step(level, m, spec, s);
                continue;
            }
            if (m.isNoAi()) continue;
            LivingEntity t = m.getTarget();
            if (t == null || !t.isAlive() || spec.busy().test(m)) continue;
            // For example, a move started at tick 1000 blocks any new start until tick 1050.
            if (level.getGameTime() - s.lastStart < GAP) continue;

            double d = m.distanceTo(t);
            // Moves are tried in list order, so earlier ones win when several are ready.
            for (int i = 0; i < spec.moves().size(); i++) {
                Move mv = spec.moves().get(i);
                if (s.cooldown[i] <= 0 && mv.canUse().test(m, t, d)) {
                    start(level, m, s, i, t, mv);
                    break; // one wind-up at a time — they compete, they don't stack
                }
            }
        }

        fogs(level);

        // Called herd: each charges once its stagger is over.
        Iterator<Herd> herd = HERD.iterator();
        while (herd.hasNext()) {
            Herd h = herd.next();
            // Entries wait in their own level until their go-time and only then are removed. A
            // dead follower or a dead target just drops the entry.
            if (h.beast().level() != level
                || level.getGameTime() < h.when()) continue;
            herd.remove();
            if (!h.beast().isAlive() || !h.at().isAlive()) continue;
            h.beast().charge(h.at().position());
        }

        // Venom mires: every 10 ticks, poison everything but serpents inside, until
        // they expire.
        if (!MIRES.isEmpty() && level.getGameTime() % 10 == 0) {
            // Mires are checked only on ticks divisible by 10, and an entry expires on the first
            // pulse after until. Poison lasts 60 ticks, so a foe that stays inside is poisoned
            // again before it wears off.
            Iterator<Mire> mires = MIRES.iterator();
            while (mires.hasNext()) {
                Mire zone = mires.next();
                if (zone.level() != level) continue;
                if (level.getGameTime() > zone.until()) {
                    mires.remove();
                    continue;
                }
                // Takes a box of ±r sideways and ±1.5 up and down, then a distance check from feet
                // to centre. Serpents, creative players and spectators are spared.
                List<LivingEntity> caught = level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(zone.at(), zone.at()).inflate(zone.r(), 1.5, zone.r()),
                    e -> e.isAlive() && !(e instanceof TempestSerpent)
                        && (!(e instanceof Player pl)
                        || !pl.isCreative() && !pl.isSpectator())
                        && e.position().distanceTo(zone.at()) < zone.r());
                // The owner is credited only while it is alive.
                for (LivingEntity e : caught)
                    e.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 1),
                        zone.owner().isAlive() ? zone.owner() : null);
            }
        }
    }

    /// Every 10 ticks, slows and weakens everything but centipedes inside a fog cloud,
    /// until it expires.
    private static void fogs(ServerLevel level) {
        // Follows the same pulse and expiry rules as the mires. Slowness IV and Weakness last 30
        // ticks each, so a foe that leaves the cloud keeps them for at most 1.5 seconds.
        if (FOGS.isEmpty() || level.getGameTime() % 10 != 0) return;
        Iterator<Mire> fogs = FOGS.iterator();
        while (fogs.hasNext()) {
            Mire f = fogs.next();
            if (f.level() != level) continue;
            if (level.getGameTime() > f.until()) {
                fogs.remove();
                continue;
            }
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(f.at(), f.at()).inflate(f.r(), 1.5, f.r()),
                e -> e.isAlive() && !(e instanceof EvilCentipede)
                    && (!(e instanceof Player pl) || !pl.isCreative() && !pl.isSpectator())
                    && e.position().distanceTo(f.at()) < f.r())) {
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 3),
                    f.owner().isAlive() ? f.owner() : null);
                e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 0),
                    f.owner().isAlive() ? f.owner() : null);
            }
        }
    }

    /**
     * Records the move, resets its age, locks the target, sets the full cooldown and the GAP time,
     * and halts pathing, then runs the tell in the same tick.
     */
    private static void start(ServerLevel level, Mob m, State s, int i,
                              LivingEntity t, Move mv) {
        s.active = i;
        s.age = 0;
        s.target = t;
        s.cooldown[i] = mv.cooldown();
        s.lastStart = level.getGameTime();
        m.getNavigation().stop();
        mv.tell().run(level, m, t);
    }

    /**
     * With windup 14 and recover 10, the strike runs on the 14th step and the slot frees on the
     * 24th. If the target has died by then, the strike is skipped but recovery still runs.
     */
    private static void step(ServerLevel level, Mob m, LairRulers.Spec spec, State s) {
        Move mv = spec.moves().get(s.active);
        s.age++;

        LivingEntity t = s.target;
        if (t != null) m.getLookControl().setLookAt(t, 30.0f, 30.0f);

        if (s.age == mv.windup() && t != null && t.isAlive()) {
            mv.strike().run(level, m, t);
        }
        if (s.age >= mv.windup() + mv.recover()) {
            s.active = -1;
            s.target = null;
        }
    }

    /// Starts the named move right away, cooldown or not. False if the ruler has no
    /// such move.
    public static boolean use(Mob ruler, String name, LivingEntity target) {
        // Overrides any running move, since start overwrites active. Adding the ruler to TRACKED
        // makes tick step it.
        LairRulers.Spec spec = LairRulers.spec(ruler);
        if (spec == null || !(ruler.level() instanceof ServerLevel level)) return false;
        for (int i = 0; i < spec.moves().size(); i++) {
            if (spec.moves().get(i).name().equals(name)) {
                State s = STATES.computeIfAbsent(ruler,
                    k -> new State(spec.moves().size()));
                start(level, ruler, s, i, target, spec.moves().get(i));
                LairRulers.TRACKED.add(ruler);
                return true;
            }
        }
        return false;
    }

    /// The name of the move the ruler is running right now, or null between moves.
    @Nullable
    public static String active(Mob ruler) {
        // Returns null when the ruler has no state or no spec, as well as between moves.
        State s = STATES.get(ruler);
        LairRulers.Spec spec = LairRulers.spec(ruler);
        return s != null && spec != null && s.active >= 0
            ? spec.moves().get(s.active).name() : null;
    }

    /**
     * Picks a sound per ruler kind; any other mob falls back to the serpent's ambient sound.
     */
    private static SoundEvent hurtSound(Mob m) {
        if (m instanceof GiantBat) return CaveBeasts.BAT_SCREECH;
        if (m instanceof TempestSerpent) return CaveBeasts.SERPENT_AMBIENT;
        if (m instanceof EvilCentipede) return LairBeasts.CENTIPEDE_REAR;
        if (m instanceof Armorsaurus) return CaveLizards.ARMORSAURUS_AMBIENT;
        if (m instanceof GraveLizard) return CaveLizards.GRAVE_LIZARD_ROAR;
        if (m instanceof WildDragon)
            return Dragons.MEDIUM_ROAR;
        return CaveBeasts.SERPENT_AMBIENT;
    }

    /**
     * Searches a box inflated by r, then keeps living entities that are not kin, not creative
     * players and not spectators, closer than r plus half the ruler's width. At r = 6 and width 3
     * the cut-off is 7.5 blocks.
     */
    private static List<LivingEntity> foes(ServerLevel level, Mob m, double r,
                                           Class<?> kin) {
        return level.getEntitiesOfClass(LivingEntity.class,
            m.getBoundingBox().inflate(r),
            e -> e != m && e.isAlive() && !kin.isInstance(e)
                && (!(e instanceof Player p)
                || !p.isCreative() && !p.isSpectator())
                && e.distanceTo(m) < r + m.getBbWidth() * 0.5);
    }

    private static void shove(Mob m, LivingEntity e, double out, double up) {
        // The push is horizontal only. When the two positions nearly coincide (squared length
        // under 0.0001), the ruler's facing is used instead.
        Vec3 d = e.position().subtract(m.position()).multiply(1, 0, 1);
        d = d.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, m.getYRot())
            : d.normalize();
        // Knockback resistance 0.6 leaves 40% of the push, and a resistance of 1 or more cancels
        // it.
        double resist =
            1.0 - Math.min(1.0,
                e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        e.setDeltaMovement(e.getDeltaMovement().add(d.x * out * resist,
            up * resist, d.z * out * resist));
        // Marks the velocity change to be sent to clients.
        e.syncVelocity = true;
    }
}
