package com.pelvanor.disintegration.species;

import org.jspecify.annotations.Nullable;

/**
 * Character gender. {@link #code} is the suffix char of the gendered text keys
 * ({@code .m}/{@code .f}/{@code .n}).
 */
public enum Gender {
    MALE("male", 'm'),
    FEMALE("female", 'f'),
    NONBINARY("nonbinary", 'n');

    public final String id;
    public final char code;

    Gender(String id, char code) {
        this.id = id;
        this.code = code;
    }

    public String nameKey() {
        return "species.disintegration.gender." + id;
    }

    /**
     * Exact, case-sensitive match on id. Null or unknown input gives null instead of throwing as
     * valueOf would.
     */
    public static @Nullable Gender byId(@Nullable String id) {
        if (id == null) return null;
        for (Gender g : values()) {
            if (g.id.equals(id)) return g;
        }
        return null;
    }
}
