/** Stand-in for GeckoLib's CuboidGeoBone: only what this mod uses; not the real library. */
package com.geckolib.cache.model.cuboid;

import com.geckolib.cache.model.GeoBone;
import org.jspecify.annotations.Nullable;

/** A bone made of cubes. */
public class CuboidGeoBone extends GeoBone {
    public final GeoCube[] cubes;

    public CuboidGeoBone(String name, @Nullable GeoBone parent, float pivotX, float pivotY, float pivotZ,
            float rotX, float rotY, float rotZ, GeoCube[] cubes) {
        super(name, parent, pivotX, pivotY, pivotZ, rotX, rotY, rotZ);
        this.cubes = cubes;
    }
}
