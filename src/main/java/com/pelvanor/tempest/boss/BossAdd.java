package com.pelvanor.tempest.boss;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** A mob that came to fight for a boss rather than on its own. */
public interface BossAdd {
    /**
     * The boss this mob fights for, or null when it fights for none.
     */
    @Nullable UUID bossUuid();
    void setBossUuid(@Nullable UUID uuid);
}
