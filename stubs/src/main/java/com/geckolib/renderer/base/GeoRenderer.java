/** Stand-in for GeckoLib's GeoRenderer: only what this mod uses; not the real library. */
package com.geckolib.renderer.base;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import net.minecraft.resources.Identifier;

/** A GeckoLib renderer of animatables {@code T} (with related object {@code O}) through render states {@code R}. */
public interface GeoRenderer<T extends GeoAnimatable, O, R extends GeoRenderState> {
    GeoModel<T> getGeoModel();

    default Identifier getTextureResource(R renderState) {
        return getGeoModel().getTextureResource(renderState);
    }

    /** Last changes to the bone poses before the model is drawn; the base changes nothing. */
    default void adjustModelBonesForRender(RenderPassInfo<R> renderPassInfo, BoneSnapshots snapshots) {
    }
}
