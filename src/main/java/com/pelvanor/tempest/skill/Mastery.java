package com.pelvanor.tempest.skill;

import com.pelvanor.tempest.species.Evolution;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/** Skill mastery: each evolution tier past the one that taught a skill
 * adds one rank, capped at {@link #MAX}. Passive skills may also earn
 * rank through use. Rank scales damage ({@link #damage}), support
 * effects ({@link #support}) and cooldowns ({@link #cooldown}). */
public final class Mastery {
    public static final int MAX = 4;

    private static final String[] NUMERALS = {"", "I", "II", "III", "IV"};

    private Mastery() {}

    /** The lowest tier whose form lists the skill, or -1 if no form does. */
    public static int taughtAt(Species species, Skill skill) {
        // The loop includes the max tier itself.
        for (int t = 0; t <= Evolution.maxTier(species); t++)
            if (Evolution.form(species, t).skills().contains(skill)) return t;
        return -1;
    }

    /** The mastery rank the player has in this skill, in [0, {@link #MAX}];
     * 0 without a player or species. Passives take the higher of the tier
     * rank and their use rank. */
    public static int rank(@Nullable Player player, Skill skill) {
        if (player == null) return 0;
        Species species = Reincarnation.species(player);
        if (species == null) return 0;
        int taught = taughtAt(species, skill);
        // A skill taught at tier 1 gives rank 3 at tier 4 and is capped at 4 from tier 5 on. A
        // tier below the teaching tier gives 0, and so does a skill no form lists.
        int grown = taught < 0 ? 0
            : Math.min(MAX, Math.max(0, Evolution.tier(player) - taught));
        return skill.passive ? Math.max(grown, Passives.useRank(player, skill)) : grown;
    }

    /** The damage factor for a rank. */
    public static float damage(int rank) {
        // Rank 4 gives 1.8×.
        return 1 + 0.20f * rank;
    }

    /** The factor for non-damage effects for a rank. */
    public static float support(int rank) {
        // Rank 4 gives 1.6×.
        return 1 + 0.15f * rank;
    }

    /** The cooldown factor for a rank, never below half. */
    public static float cooldown(int rank) {
        // Rank 4 gives 0.52, so the 0.5 floor only matters for ranks above MAX.
        return Math.max(0.5f, 1 - 0.12f * rank);
    }

    /** Roman rank (1–4) for the descriptions; 0 has no numeral. */
    public static String numeral(int rank) {
        // Out-of-range ranks are clamped into the array rather than throwing.
        return NUMERALS[Math.max(0, Math.min(MAX, rank))];
    }

    // --- the cast currently resolving -----------------------------------------

    private static @Nullable ServerPlayer castBy;
    private static @Nullable Skill castSkill;

    /** Records the caster and skill of the cast in flight. */
    static void casting(@Nullable ServerPlayer player, @Nullable Skill skill) {
        // There is one static slot, so only a single cast can be tracked at a time.
        castBy = player;
        castSkill = skill;
    }

    /** The rank of the cast in flight for this caster, else 0. */
    static int castingRank(ServerPlayer player) {
        // This is an identity comparison: only the exact recorded player object gets a rank.
        return player == castBy && castSkill != null ? rank(player, castSkill) : 0;
    }
}
