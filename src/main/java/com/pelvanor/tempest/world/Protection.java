package com.pelvanor.tempest.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Decides whether a block may be changed: open, protected, or held for a war.
 */
@FunctionalInterface
public interface Protection {

    /**
     * Decides for one position; the instigator may be null.
     */
    Verdict check(ServerLevel level, BlockPos pos, @Nullable Entity instigator);

    /**
     * False unless an implementation overrides it.
     */
    default boolean holdsAgainstBosses() {
        return false;
    }

    enum Kind {
        OPEN, PROTECTED, WAR
    }

    /** {@code kind} decides; {@code war} is the held-in war's id (nonempty iff {@code WAR}). */
    record Verdict(Kind kind, String war) {
        public static final Verdict OPEN = new Verdict(Kind.OPEN, "");
        public static final Verdict PROTECTED = new Verdict(Kind.PROTECTED, "");

        /**
         * Refuses a null or empty id, so a WAR verdict built here always names its war.
         */
        public static Verdict war(String war) {
            if (war == null || war.isEmpty()) throw new IllegalArgumentException("a war needs an id");
            return new Verdict(Kind.WAR, war);
        }
    }
}
