package com.pelvanor.tempest.client.species;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.species.Gender;
import com.pelvanor.tempest.species.Species;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Per-Species bodies. Textures live at:
 * <p>
 * {@code assets/<ns>/textures/entity/species/<name>.png}
 * and the body is baked from that texture (see {@link SpeciesModel}).
 *
 * <p>
 * {@code MODELS} caches bakes by name and misses too, so a name without its own skin is tried only
 * once.
 */
public final class SpeciesModels {
    private SpeciesModels() {
    }

    /**
     * Values are Optional so a failed bake is stored as empty. computeIfAbsent stores nothing for
     * a null result, so a bare null would be baked again on every call.
     */
    private static final Map<String, Optional<SpeciesModel>> MODELS = new HashMap<>();

    public static @Nullable SpeciesModel get(final Species species) {
        return get(species.id);
    }

    /** Per species, an array per tier, filled on demand. */
    private static final Map<Species, Optional<SpeciesModel>[]> BY_TIER = new EnumMap<>(Species.class);

    /**
     * A tier {@code N} body is {@code <id>_<N>}; tiers are capped at 7. A tier with no model of its
     * own inherits the nearest tier below it, and finally the base body {@code <id>}.
     */
    public static @Nullable SpeciesModel get(final Species species, final int tier) {
        // Slot N holds tier N for N in 0..7. A null slot means not resolved yet; Optional.empty
        // means resolved to no body at all.
        final Optional<SpeciesModel>[] tiers = BY_TIER.computeIfAbsent(species, s -> new Optional[8]);
        // Clamps out-of-range tiers, so -3 reads slot 0 and 12 reads slot 7.
        final int t0 = Math.max(0, Math.min(tier, tiers.length - 1));
        Optional<SpeciesModel> cached = tiers[t0];
        if (cached == null) {
            SpeciesModel found = null;
            // Stops at tier 1, so no "<id>_0" is ever looked up. Tier 5 tries "<id>_5", "<id>_4"
            // down to "<id>_1", then "<id>".
            for (int t = t0; t > 0 && found == null; t--) {
                found = get(species.id + "_" + t);
            }
            if (found == null) {
                found = get(species.id);
            }
            cached = Optional.ofNullable(found);
            tiers[t0] = cached;
        }
        return cached.orElse(null);
    }

    /** Per species, the gender variants of each tier's body. */
    private static final Map<Species, Optional<SpeciesModel>[][]> BY_GENDER = new EnumMap<>(Species.class);

    /**
     * With a gender, an authored {@code <body>_<code>} wins unless the body already is that gender;
     * without one, the tier body.
     */
    public static @Nullable SpeciesModel get(final Species species, final int tier,
            final @Nullable Gender gender) {
        final SpeciesModel base = get(species, tier);
        if (base == null || gender == null) {
            return base;
        }
        final Optional<SpeciesModel>[][] cache = BY_GENDER.computeIfAbsent(species,
                s -> new Optional[8][Gender.values().length]);
        final int t0 = Math.max(0, Math.min(tier, cache.length - 1));
        Optional<SpeciesModel> cached = cache[t0][gender.ordinal()];
        if (cached == null) {
            // Skips the lookup when the body's own name already marks this gender, so a body is
            // never given "<body>_<code>" on top of its own gender.
            final SpeciesModel variant = SpeciesGeometry.baseGender(base.name()) == gender.code
                    ? null
                    : get(base.name() + "_" + gender.code);
            // Never empty, because base is non-null here. A missing variant is cached as the tier
            // body itself.
            cached = Optional.of(variant != null ? variant : base);
            cache[t0][gender.ordinal()] = cached;
        }
        return cached.orElse(base);
    }

    /**
     * Look variants per body name, baked from {@code <name>_v<look>} textures; a missing one falls
     * back to the base body. Look 0 is the base body itself.
     */
    private static final Map<String, SpeciesModel[]> LOOKS = new HashMap<>();

    /** Look swatches per body name. */
    private static final Map<String, int[]> SWATCHES = new HashMap<>();

    /** Tier, gender and look in one read. */
    public static @Nullable SpeciesModel get(final Species species, final int tier,
            final @Nullable Gender gender, final int look) {
        return look(get(species, tier, gender), look);
    }

    /** The full matrix: tier and gender, then type and hair inside it, then look. */
    public static @Nullable SpeciesModel get(final Species species, final int tier,
            final @Nullable Gender gender, final int type, final int hair, final int look) {
        return look(pick(get(species, tier, gender), type, hair), look);
    }

    /** Resolves a synced look; null when it has no species. */
    public static @Nullable SpeciesModel get(final SpeciesClient.Look look) {
        return look.species() == null ? null
                : get(look.species(), look.tier(), look.gender(), look.type(), look.hair(), look.variant());
    }

    /** Per base name, (type * PICK_MAX + hair) -> resolved body. */
    private static final Map<String, SpeciesModel[]> PICKS = new HashMap<>();
    private static final int PICK_MAX = 16;

    /**
     * Type and hair both 0, or either at or above {@code PICK_MAX}, leave the base body. The hair
     * variant is looked up on the resolved type's name and falls back to the type.
     */
    public static @Nullable SpeciesModel pick(final @Nullable SpeciesModel base, final int type,
            final int hair) {
        // Besides leaving the base, this keeps type and hair under 16, so the index stays within
        // the 256 slots. For example, type 2 and hair 3 give slot 35.
        if (base == null || (type <= 0 && hair <= 0) || type >= PICK_MAX || hair >= PICK_MAX) {
            return base;
        }
        final SpeciesModel[] all = PICKS.computeIfAbsent(base.name(), n -> new SpeciesModel[PICK_MAX * PICK_MAX]);
        final int i = Math.max(type, 0) * PICK_MAX + Math.max(hair, 0);
        if (all[i] == null) {
            // Type 0 keeps the base, so hair is then looked up as "<base>_h<hair>".
            SpeciesModel typed = type > 0 ? get(base.name() + "_t" + type) : null;
            if (typed == null) {
                typed = base;
            }
            // With a shipped type this is "<base>_t2_h3"; without one it is "<base>_h3".
            final SpeciesModel styled = hair > 0 ? get(typed.name() + "_h" + hair) : null;
            all[i] = styled != null ? styled : typed;
        }
        return all[i];
    }

    /** A body's shipped types; empty when there are none. */
    public static String[] types(final @Nullable SpeciesModel model) {
        final String[] found = model == null ? null : SpeciesGeometry.types(model.name());
        return found == null ? new String[0] : found;
    }

    /** A body's hair count; 1 without a body. */
    public static int hairs(final @Nullable SpeciesModel model) {
        return model == null ? 1 : SpeciesGeometry.hairs(model.name());
    }

    /** A look over a resolved body: 0 or out of range is the base texture, untouched. */
    public static @Nullable SpeciesModel look(final @Nullable SpeciesModel base, final int look) {
        if (base == null || look <= 0) {
            return base;
        }
        final int count = swatches(base).length;
        // Look N needs at least N+1 swatches, so with 3 swatches only looks 1 and 2 bake.
        if (look >= count) {
            return base;
        }
        // The array is sized by the swatch count. SWATCHES caches that count per name, so later
        // calls index within it.
        final SpeciesModel[] all = LOOKS.computeIfAbsent(base.name(), n -> new SpeciesModel[count]);
        if (all[look] == null) {
            final SpeciesModel baked = SpeciesModel.bake(base.name(),
                    PelvanorTempest.id("textures/entity/species/" + base.name() + "_v" + look + ".png"));
            // A failed bake stores the base, so the texture is not tried again.
            all[look] = baked != null ? baked : base;
        }
        return all[look];
    }

    /** The body's look swatches; empty means no looks. */
    public static int[] swatches(final @Nullable SpeciesModel model) {
        if (model == null) {
            return new int[0];
        }
        return SWATCHES.computeIfAbsent(model.name(), n -> {
            final int[] found = SpeciesGeometry.looks(n);
            // A null from the geometry is stored as an empty array, so it is cached and callers
            // never see null.
            return found == null ? new int[0] : found;
        });
    }

    public static @Nullable SpeciesModel get(final String name) {
        return MODELS.computeIfAbsent(name,
                n -> Optional.ofNullable(SpeciesModel.bake(n, PelvanorTempest.id("textures/entity/species/" + n + ".png"))))
                .orElse(null);
    }
}
