package com.pelvanor.tempest.skill;

import com.pelvanor.tempest.species.Evolution;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;
import com.pelvanor.tempest.world.magicule.MagiculeDensity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The players' magicule economy on the server.
 *
 * <p>Three jobs:
 * <ul>
 *   <li><b>Combat state</b> — a player is {@link State#FIGHTING} for a
 *       window after they deal or take a hit; the regen rate depends on
 *       the state, the local magicule density and an owned boss field.</li>
 *   <li><b>Flight metering</b> — mode heuristic (<b>fast</b> =
 *       sprinting or above the fast speed, <b>glide</b> = sinking,
 *       <b>cruise</b> = the rest), drain, and airtime limits for flight
 *       skills.</li>
 *   <li><b>Descent</b> — after flight ends in the air the player gets
 *       slow falling and no fall damage until they land.</li>
 * </ul>
 *
 * <p>Drain-to-zero is a soft landing, not death.</p> */
public final class MagiculeFlow {
    /** What a player is doing for the regen read. */
    public enum State { FIGHTING, CALM, RESTING }

    /** player → game time of the last combat hit. */
    private static final Map<UUID, Long> COMBAT_AT = new HashMap<>();
    /** player → last observed position, for the movement-speed read. */
    private static final Map<UUID, Vec3> LAST_POS = new HashMap<>();
    /** player → consecutive ticks spent standing still. */
    private static final Map<UUID, Integer> STILL = new HashMap<>();
    /** player → ticks spent airborne on a flight skill. */
    private static final Map<UUID, Integer> AIRTIME = new HashMap<>();
    /** player → which flight skill the airtime belongs to. */
    private static final Map<UUID, Skill> FLYING_ON = new HashMap<>();
    /** player → the flight mode last computed. */
    private static final Map<UUID, Balance.FlightMode> MODE = new HashMap<>();
    /** players who drained to zero and may not take off again yet. */
    private static final Set<UUID> GROUNDED = new HashSet<>();
    /** players owed a slow-fall window after flying stopped. */
    private static final Set<UUID> DESCENT = new HashSet<>();
    /** player → the owned boss field and its expiry. */
    private static final Map<UUID, Field> FIELDS = new HashMap<>();

    private MagiculeFlow() {}

    private record Field(Balance.BossField field, long until) {}

    static void register() {
        ServerTickEvents.END_SERVER_TICK.register(MagiculeFlow::tick);
        // Mark combat on damage dealt to, and taken from, anything living.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, taken, blocked) -> {
            // A victim enters combat only when the hit comes from another living entity; damage
            // with no source entity leaves the state unchanged. An attacker enters combat when
            // hitting anything but themselves.
            if (entity instanceof ServerPlayer victim
                && source.getEntity() instanceof LivingEntity by && by != victim) markCombat(victim);
            if (source.getEntity() instanceof ServerPlayer attacker && entity != attacker) markCombat(attacker);
        });
        // All per-player state is dropped on disconnect, so a player who rejoins starts fresh.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> forget(h.player.getUUID()));
        // These maps are static and would otherwise keep entries from one server run to the next
        // in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            COMBAT_AT.clear();
            LAST_POS.clear();
            STILL.clear();
            AIRTIME.clear();
            FLYING_ON.clear();
            MODE.clear();
            GROUNDED.clear();
            DESCENT.clear();
            FIELDS.clear();
        });
    }

    private static void forget(UUID id) {
        COMBAT_AT.remove(id);
        LAST_POS.remove(id);
        STILL.remove(id);
        AIRTIME.remove(id);
        FLYING_ON.remove(id);
        MODE.remove(id);
        GROUNDED.remove(id);
        DESCENT.remove(id);
        FIELDS.remove(id);
    }

    /** Start/refresh the combat window. */
    public static void markCombat(ServerPlayer player) {
        COMBAT_AT.put(player.getUUID(), player.level().getGameTime());
    }

    /** The player owns a boss field for {@code ticks}. */
    public static void inField(ServerPlayer player, Balance.BossField field, int ticks) {
        FIELDS.put(player.getUUID(), new Field(field,
            player.level().getGameTime() + ticks));
    }

    /** The field the player currently owns, if any. */
    public static Balance.@Nullable BossField field(ServerPlayer player) {
        Field f = FIELDS.get(player.getUUID());
        // Expiry is inclusive: ticks 100 granted at game time 1000 keeps the field through 1100.
        return f != null && player.level().getGameTime() <= f.until() ? f.field() : null;
    }

    public static State state(ServerPlayer player) {
        UUID id = player.getUUID();
        Long at = COMBAT_AT.get(id);
        if (at != null && player.level().getGameTime() - at < Balance.REGEN.combatWindow())
            return State.FIGHTING;
        // This parses as sleeping || (!flying && still long enough), so sleeping counts as resting
        // even without standing still.
        return player.isSleeping() || !flying(player)
            && STILL.getOrDefault(id, 0) >= Balance.REGEN.restAfter() ? State.RESTING : State.CALM;
    }

    /** The regen multiplier for the magicule density at the player's
     * eyes. Outside Tempest dimensions it never drops below 1×. */
    public static double densityMultiplier(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos at = BlockPos.containing(player.getEyePosition());
        double m = Balance.REGEN.densityMultiplier(MagiculeDensity.density(level, at));
        // Inside Tempest dimensions a low density can slow regen; elsewhere it can only raise it.
        return MagiculeDensity.isTempest(level) ? m : Math.max(1.0, m);
    }

    /** The magicules regenerated per second. Zero while flying unless the
     * balance or an owned boss field allows regen in the air. */
    public static float regenPerSecond(ServerPlayer player) {
        Balance.BossField field = field(player);
        if (flying(player)
            && !Balance.REGEN.whileFlying()
            && (field == null || !field.regenWhileFlying()))
            return 0;
        Balance.Regen r = Balance.REGEN;
        float share = switch (state(player)) {
            case FIGHTING -> r.fighting();
            case CALM -> r.calm();
            case RESTING -> r.resting();
        };
        // For example, 200 max × 0.01 share × 1.5 density × 2 field regen gives 6 per second.
        return (float) (Skills.maxMagicules(player) * share * densityMultiplier(player)
            * (field == null ? 1 : field.regen()));
    }

    // --- Flight snapshot ------------------------------------------------------

    /** False after the player drained to zero in flight, until enough
     * magicules are back for takeoff. */
    public static boolean wingsCarry(Player player) {
        return !GROUNDED.contains(player.getUUID());
    }

    /** Ticks spent airborne on the current flight skill. */
    public static int airtime(Player player) {
        return AIRTIME.getOrDefault(player.getUUID(), 0);
    }

    /** Whether the player is in a slow-fall descent. */
    public static boolean descending(Player player) {
        return DESCENT.contains(player.getUUID());
    }

    /** The mode computed this tick (null while not flying). */
    public static Balance.@Nullable FlightMode mode(Player player) {
        return MODE.get(player.getUUID());
    }

    /** Whether the player's species flies naturally at its current tier. */
    public static boolean winged(Player player) {
        Species species = Reincarnation.species(player);
        return species != null && Evolution.flies(species, Evolution.tier(player));
    }

    /** Magicules per second drained for a given flight state: a flight
     * skill's own drain when it has one, the magic rate for other skill
     * flight, the natural rate for winged species. */
    public static float drainPerSecond(@Nullable Skill flightSkill, boolean winged,
            Balance.FlightMode mode) {
        // Winged species always pay the natural rate, even when a flight skill is selected.
        Balance.FlightSkill fs = !winged && flightSkill != null ? Balance.flight(flightSkill) : null;
        Balance.Drain drain = fs != null ? fs.drain()
            : !winged && flightSkill != null ? Balance.FLIGHT.magic() : Balance.FLIGHT.natural();
        // An always-fast skill pays the FAST rate whatever mode was classified.
        return drain.rate(fs != null && fs.alwaysFast() ? Balance.FlightMode.FAST : mode);
    }

    /** The mode heuristic: fast when sprinting or moving fast
     * horizontally, glide when sinking, cruise otherwise. */
    public static Balance.FlightMode classify(Vec3 delta, boolean sprinting) {
        if (sprinting || delta.horizontalDistance() > Balance.FLIGHT.fastSpeed())
            return Balance.FlightMode.FAST;
        return delta.y < -Balance.FLIGHT.glideSink() ? Balance.FlightMode.GLIDE
            : Balance.FlightMode.CRUISE;
    }

    private static boolean flying(Player player) {
        return player.getAbilities().flying || SkillMovesB.airborne(player);
    }

    private static void tick(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            UUID id = p.getUUID();
            // Movement since last tick; a jump over 10 blocks counts as none.
            Vec3 pos = p.position();
            // put returns the previous position, so a single lookup both reads and updates it.
            Vec3 last = LAST_POS.put(id, pos);
            // A squared distance over 100 means more than 10 blocks, so teleports and the first
            // tick count as no movement.
            Vec3 delta = last == null || last.distanceToSqr(pos) > 100 ? Vec3.ZERO : pos.subtract(last);
            double still = Balance.REGEN.stillSpeed();
            STILL.put(id, delta.lengthSqr() < still * still ? STILL.getOrDefault(id, 0) + 1 : 0);
            // Flight metering: skipped for dead, spectator, creative and
            // species-less players.
            if (!p.isAlive() || p.isSpectator() || p.getAbilities().instabuild
                || Reincarnation.species(p) == null) {
                AIRTIME.remove(id);
                FLYING_ON.remove(id);
                MODE.remove(id);
                GROUNDED.remove(id);
                DESCENT.remove(id);
                continue;
            }
            fly(p, id, delta);
            descend(p, id);
        }
    }

    private static void fly(ServerPlayer p, UUID id, Vec3 delta) {
        Skill onSkill = SkillMovesB.flightSkill(p);
        // onSkill may be selected while on the ground; sf is set only while airborne on it.
        Skill sf = onSkill != null && SkillMovesB.airborne(p) ? onSkill : null;
        boolean winged = winged(p);
        float max = Skills.maxMagicules(p);
        // The flight skill changed: the previous one goes on a recovery
        // cooldown proportional to the airtime used (only ever extending
        // the current cooldown).
        Skill before = FLYING_ON.get(id);
        if (before != null && onSkill != before) {
            Balance.FlightSkill fs = Balance.flight(before);
            int air = AIRTIME.getOrDefault(id, 0);
            if (fs != null && !winged && fs.limitTicks() > 0) {
                // For example, recovery 200 with limit 100 and 50 ticks of airtime gives 100;
                // airtime past the limit is capped at the full recovery.
                int rest = Math.round(fs.recoveryTicks()
                    * Math.min(1, (float) air / fs.limitTicks()));
                // Recovery only ever lengthens a cooldown that is already running, never shortens
                // it.
                if (rest > Skills.cooldownLeft(p, before))
                    Skills.startCooldown(p, before, rest);
            }
            AIRTIME.remove(id);
            if (!p.onGround()) startDescent(p);
        }
        if (onSkill != null) FLYING_ON.put(id, onSkill);
        else FLYING_ON.remove(id);
        // Takeoff gate: grounded until the magicules are back to the takeoff share.
        if (GROUNDED.contains(id) && Skills.magicules(p) >= max * Balance.FLIGHT.takeoffShare())
            GROUNDED.remove(id);
        boolean flying = p.getAbilities().flying || sf != null;
        if (!flying) {
            // Flight just stopped in the air: start a safe descent.
            if (MODE.containsKey(id) && !p.getAbilities().mayfly && !p.onGround())
                startDescent(p);
            MODE.remove(id);
            // Airtime survives touching down while the skill is still selected, so brief landings
            // do not reset the limit.
            if (sf == null && onSkill == null) AIRTIME.remove(id);
            return;
        }
        Balance.FlightSkill fs = !winged && sf != null ? Balance.flight(sf) : null;
        Balance.FlightMode mode = fs != null && fs.alwaysFast()
            ? Balance.FlightMode.FAST : classify(delta, p.isSprinting());
        MODE.put(id, mode);
        Balance.BossField field = field(p);
        // The per-second drain is applied per tick as 1/20; for example, 4/s with a field drain of
        // 0.5 costs 0.1 per tick.
        float mp = Skills.magicules(p)
            - drainPerSecond(sf, winged, mode) * (field == null ? 1 : field.flightDrain()) / 20;
        // Airtime is only counted for metered flight skills.
        if (fs != null) AIRTIME.merge(id, 1, Integer::sum);
        if (mp <= 0) {
            // Drained to zero: a soft landing, not a death.
            p.setAttached(Skills.MAGICULES, 0f);
            comeDown(p, sf, "skill.pelvanor_tempest.flight.dry");
            // Only natural and winged flight is gated by the takeoff share; a skill's own flight
            // is not added to GROUNDED.
            if (sf == null || winged) GROUNDED.add(id);
            return;
        }
        p.setAttached(Skills.MAGICULES, mp);
        // Airtime is not cleared here; it resets when the flight skill changes or is deselected.
        if (fs != null && AIRTIME.getOrDefault(id, 0) >= fs.limitTicks())
            comeDown(p, sf, "skill.pelvanor_tempest.flight.limit");
    }

    /** End flight safely: land the flight skill when one was driving,
     * drop flying abilities, tell the player why and start the descent. */
    private static void comeDown(ServerPlayer p, @Nullable Skill sf, String why) {
        if (sf != null) SkillMovesB.land(p);
        // Both flags are cleared together, and the update is sent so the client stops flying too.
        if (p.getAbilities().flying || p.getAbilities().mayfly) {
            p.getAbilities().flying = false;
            p.getAbilities().mayfly = false;
            p.onUpdateAbilities();
        }
        p.sendOverlayMessage(Component.translatable(why).withStyle(ChatFormatting.GOLD));
        startDescent(p);
    }

    private static void startDescent(ServerPlayer p) {
        if (!p.onGround()) DESCENT.add(p.getUUID());
    }

    /** While descending: no fall damage and slow falling kept topped up,
     * until the player lands, enters water or flies again. */
    private static void descend(ServerPlayer p, UUID id) {
        if (!DESCENT.contains(id)) return;
        // Fall distance is reset on the exit tick too, so the landing itself deals no damage.
        if (p.onGround() || p.isInWater() || flying(p)) {
            p.resetFallDistance();
            DESCENT.remove(id);
            return;
        }
        p.resetFallDistance();
        MobEffectInstance slow = p.getEffect(MobEffects.SLOW_FALLING);
        // The effect is refreshed to 20 ticks whenever under 10 remain, so it cannot lapse between
        // ticks. It is ambient and hides particles but shows its icon.
        if (slow == null || slow.getDuration() < 10)
            p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 20, 0, true, false, true));
    }
}
