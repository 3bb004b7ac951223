package com.pelvanor.tempest.config;

import java.util.Locale;

/**
 * What happens on death. Applied by {@link DeathRules}; {@link #DIFFICULTY}
 * stands for whichever mode the current difficulty picks.
 *
 * {@code toString} is the lowercased name.
 */
public enum DeathPenalty {
    DIFFICULTY,
    NONE,
    EP_LOSS,
    START_OVER,
    RANDOM_REBIRTH;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Collapses {@link #DIFFICULTY} into a concrete mode for the given difficulty. */
    public DeathPenalty resolve(TempestDifficulty difficulty) {
        // Concrete modes pass through unchanged; only DIFFICULTY depends on the argument.
        if (this != DIFFICULTY) {
            return this;
        }
        // The switch expression has no default, so adding a TempestDifficulty constant fails to
        // compile until it is mapped here.
        return switch (difficulty) {
            case COZY -> NONE;
            case NORMAL -> EP_LOSS;
            case HARDCORE -> RANDOM_REBIRTH;
        };
    }
}
