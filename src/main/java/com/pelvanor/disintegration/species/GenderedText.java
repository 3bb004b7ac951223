/*
 * Holds an immutable set of full translation keys, each ending in a one-letter gender suffix (m, f
 * or n), for form texts that have a gendered variant. Membership is by exact string match, so a
 * key counts only if it is listed here with its suffix.
 */
package com.pelvanor.disintegration.species;

import java.util.Set;

/**
 * Translation keys of form texts that have their own gendered variant.
 */
final class GenderedText {
    /**
     * Set.of rejects duplicates and nulls by throwing, so listing a key twice fails when this
     * class initializes.
     */
    static final Set<String> KEYS = Set.of(
            "species.disintegration.form.elemental_queen.desc.m",
            "species.disintegration.form.elemental_queen.desc.n",
            "species.disintegration.form.elemental_queen.m",
            "species.disintegration.form.elemental_queen.n",
            "species.disintegration.form.harpy_queen.desc.m",
            "species.disintegration.form.harpy_queen.desc.n",
            "species.disintegration.form.harpy_queen.m",
            "species.disintegration.form.harpy_queen.n",
            "species.disintegration.form.high_blood.desc.m",
            "species.disintegration.form.high_blood.desc.n",
            "species.disintegration.form.sylphide.desc.m",
            "species.disintegration.form.sylphide.desc.n",
            "species.disintegration.form.sylphide.m",
            "species.disintegration.form.sylphide.n",
            "species.disintegration.form.wight_king.f",
            "species.disintegration.form.wight_king.n",
            "species.disintegration.form.wind_elemental_lord.desc.m",
            "species.disintegration.form.wind_elemental_lord.desc.n");

    /**
     * Never instantiated; the class only holds the constant.
     */
    private GenderedText() {
    }
}
