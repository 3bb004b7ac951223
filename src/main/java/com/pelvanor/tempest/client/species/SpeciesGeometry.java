package com.pelvanor.tempest.client.species;

import org.jspecify.annotations.Nullable;

/**
 * The species bodies' geometry: for each body name, the texture size, the parts and cubes, the
 * stature and fit of its rig, its wing angles, and its shipped types, hair styles and look
 * swatches. These tables are generated from the authored models, which are art not in this tree;
 * until they are, no body is defined, so every player keeps the vanilla model.
 */
final class SpeciesGeometry {

    private SpeciesGeometry() {
    }

    /** Fills {@code builder} with the named body; false when there is no such body. */
    static boolean define(String name, SpeciesModel.Builder builder) {
        return false;
    }

    /**
     * The gender a body's own name marks: the one-letter code after its last {@code _}, as the
     * {@code <body>_<code>} variants are named (e.g. {@code "elf_f"} gives {@code 'f'}); 0 when the
     * name marks none.
     */
    static char baseGender(String name) {
        int cut = name.lastIndexOf('_');
        return cut >= 0 && cut == name.length() - 2 ? name.charAt(cut + 1) : 0;
    }

    /** The body's shipped types; null when it has none. */
    static String @Nullable [] types(String name) {
        return null;
    }

    /** How many hair styles the body ships, the base one included. */
    static int hairs(String name) {
        return 1;
    }

    /** The body's look swatches (ARGB); null when it has no looks. */
    static int @Nullable [] looks(String name) {
        return null;
    }
}
