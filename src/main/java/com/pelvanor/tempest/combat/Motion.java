package com.pelvanor.tempest.combat;

import org.jspecify.annotations.Nullable;

/**
 * Combat motions, sent by id.
 */
public enum Motion {

    /** Raising guard. */
    GUARD("guard", 0),

    /** Lowering it again. */
    GUARD_END("guard_end", 5),

    /** A parry. */
    DEFLECT("deflect", 10),

    /** A blocked hit. */
    BLOCK("block_hit", 9),

    /** Staggered. */
    STAGGER("stagger", 22),

    /** A riposte swing. */
    RIPOSTE("riposte", 16),

    /** A dodge, without an animation. */
    DODGE(null, 9),

    /** A warning, without an animation. */
    WARN(null, 8),

       /**
        * Ids are ordinals, so new motions must go last. Reordering changes the id of every later
        * motion.
        */
       GUARD_BREAK("guard_break", 18);

    /** The animation to play, or {@code null} to play nothing. */
    public final @Nullable String animation;

    /** How long the motion lasts, in ticks. */
    public final int ticks;

    Motion(@Nullable String animation, int ticks) {
        this.animation = animation;
        this.ticks = ticks;
    }

    /**
     * The motion with the given ordinal id, or {@code null} if there is none.
     */
    public static @Nullable Motion byId(int id) {
        Motion[] all = values();
        // Negative or too large ids give null instead of throwing.
        return id >= 0 && id < all.length ? all[id] : null;
    }
}
