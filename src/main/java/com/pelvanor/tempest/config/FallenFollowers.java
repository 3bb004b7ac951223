package com.pelvanor.tempest.config;

/**
 * What becomes of followers that fall.
 *
 * <ul>
 *   <li>{@link #KNOCKED_OUT}: they are knocked out.
 *   <li>{@link #DIE}: they die.
 *   <li>{@link #DIFFICULTY}: from the difficulty; only Hardcore makes them die.
 * </ul>
 */
public enum FallenFollowers {
    DIFFICULTY,
    KNOCKED_OUT,
    DIE;

    public FallenFollowers resolve(TempestDifficulty difficulty) {
        // Cozy and Normal both resolve to KNOCKED_OUT.
        return this != DIFFICULTY ? this
                : difficulty == TempestDifficulty.HARDCORE ? DIE : KNOCKED_OUT;
    }
}
