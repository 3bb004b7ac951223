package com.pelvanor.disintegration.skill;

import com.pelvanor.disintegration.species.Evolution;
import com.pelvanor.disintegration.species.Reincarnation;
import com.pelvanor.disintegration.species.Species;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Mastery: a skill's rank is how many evolution tiers the player has climbed
 * past the tier of their species that first teaches that skill.
 *
 * <p>Rank runs 0–4, the tier gap capped at four. Each rank gives +20% damage,
 * +15% for buffs, and a 12% shorter cooldown (never below half).</p>
 */
public final class Mastery {

    /** Highest mastery rank. */
    public static final int MAX = 4;

    /**
     * Indexed by rank, 0 to MAX. numeral() clamps its argument into that range.
     */
    private static final String[] NUMERALS = {"", "I", "II", "III", "IV"};

    private Mastery() {}

    /**
     * The earliest tier of this species's line whose form teaches the skill,
     * or -1 if no tier of the line has it.
     */
    public static int taughtAt(Species species, Skill skill) {
        // The top tier is included.
        for (int t = 0; t <= Evolution.maxTier(species); t++) {
            if (Evolution.form(species, t).skills().contains(skill)) return t;
        }
        return -1;
    }

    /** The mastery rank the player has earned with a skill — 0 unless at least a tier past its teacher. */
    public static int rank(@Nullable Player player, Skill skill) {
        if (player == null) return 0;
        Species species = Reincarnation.species(player);
        if (species == null) return 0;
        int at = taughtAt(species, skill);
        if (at < 0) return 0;
        // A skill taught at tier 1 gives a tier-3 player rank 2. A tier-0 player gets 0, and a
        // tier-7 player is capped at 4.
        return Math.min(MAX, Math.max(0, Evolution.tier(player) - at));
    }

    /** Offensive scaling: +20% per rank. */
    public static float damage(int rank) {
        // Rank 4 gives 1.8 times the damage.
        return 1f + 0.20f * rank;
    }

    /** Buff scaling: +15% per rank. */
    public static float support(int rank) {
        // Rank 4 gives 1.6 times.
        return 1f + 0.15f * rank;
    }

    /** Cooldown scaling: -12% per rank, floored at half. */
    public static float cooldown(int rank) {
        // Rank 4 gives 0.52. The 0.5 floor only applies from rank 5 upward.
        return Math.max(0.5f, 1f - 0.12f * rank);
    }

    public static String numeral(int rank) {
        return NUMERALS[Math.max(0, Math.min(MAX, rank))];
    }

    /**
     * Shared static state, so only one cast is tracked at a time, and it lasts until casting(null,
     * null).
     */
    @Nullable private static ServerPlayer castBy;
    @Nullable private static Skill castSkill;

    /** Records the player and skill currently being cast; null clears it. */
    static void casting(@Nullable ServerPlayer player, @Nullable Skill skill) {
        castBy = player;
        castSkill = skill;
    }

    /** The player's rank in the skill being cast, if they are the current caster, else 0. */
    static int castingRank(ServerPlayer player) {
        // Compared by reference, so only the very player object recorded matches.
        return player == castBy && castSkill != null ? rank(player, castSkill) : 0;
    }
}
