package com.pelvanor.tempest.config;

/** Difficulty presets, declared from easiest to hardest. */
public enum TempestDifficulty {
    COZY,
    NORMAL,
    HARDCORE;

    public String key() {
        // Renaming a constant changes its key, e.g. "settings.pelvanor_tempest.difficulty.COZY".
        return "settings.pelvanor_tempest.difficulty." + this;
    }
}
