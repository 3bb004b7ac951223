package com.pelvanor.tempest.combat;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.combat.body.Reach;
import com.pelvanor.tempest.skill.Passives;
import com.pelvanor.tempest.skill.Skill;
import com.pelvanor.tempest.skill.Skills;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Blocking and parrying, server side.
 *
 * <p>A player holding guard with a weapon blocks melee blows from the front. A blow landing within the parry window
 * after guard was raised is deflected: it is negated, the attacker is staggered and pushed back, and the player's
 * next melee hit within the riposte time deals more damage. A later blow is blocked, and only part of it is let
 * through. Unparryable blows break the guard instead.
 *
 * <p>Big mobs hold their melee blows for a short delay before they land, and miss if the target moved out of reach.
 */
public final class Guard {

    // the parry window, in ticks after raising guard
    public static final int BASE_WINDOW = 4;

    // upper bound of the parry window, bonuses included
    public static final int MAX_WINDOW = 10;

    // the most latency, in ticks, forgiven when guard comes up just after a blow landed
    public static final int MAX_LAG_TICKS = 3;

    // how long the riposte stays armed after a parry
    public static final int RIPOSTE_TICKS = 30;

    // how long a fresh guard is locked after a guard that parried nothing
    public static final int SPAM_LOCK = 8;

    // how long a big mob's blow is held before it lands
    public static final int SLAM_DELAY = 8;

    // the riposte multiplier, applied to the next hit out
    public static final float RIPOSTE_MULT = 1.8f;

    // how long a parried attacker is staggered, player or mob
    static final int STAGGER_PLAYER = 20;
    static final int STAGGER_MOB = 30;

    // how long guard can not be raised again after a guard break
    static final int GUARD_BREAK_TICKS = 16;

    // the share of a blocked hit that still gets through, for a humanoid body or any other
    static final float KEEP_ARMED = 0.40f;
    static final float KEEP_BODY = 0.60f;

    /**
     * Fixed ids let slow() find and remove the modifier it added, so each id holds at most one
     * modifier.
     */
    private static final Identifier GUARD_SLOW = PelvanorTempest.id("guard_slow");
    private static final Identifier STAGGER_SLOW = PelvanorTempest.id("stagger_slow");

    // extra parry window ticks for knowing thought acceleration
    private static final int THOUGHT_ACCELERATION_TICKS = 3;

    /**
     * Keyed by UUID and dropped on disconnect, so guard, lock and riposte timers reset when a
     * player rejoins.
     */
    private static final Map<UUID, State> PLAYERS = new HashMap<>();
    /**
     * Weak keys let an unloaded entity drop out; tick() also removes expired or removed entries
     * and lifts their slow.
     */
    private static final Map<LivingEntity, Long> STAGGERED = new WeakHashMap<>();
    /**
     * At most one entry per mob, enforced in beforeHurt(). Cleared on server stop, since entries
     * hold entity references.
     */
    private static final List<Slam> SLAMS = new ArrayList<>();

    // extra ticks onto the parry window
    private static final List<ToIntFunction<ServerPlayer>> WINDOW_BONUS = new ArrayList<>();

    // set while a held blow is released, so it is not held again when it re-enters the hurt hook
    private static final ThreadLocal<Boolean> RELEASING = ThreadLocal.withInitial(() -> false);

    // the blow currently dealt through strike(), so a held blow keeps its landing callback
    private static final ThreadLocal<@Nullable Striking> STRIKING = new ThreadLocal<>();

    /**
     * Deals a mob's blow to the target. {@code onLand} runs if the blow lands, also when it is held and lands later.
     *
     * <p>Returns whether it landed now.
     */
    public static boolean strike(Mob mob, LivingEntity target, DamageSource source, float amount,
            @Nullable Consumer<LivingEntity> onLand) {
        // hurtServer needs a ServerLevel. Off the server nothing is dealt and onLand never runs.
        if (!(target.level() instanceof ServerLevel level)) {
            return false;
        }
        // only for the duration of this one blow
        var before = STRIKING.get();
        STRIKING.set(onLand != null ? new Striking(mob, target, onLand) : null);
        boolean ok;
        try {
            ok = target.hurtServer(level, source, amount);
        } finally {
            // Restoring the saved value rather than clearing it keeps an outer strike's callback
            // when strikes nest inside hurtServer.
            STRIKING.set(before);
        }
        // A held blow is negated now, so this returns false and onLand runs later from tick(),
        // never twice.
        if (ok && onLand != null) {
            onLand.accept(target);
        }
        return ok;
    }

    /** A mob's melee blow at its attack damage times {@code mult}. */
    public static boolean hit(Mob mob, LivingEntity target, float mult, @Nullable Consumer<LivingEntity> onLand) {
        // For example, attack damage 6 with mult 1.5 deals 9.
        float dmg = (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE) * mult;
        return strike(mob, target, mob.damageSources().mobAttack(mob), dmg, t -> {
            // Only a blow that lands marks the target as last hurt.
            mob.setLastHurtMob(t);
            if (onLand != null) {
                onLand.accept(t);
            }
        });
    }

    private Guard() {
    }

    static void register() {
        ServerPlayNetworking.registerGlobalReceiver(CombatPayloads.GuardC2S.TYPE,
                (payload, ctx) -> input(ctx.player(), payload.down()));
        ServerPlayNetworking.registerGlobalReceiver(CombatPayloads.RiposteC2S.TYPE,
                (payload, ctx) -> riposteSwing(ctx.player()));
        ServerTickEvents.END_SERVER_TICK.register(Guard::tick);
        ServerLivingEntityEvents.AFTER_DAMAGE.register(Guard::afterDamage);
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> PLAYERS.remove(h.player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SLAMS.clear());
    }

    /**
     * Adds a source of extra parry window ticks. Negative answers count as zero, and the window never exceeds
     * {@link #MAX_WINDOW}.
     */
    public static void registerWindowBonus(ToIntFunction<ServerPlayer> bonus) {
        // Bonuses are never de-duplicated, so registering the same one twice counts it twice.
        WINDOW_BONUS.add(bonus);
    }

    /* state */

    private static final class State {
        boolean guarding;
        // the next hit is blocked, and blockKeep is the share of it that gets through
        boolean blockArmed;
        float blockKeep;
        // guard was raised outside the spam lock, so it may parry
        boolean fresh;

        /**
         * The -1000 defaults read as "long ago", so time comparisons hold before the first guard
         * or parry.
         */
        long guardSince = -1000L;
        long lockUntil;

        /**
         * -1000 also means disarmed. riposte() writes it back once the bonus is spent.
         */
        long riposteUntil = -1000L;
        long brokenUntil;
        long parriedAt = -1000L;

        // the last blow taken without guard, kept briefly so a guard raised just after it can still parry it
        @Nullable
        Hit lastHit;

        // health before the current hit, to measure what it actually cost
        float healthBefore = -1.0f;
    }

    private static State state(Player player) {
        // Creates state on first use. canGuard() and input() do this for any player who sends
        // guard input.
        return PLAYERS.computeIfAbsent(player.getUUID(), u -> new State());
    }

    public static boolean guarding(Player player) {
        State st = PLAYERS.get(player.getUUID());
        return st != null && st.guarding;
    }

    private record Hit(long tick,
            @Nullable LivingEntity attacker,
            DamageSource source,
            float lost, // the health it cost
            boolean parryable) {
    }

    public static boolean staggered(LivingEntity entity) {
        Long until = STAGGERED.get(entity);
        // Expired entries linger until tick() removes them, so the time check is what decides.
        return until != null && until > entity.level().getGameTime();
    }

    /**
     * The parry window, in ticks: the base, plus thought acceleration, plus every registered bonus, capped at
     * {@link #MAX_WINDOW}.
     */
    public static int window(ServerPlayer player) {
        int window = BASE_WINDOW;
        Skill think = Skill.byId("thought_acceleration");
        if (think != null && Skills.knows(player, think)) {
            window += THOUGHT_ACCELERATION_TICKS;
        }
        for (var bonus : WINDOW_BONUS) {
            // For example, base 4 plus 3 for thought acceleration plus a bonus of 5 is 12, capped
            // to 10.
            window += Math.max(0, bonus.applyAsInt(player));
        }
        return Math.min(window, MAX_WINDOW);
    }

    // the player's latency in ticks, capped at MAX_LAG_TICKS
    static int lagAllowance(ServerPlayer player) {
        // Latency in ms over 50 ms per tick. For example, 120 ms rounds to 2 ticks, and 400 ms
        // gives 8, clamped to 3.
        return Math.clamp(Math.round(player.connection.latency() / 50.0f), 0, MAX_LAG_TICKS);
    }

    public static boolean canGuard(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator() || player.isSleeping() || player.isUsingItem()) {
            return false;
        }
        var st = state(player);
        if (st.brokenUntil > player.level().getGameTime() || staggered(player)) {
            return false;
        }
        // tick() drops guard as soon as either condition stops holding.
        return Combat.humanoid(player) && Combat.isWeapon(player.getMainHandItem());
    }

    /* guard input */

    private static void input(ServerPlayer player, boolean down) {
        var st = state(player);
        long now = player.level().getGameTime();

        if (!down) {
            release(player, st, now, true);
            return;
        }

        // Repeated down packets never reset guardSince, so holding guard can't renew the parry
        // window.
        if (st.guarding || !canGuard(player)) {
            return;
        }

        st.guarding = true;
        st.guardSince = now;
        // A guard raised inside the spam lock can still block, but never parries.
        st.fresh = now >= st.lockUntil;
        // -0.35 as ADD_MULTIPLIED_TOTAL leaves 65% of movement speed.
        slow(player, GUARD_SLOW, -0.35, true);
        Combat.motion(player, Motion.GUARD, 0, false);
        Combat.sound(player, Combat.GUARD, 0.5f, 1.0f);

        // a blow that landed within the player's latency before guard came up still counts as parried
        var hit = st.lastHit;
        // Consumed whether or not it parries, so one blow is given back at most once.
        st.lastHit = null;
        // For example, with 100 ms latency (2 ticks), a blow taken at tick 500 is parried by a
        // guard raised up to tick 502.
        if (st.fresh && hit != null && hit.parryable && now - hit.tick <= lagAllowance(player) && player.isAlive()) {
            // give back the health it cost
            player.heal(Math.min(hit.lost, player.getMaxHealth() - player.getHealth()));
            parry(player, st, hit.attacker, hit.source);
        }
    }

    private static void release(ServerPlayer player, State st, long now, boolean clean) {
        release(player, st, now, clean, false);
    }

    private static void release(ServerPlayer player, State st, long now, boolean clean, boolean inBlade) {
        // Safe to call repeatedly: an already lowered guard is left alone.
        if (!st.guarding) {
            return;
        }
        st.guarding = false;
        st.blockArmed = false;
        // a guard that parried nothing locks the next one out for a moment
        if (st.parriedAt < st.guardSince) {
            st.lockUntil = now + SPAM_LOCK;
        }
        slow(player, GUARD_SLOW, 0.0, false);
        // guardBreak() passes false because it plays its own motion instead.
        if (clean) {
            Combat.motion(player, Motion.GUARD_END, 0, inBlade);
        }
    }

    /** Lowers the player's guard, if it is up. */
    public static void dropGuard(ServerPlayer player) {
        var st = PLAYERS.get(player.getUUID());
        if (st != null) {
            release(player, st, player.level().getGameTime(), true);
        }
    }

    /* riposte */

    private static void riposteSwing(ServerPlayer player) {
        var st = state(player);
        // This only plays the motion. The damage bonus is applied and spent in riposte().
        if (st.riposteUntil >= player.level().getGameTime()) {
            Combat.motion(player, Motion.RIPOSTE, 0, false);
        }
    }

    /* hurt hooks */

    /**
     * Decides the hit before it lands. Returns {@code true} if it is negated.
     *
     * <p>Out of reach blows and melee blows from staggered attackers are negated. A big mob's melee blow on a player
     * is held for {@link #SLAM_DELAY} ticks and negated now. A guarding player facing the blow parries it within the
     * window, blocks it otherwise, or has guard broken by an unparryable blow.
     */
    public static boolean beforeHurt(LivingEntity victim, ServerLevel level, DamageSource source, float amount) {
        if (Reach.missed(victim, source)) {
            return true;
        }
        Entity attacker = source.getEntity();

        // A projectile's direct entity is the projectile, not its shooter, so only blows dealt in
        // person count as melee.
        boolean meleeStrike = attacker != null && source.getDirectEntity() == attacker;

        // a staggered attacker can not land melee blows
        if (meleeStrike && attacker instanceof LivingEntity le && staggered(le)) {
            return true;
        }

        if (!(victim instanceof ServerPlayer player)) {
            return false;
        }
        var st = state(player);
        // Disarms a block that blocked() never consumed, so it can't carry over into this hit.
        st.blockArmed = false;
        // Taken for every hit on a player. A negated hit leaves it set until the next hit
        // overwrites it.
        st.healthBefore = player.getHealth();
        long now = level.getGameTime();

        if (meleeStrike && attacker instanceof Mob mob) {
            // RELEASING lets the blow released by tick() pass straight through instead of being
            // held again.
            if (Unparryable.big(mob) && !Boolean.TRUE.equals(RELEASING.get()) && slamBlow(source)) {
                // one held blow per mob at a time
                for (Slam s : SLAMS) {
                    if (s.mob == mob) {
                        // A second blow while one is held is negated and dropped, not queued.
                        return true;
                    }
                }
                // keep the landing callback if this blow came through strike()
                var banked = STRIKING.get();
                // swungAt records the distance at the swing for the reach check on release. The
                // callback is kept only if the pending strike() matches this mob and player.
                SLAMS.add(new Slam(mob, player, source, amount, now + SLAM_DELAY, mob.distanceTo(player),
                        banked != null && banked.mob == mob && banked.target == player ? banked.onLand : null));
                return true;
            }
        }

        if (!st.guarding || !facing(player, source)) {
            return false;
        }

        var by = attacker instanceof LivingEntity le ? le : null;

        if (Unparryable.test(source, attacker)) {
            // Blows that bypass invulnerability go through in full without breaking guard.
            if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                return false;
            }
            guardBreak(player, st, now, by);
            // A broken guard still takes the whole hit.
            return false;
        }

        // Inclusive: with a window of 4 and guard raised at tick 100, blows up to tick 104 are
        // parried.
        if (st.fresh && now - st.guardSince <= window(player)) {
            parry(player, st, by, source);
            return true;
        }

        // blocked: the hit goes through and blocked() takes its share off
        st.blockArmed = true;
        // For example, a 10 damage hit with keep 0.40 lets 4 through.
        st.blockKeep = Combat.humanoid(player) ? KEEP_ARMED : KEEP_BODY;
        Combat.motion(player, Motion.BLOCK, 0, true);
        Combat.sound(player, Combat.BLOCK, 1.0f, 1.0f);
        clash(CombatPayloads.Clash.BLOCK, player, by, source);
        return false;
    }

    /** Whether the blow is a plain mob melee attack, the kind a big mob holds. */
    static boolean slamBlow(DamageSource source) {
        return source.is(DamageTypes.MOB_ATTACK) || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO);
    }

    /**
     * The part of {@code remaining} stopped by an armed block, or zero. Disarms the block.
     */
    public static float blocked(LivingEntity victim, float remaining) {
        // With nothing left to stop, the block stays armed. The next beforeHurt() clears it.
        if (!(victim instanceof ServerPlayer player) || remaining <= 0.0f) {
            return 0.0f;
        }
        var st = PLAYERS.get(player.getUUID());
        if (st == null || !st.blockArmed) {
            return 0.0f;
        }
        st.blockArmed = false;
        // For example, remaining 10 with keep 0.40 stops 6.
        return remaining * (1.0f - st.blockKeep);
    }

    /**
     * Applies the riposte multiplier to a player's melee hit while the riposte is armed, and spends it.
     */
    public static float riposte(LivingEntity victim, DamageSource source, float amount) {
        // Only the player's own melee swing qualifies. Other damage leaves the riposte armed.
        if (!(source.getEntity() instanceof ServerPlayer player)
                || source.getDirectEntity() != player
                || !source.is(DamageTypes.PLAYER_ATTACK)) {
            return amount;
        }
        var st = PLAYERS.get(player.getUUID());
        if (st == null || st.riposteUntil < player.level().getGameTime()) {
            return amount;
        }
        // Spent on the first qualifying hit, whoever the victim is.
        st.riposteUntil = -1000L;
        Combat.sound(victim, Combat.RIPOSTE, 1.4f, 1.0f);
        clash(CombatPayloads.Clash.RIPOSTE, victim, player, source);
        // For example, 7 becomes 12.6.
        return amount * RIPOSTE_MULT;
    }

    /**
     * Records what a hit taken without guard actually cost, so a guard raised just after it can still parry it.
     */
    private static void afterDamage(LivingEntity victim, DamageSource source, float baseDamage, float damageTaken, boolean blocked) {
        if (!(victim instanceof ServerPlayer player) || damageTaken <= 0.0f) {
            return;
        }
        var pressed = state(player);
        // Only blows taken without guard are banked. A blocked hit is never parried after the
        // fact.
        if (pressed.guarding) {
            return;
        }
        Entity attacker = source.getEntity();
        // A non-parryable hit is still recorded, so it replaces an earlier parryable one.
        boolean parryable = facing(player, source)
                && !Unparryable.test(source, attacker)
                && attacker != null;
        // The smaller of the reported damage and the real health drop. For example, damageTaken 8
        // with health going from 20 to 15 records 5.
        float lost = pressed.healthBefore < 0.0f ? 0.0f
                : Math.max(0.0f, Math.min(damageTaken, pressed.healthBefore - player.getHealth()));
        pressed.healthBefore = -1.0f;
        if (lost <= 0.0f) {
            return;
        }
        pressed.lastHit = new Hit(player.level().getGameTime(),
                attacker instanceof LivingEntity a ? a : null,
                source,
                lost, parryable);
    }

    /* parry */

    private static void parry(ServerPlayer player, State st, @Nullable LivingEntity attacker, DamageSource source) {
        Passives.onParry(player, true);
        long now = player.level().getGameTime();
        // Marks this guard as successful, so release() skips the spam lock.
        st.parriedAt = now;
        st.riposteUntil = now + RIPOSTE_TICKS;
        Combat.motion(player, Motion.DEFLECT, 0, true);
        Combat.sound(player, Combat.PARRY, 1.6f, 1.0f);
        clash(CombatPayloads.Clash.PARRY, player, attacker, source);

        // a direct attacker is staggered and pushed away
        if (attacker != null && source.getDirectEntity() == attacker && attacker.isAlive()) {
            stagger(attacker, attacker instanceof Player ? STAGGER_PLAYER : STAGGER_MOB);
            Vec3 away = attacker.position().subtract(player.position()).multiply(1, 0, 1);
            // Skipped when both stand almost on the same spot, where there is no clear direction
            // to push.
            if (away.lengthSqr() > 1.0E-4) {
                // 0.45 horizontally, plus 0.12 upward.
                away = away.normalize().scale(0.45);
                attacker.push(away.x, 0.12, away.z);
                // Flags the changed velocity to be sent out. A player also needs syncVelocity so
                // its own client applies the push.
                attacker.needsSync = true;
                if (attacker instanceof ServerPlayer) {
                    attacker.syncVelocity = true;
                }
            }
        }
    }

    // sends the clash effect to everyone tracking the defender, and to a player attacker who is not tracking it
    private static void clash(
            CombatPayloads.Clash kind, LivingEntity defender, @Nullable LivingEntity attacker, DamageSource source) {
        // Prefers the source position, then the attacker's eyes, then the defender's look.
        Vec3 from = source.getSourcePosition();
        if (from == null && attacker != null) {
            from = attacker.getEyePosition();
        }
        Vec3 eye = defender.getEyePosition();
        Vec3 dir = from == null ? defender.getLookAngle() : from.subtract(eye);
        dir = dir.lengthSqr() < 1.0E-6 ? defender.getLookAngle() : dir.normalize();
        // a little below the eyes, out in front of the defender towards the blow
        Vec3 at = eye.add(0, -defender.getBbHeight() * 0.18, 0).add(dir.scale(Math.max(0.45, defender.getBbWidth() * 0.9)));
        CombatPayloads.ClashS2C payload = new CombatPayloads.ClashS2C(kind, defender.getId(),
                attacker == null ? -1 : attacker.getId(), at, dir);
        Combat.broadcast(defender, payload, true);
        // A player attacker who tracks the defender already got the broadcast, so it is never sent
        // twice.
        if (attacker instanceof ServerPlayer ap && ap != defender
                && !PlayerLookup.tracking(defender).contains(ap)) {
            ServerPlayNetworking.send(ap, payload);
        }
    }

    /**
     * Whether the blow comes from the front half, judged on the horizontal plane. A blow without a position counts
     * as facing.
     */
    private static boolean facing(ServerPlayer player, DamageSource source) {
        Vec3 from = source.getSourcePosition();
        if (from == null) {
            return true;
        }
        Vec3 toward = from.subtract(player.position()).multiply(1, 0, 1);
        Vec3 look = player.getLookAngle().multiply(1, 0, 1);
        if (toward.lengthSqr() < 1.0E-4 || look.lengthSqr() < 1.0E-4) {
            // A blow from the player's own position, or a straight up or down look, counts as
            // facing.
            return true;
        }
        // A non-negative dot product is within 90 degrees either side, so a blow from exactly the
        // side counts.
        return toward.normalize().dot(look.normalize()) >= 0.0;
    }

    /* guard break */

    /**
     * Drops the guard and keeps it down for {@link #GUARD_BREAK_TICKS}.
     */
    private static void guardBreak(ServerPlayer player, State st, long now, @Nullable LivingEntity by) {
        // Not clean, so the break motion replaces the guard end motion. The spam lock still
        // applies if nothing was parried.
        release(player, st, now, false);
        st.brokenUntil = now + GUARD_BREAK_TICKS;
        Combat.motion(player, Motion.GUARD_BREAK, 0, true);
        // the breaker's own sound, if it has one
        SoundEvent own = BodyCues.guardBreak(by);
        Combat.sound(player, own != null ? own : Combat.GUARD_BREAK, 1.5f, 1.0f);
        Vec3 at = player.getEyePosition().add(player.getLookAngle().scale(0.6));
        Combat.broadcast(player, new CombatPayloads.ClashS2C(CombatPayloads.Clash.BREAK, player.getId(),
                by == null ? -1 : by.getId(), at, player.getLookAngle()), true);
    }

    /* stagger */

    /**
     * Staggers the entity for {@code ticks}: slowed, a mob stops its navigation, and a player loses guard.
     */
    public static void stagger(LivingEntity entity, int ticks) {
        // A new stagger overwrites the old end time, even with a shorter one.
        long until = entity.level().getGameTime() + ticks;
        STAGGERED.put(entity, until);
        // -0.7 leaves 30% of movement speed.
        slow(entity, STAGGER_SLOW, -0.7, true);
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        if (entity instanceof ServerPlayer player) {
            // canGuard() also refuses while staggered, so guard stays down for the whole stagger.
            release(player, state(player), entity.level().getGameTime(), true);
        }
        Combat.motion(entity, Motion.STAGGER, ticks, true);
        Combat.sound(entity, Combat.STAGGER, 1.0f, 1.0f);
    }

    /* tick */

    private static void slow(LivingEntity entity, Identifier id, double amount, boolean on) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) {
            return;
        }
        // Removing first makes a repeated slow replace the modifier under the same id instead of
        // colliding with it.
        speed.removeModifier(id);
        if (on) {
            speed.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void tick(MinecraftServer server) {
        // Only online players are checked. Others lose their state on disconnect.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            var st = PLAYERS.get(player.getUUID());
            if (st == null) {
                continue;
            }
            long now = player.level().getGameTime();

            // guard drops when the player dies, uses an item or no longer holds a weapon
            if (st.guarding && (!player.isAlive() || player.isUsingItem()
                    || !Combat.humanoid(player) || !Combat.isWeapon(player.getMainHandItem()))) {
                release(player, st, now, true, true);
            }
            // Kept at most MAX_LAG_TICKS, the same cap lagAllowance() uses.
            if (st.lastHit != null && now - st.lastHit.tick > MAX_LAG_TICKS) {
                st.lastHit = null;
            }
        }

        var staggering = STAGGERED.entrySet().iterator();
        while (staggering.hasNext()) {
            var e = staggering.next();
            LivingEntity le = e.getKey();
            // Kept only while the entity is present and the stagger is still running.
            if (!le.isRemoved() && e.getValue() > le.level().getGameTime()) {
                continue;
            }
            slow(le, STAGGER_SLOW, 0, false);
            staggering.remove();
        }

        // release held blows that are due
        SLAMS.removeIf(s -> {
            if (s.mob.level().getGameTime() < s.due) {
                return false;
            }
            // it lands if the target is still in reach, or not much further than when the blow started
            if (s.mob.isAlive() && s.target.isAlive() && s.mob.level() == s.target.level()
                    && (s.mob.isWithinMeleeAttackRange(s.target)
                            || s.mob.distanceTo(s.target) < s.mob.getBbWidth() * 0.5 + 1.2
                            || s.mob.distanceTo(s.target) <= s.swungAt + 1)) {
                RELEASING.set(true);
                boolean landed;
                try {
                    landed = s.target.hurtServer(s.target.level(), s.source, s.amount);
                } finally {
                    RELEASING.set(false);
                }
                if (landed && s.onLand != null) {
                    s.onLand.accept(s.target);
                }
            } else if (s.mob.isAlive()) {
                // the target got away
                Combat.sound(s.mob, Combat.DODGE, 0.8f, 0.7f);
            }
            // Always removed once due, landed or not.
            return true;
        });
    }

    /* queries */

    /**
     * Guard state of the player as text.
     */
    public static String describe(Player player) {
        var st = PLAYERS.get(player.getUUID());
        if (st == null) {
            return "none";
        }
        return "guarding=" + st.guarding
                + " fresh=" + st.fresh
                + " since=" + st.guardSince
                + " riposteUntil=" + st.riposteUntil;
    }

    public static Set<UUID> guardingPlayers() {
        // A snapshot copy: later guard changes don't affect it.
        Set<UUID> out = new HashSet<>();
        PLAYERS.forEach((id, st) -> {
            if (st.guarding) {
                out.add(id);
            }
        });
        return out;
    }

    private record Slam(Mob mob, ServerPlayer target, DamageSource source, float amount, long due, double swungAt,
            @Nullable Consumer<LivingEntity> onLand) {
    }

    private record Striking(Mob mob, LivingEntity target, Consumer<LivingEntity> onLand) {
    }
}
