package com.pelvanor.tempest.config;

import com.mojang.serialization.Codec;
import com.pelvanor.tempest.RespawnEvents;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.species.EpScale;
import com.pelvanor.tempest.species.Evolution;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/**
 * What dying costs, per {@link Settings#deathPenalty}.
 *
 * <p>The penalty is recorded on death and applied after the respawn
 * ({@link RespawnEvents}), so it lands on the body the player wakes up in.
 *
 * <p>Callers can exempt deaths from the penalty by registering predicates
 * ({@link #addExemption}).
 */
public final class DeathRules {
    /** The penalty recorded on death; applied and cleared on respawn. */
    public static final AttachmentType<String> PENDING = AttachmentRegistry.create(
            PelvanorTempest.id("death_penalty_pending"),
            builder -> builder.persistent(Codec.STRING).copyOnDeath()
    );

    /**
     * Start Over's taboo: the id of the race that just ended. Synced to the
     * player it belongs to.
     */
    public static final AttachmentType<String> FORBIDDEN_RACE = AttachmentRegistry.create(
            PelvanorTempest.id("forbidden_race"),
            builder -> builder.persistent(Codec.STRING).copyOnDeath()
                    .syncWith(ByteBufCodecs.STRING_UTF8, AttachmentSyncPredicate.targetOnly())
    );

    /**
     * A copy-on-write list lets exemptions be added or removed while died() is iterating, without
     * a ConcurrentModificationException; each loop sees a snapshot.
     */
    private static final List<Predicate<ServerPlayer>> EXEMPTIONS = new CopyOnWriteArrayList<>();

    private DeathRules() {
    }

    static void register() {
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player) {
                died(player);
            }
        });
        // Only respawns with alive false apply a penalty; other respawns leave PENDING as it is.
        RespawnEvents.afterRespawn((oldPlayer, newPlayer, alive) -> {
            if (!alive) {
                respawned(newPlayer);
            }
        });
    }

    /**
     * Called with the player on death: returns {@code true} to skip the
     * death penalty for this death.
     */
    public static void addExemption(Predicate<ServerPlayer> exemption) {
        EXEMPTIONS.add(exemption);
    }

    /** Unregister a previously added exemption. */
    public static void removeExemption(Predicate<ServerPlayer> exemption) {
        EXEMPTIONS.remove(exemption);
    }

    static void died(ServerPlayer player) {
        // Players without a species record nothing on death.
        if (Reincarnation.species(player) == null) {
            return;
        }
        for (Predicate<ServerPlayer> exemption : EXEMPTIONS) {
            if (exemption.test(player)) {
                // An exempt death also drops any penalty left pending, so none is applied on this
                // respawn.
                player.removeAttached(PENDING);
                return;
            }
        }
        // The configured mode's name is stored, possibly DIFFICULTY; it is resolved against the
        // difficulty in force at respawn, not at death.
        player.setAttached(PENDING, Settings.deathPenalty(player.level().getServer()).name());
    }

    static void respawned(ServerPlayer player) {
        String pendingRaw = player.getAttached(PENDING);
        // Cleared before any early return, so a recorded penalty is applied at most once.
        player.removeAttached(PENDING);
        Species last = Reincarnation.species(player);
        if (pendingRaw == null || last == null) {
            return;
        }
        // Matched case-insensitively; an unrecognised name is dropped here, where valueOf would
        // throw.
        DeathPenalty stored = Arrays.stream(DeathPenalty.values())
                .filter(p -> p.name().equalsIgnoreCase(pendingRaw))
                .findFirst().orElse(null);
        if (stored == null) {
            return;
        }
        apply(player, stored.resolve(Settings.difficulty(player.level().getServer())), last);
    }

    public static void apply(ServerPlayer player, DeathPenalty penalty, Species last) {
        switch (penalty) {
            case EP_LOSS -> {
                // lose part of the progress made within the current tier
                int ep = Evolution.ep(player);
                int tier = Evolution.tier(player);
                // For example, ep 1000 that epAfterLoss brings down to 940 gives lost 60.
                int lost = ep - epAfterLoss(last, tier, ep, Settings.epLossPercent());
                // When nothing is lost, no EP is written and no message is sent.
                if (lost <= 0) {
                    return;
                }
                Evolution.setEp(player, ep - lost);
                player.sendSystemMessage(Component.translatable("settings.pelvanor_tempest.death.ep_loss",
                                EpScale.format(lost))
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
            case START_OVER -> {
                // The taboo is set before the reset so it is already in place when mayChoose
                // checks the next choice.
                player.setAttached(FORBIDDEN_RACE, last.id);
                player.sendSystemMessage(Component.translatable("settings.pelvanor_tempest.death.start_over",
                                raceName(last))
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
                Reincarnation.reset(player);
            }
            case RANDOM_REBIRTH -> {
                player.sendSystemMessage(Component.translatable("settings.pelvanor_tempest.death.random_rebirth")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
                Reincarnation.reincarnate(player, pickOther(last, player.getRandom()));
            }
            case NONE, DIFFICULTY -> {
                // nothing to take
            }
        }
    }

    /**
     * EP after an EP-loss death: the given percent of the progress made within
     * the current tier is lost, never going below the EP needed to enter it.
     */
    public static int epAfterLoss(Species species, int tier, int ep, int percent) {
        int floor = EpScale.enter(species, tier);
        // Zero or negative percents and EP at or below the tier's entry leave EP unchanged.
        if (percent <= 0 || ep <= floor) {
            return ep;
        }
        // Percent is capped at 100. For example, progress 0.6 with 25 percent keeps 0.6 × 0.75 =
        // 0.45 of the tier.
        double progress = EpScale.progress(species, tier, ep) * (1 - Math.min(percent, 100) / 100.0);
        // The result is bounded to floor..ep, so a death never raises EP and never drops it below
        // the tier's entry.
        return Math.min(ep, Math.max(floor, EpScale.epAt(species, tier, progress)));
    }

    /** EP lost to an EP-loss death, bounded by what you have. */
    public static int epLoss(int ep, int percent) {
        if (ep <= 0 || percent <= 0) {
            return 0;
        }
        // The long product avoids int overflow for large EP. Division truncates: 9 EP at 10
        // percent loses 0, and 50 at 10 loses 5.
        return (int) Math.min(ep, (long) ep * Math.min(percent, 100) / 100L);
    }

    /** A uniformly random species other than {@code last}. */
    public static Species pickOther(@Nullable Species last, RandomSource random) {
        // With last null, every species is a candidate. With last set, Species needs at least two
        // values, since nextInt(0) throws.
        List<Species> candidates = Arrays.stream(Species.values())
                .filter(s -> s != last)
                .toList();
        return candidates.get(random.nextInt(candidates.size()));
    }

    /**
     * Validates an answered open-screen request against the Start Over taboo,
     * and clears the taboo on a legitimate choice. Returns {@code true} when
     * the choice may proceed.
     */
    public static boolean mayChoose(ServerPlayer player, @Nullable Species chosen) {
        // A null choice skips the taboo check and leaves the taboo in place.
        if (chosen == null) {
            return true;
        }
        String forbidden = player.getAttached(FORBIDDEN_RACE);
        if (forbidden != null && forbidden.equals(chosen.id)) {
            player.sendSystemMessage(Component.translatable("settings.pelvanor_tempest.death.not_again",
                            raceName(chosen))
                    .withStyle(ChatFormatting.RED));
            // put the picker back up
            ServerPlayNetworking.send(player, Reincarnation.OpenScreenS2C.INSTANCE);
            // A rejected choice keeps the taboo, so the same race stays barred on the next
            // attempt.
            return false;
        }
        // Any other race lifts the taboo for good.
        player.removeAttached(FORBIDDEN_RACE);
        return true;
    }

    private static Component raceName(Species species) {
        return Component.translatable(species.nameKey()).withColor(species.color);
    }
}
