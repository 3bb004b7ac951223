/** Stand-in for GeckoLib's BoneSnapshots: only what this mod uses; not the real library. */
package com.geckolib.renderer.base;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/** The frame's bone snapshots of one model, made on first use of each bone. */
public class BoneSnapshots {
    private final BakedGeoModel model;
    private final List<BoneSnapshot> made;
    private final Map<GeoBone, BoneSnapshot> snapshots = new HashMap<>();

    private BoneSnapshots(BakedGeoModel model, List<BoneSnapshot> made) {
        this.model = model;
        this.made = made;
    }

    /** Snapshots for {@code model}; every snapshot made is also added to {@code made}. */
    public static BoneSnapshots createForModel(BakedGeoModel model, List<BoneSnapshot> made) {
        return new BoneSnapshots(model, made);
    }

    public BoneSnapshot get(GeoBone bone) {
        return snapshots.computeIfAbsent(bone, b -> {
            BoneSnapshot s = new BoneSnapshot(b);
            b.frameSnapshot = s;
            made.add(s);
            return s;
        });
    }

    public Optional<BoneSnapshot> get(String boneName) {
        return model.getBone(boneName).map(this::get);
    }

    public void ifPresent(String boneName, Consumer<BoneSnapshot> action) {
        get(boneName).ifPresent(action);
    }
}
