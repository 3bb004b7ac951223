/** Stand-in for GeckoLib's BakedGeoModel: only what this mod uses; not the real library. */
package com.geckolib.cache.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/** A loaded model: its top-level bones, and every bone by name. */
public class BakedGeoModel {
    private final List<GeoBone> topLevelBones;
    private final boolean missingno;
    private Map<String, GeoBone> lookup;

    public BakedGeoModel(List<GeoBone> topLevelBones, boolean missingno) {
        this.topLevelBones = List.copyOf(topLevelBones);
        this.missingno = missingno;
    }

    public List<GeoBone> topLevelBones() {
        return topLevelBones;
    }

    /** True for the placeholder model used when a model file is missing. */
    public boolean isMissingno() {
        return missingno;
    }

    public Supplier<Map<String, GeoBone>> boneLookup() {
        return () -> {
            if (lookup == null) {
                Map<String, GeoBone> m = new LinkedHashMap<>();
                for (GeoBone b : topLevelBones) collect(b, m);
                lookup = Collections.unmodifiableMap(m);
            }
            return lookup;
        };
    }

    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(boneLookup().get().get(name));
    }

    private static void collect(GeoBone bone, Map<String, GeoBone> out) {
        out.put(bone.name(), bone);
        for (GeoBone c : bone.children()) collect(c, out);
    }
}
