/*
 * Converts continent layouts to and from their names for serialization. Decoding looks the string
 * up in a fixed two-entry map, and encoding searches the same map for the identical instance.
 */
package com.pelvanor.tempest.world.gen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Map;

/**
 * Continent-layout identifiers for the JSON codec. Layouts are singletons, so a layout
 * is matched to its name by identity.
 */
public final class ContinentLayouts {

    private ContinentLayouts() {
    }

    private static final Map<String, ContinentLayout> LAYOUTS = Map.of(
            "spike", SpikeContinent.INSTANCE,
            "tempest", CanonContinent.INSTANCE);

    /**
     * An unknown name decodes to an error result rather than throwing, so the codec caller decides
     * how to report it.
     */
    public static final Codec<ContinentLayout> CODEC = Codec.STRING.comapFlatMap(
            name -> LAYOUTS.containsKey(name)
                    ? DataResult.success(LAYOUTS.get(name))
                    : DataResult.error(() -> "unknown continent layout: " + name),
            ContinentLayouts::name);

    /**
     * Scans the map by reference equality, so a layout not stored in the map throws instead of
     * encoding, even if it is equal by equals.
     */
    static String name(ContinentLayout layout) {
        for (var e : LAYOUTS.entrySet()) {
            if (e.getValue() == layout) return e.getKey();
        }
        throw new IllegalStateException("unregistered layout " + layout);
    }
}
