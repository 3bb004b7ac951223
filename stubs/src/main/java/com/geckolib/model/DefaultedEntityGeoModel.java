/** Stand-in for GeckoLib's DefaultedEntityGeoModel: only what this mod uses; not the real library. */
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;
import net.minecraft.resources.Identifier;

/** A model whose resources follow from one id: {@code entity/<path>} for model and animation, {@code textures/entity/<path>.png}. */
public class DefaultedEntityGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final Identifier model;
    private final Identifier texture;

    public DefaultedEntityGeoModel(Identifier assetSubpath) {
        this.model = Identifier.fromNamespaceAndPath(assetSubpath.getNamespace(), "entity/" + assetSubpath.getPath());
        this.texture = Identifier.fromNamespaceAndPath(assetSubpath.getNamespace(), "textures/entity/" + assetSubpath.getPath() + ".png");
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return model;
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        return texture;
    }

    @Override
    public Identifier getAnimationResource(T animatable) {
        return model;
    }
}
