/*
 * Renders each undead mob type with one GeckoLib renderer class, set up per type by an id and a
 * default look. The nested model takes geometry and animation from the id. The texture is chosen
 * per frame: addAdditionalStateData copies the entity's look into the render state, and
 * getTextureResource reads it back to build and cache the texture path. The renderer also sets
 * translucency, shadow size, the hurt tint and head tracking.
 */
package com.pelvanor.tempest.client.entity.undead;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.entity.HeadLook;
import com.pelvanor.tempest.entity.undead.UndeadMob;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** Shared GeckoLib renderer for the undead; the model and animation follow {@code id}, while the
 *  texture follows each entity's look. */
public class UndeadRenderer<T extends UndeadMob> extends GeoEntityRenderer<T, LivingEntityRenderState> {

    private static final float DEG = 0.017453292F;

    /** Per-entity look this renderer's texture follows. */
    static final DataTicket<String> LOOK = DataTicket.create("pelvanor_tempest_undead_look", String.class);

    /**
     * When true, the texture draws with the translucent entity render type and the shadow is
     * smaller; only the constructor sets it.
     */
    private final boolean translucent;

    /** {@code defaultLook} is the template texture's name ({@code textures/entity/<id>/<defaultLook>.png}). */
    public UndeadRenderer(EntityRendererProvider.Context ctx, String id, String defaultLook, boolean translucent) {
        // The model keeps id and defaultLook; the renderer itself stores neither.
        super(ctx, new Model<>(id, defaultLook));
        this.translucent = translucent;
        withRenderLayer(new AutoGlowingGeoLayer<>(this));
        withScale(1f);
        // Translucent mobs cast a 0.25 shadow and all others 0.45.
        this.shadowRadius = translucent ? 0.25f : 0.45f;
    }

    /** Model whose texture resource follows the entity's {@link UndeadRenderer#LOOK} — a sibling
     *  {@code <look>.png} of the {@code defaultLook} template. */
    static final class Model<T extends UndeadMob> extends GeoModel<T> {
        private final Identifier model;
        private final String id;
        private final String defaultLook;
        /**
         * Maps each look name to its texture Identifier, so a look's path is built once and the
         * same instance is returned on every later frame.
         */
        private final Map<String, Identifier> textures = new HashMap<>();

        Model(String id, String defaultLook) {
            this.id = id;
            this.defaultLook = defaultLook;
            // For id zombie this is PelvanorTempest.id("entity/zombie"); the same Identifier
            // serves as both the geometry and the animation resource.
            this.model = PelvanorTempest.id("entity/" + id);
        }

        @Override
        public Identifier getModelResource(GeoRenderState state) {
            return model;
        }

        public Identifier getTextureResource(GeoRenderState state) {
            // LOOK is written only in addAdditionalStateData. If it is absent, the default look is
            // used, and the next line also covers a stored null. For example, a zombie with look
            // peasant maps to textures/entity/zombie/peasant.png.
            String look = state.getOrDefaultGeckolibData(LOOK, defaultLook);
            if (look == null) look = defaultLook;
            return textures.computeIfAbsent(look,
                    l -> PelvanorTempest.id("textures/entity/" + id + "/" + l + ".png"));
        }

        @Override
        public Identifier getAnimationResource(T animatable) {
            return model;
        }

        @Override
        public void addAdditionalStateData(T animatable, Object relatedObject, GeoRenderState state) {
            super.addAdditionalStateData(animatable, relatedObject, state);
            // getTextureResource sees only the render state and not the entity, so the entity's
            // look has to be copied into the state here.
            state.addGeckolibData(LOOK, animatable.look());
        }
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState state, Identifier texture) {
        // Non-translucent mobs keep GeckoLib's default render type for the texture.
        return translucent ? RenderTypes.entityTranslucent(texture) : super.getRenderType(state, texture);
    }

    @Override
    public int getPackedOverlay(T animatable, Void relatedObject, float u, float partialTick) {
        // The red hurt tint shows only while hurtTime is positive and the mob is neither dying nor
        // on fire.
        boolean hurt = animatable.hurtTime > 0 && !animatable.isDeadOrDying() && !animatable.isOnFire();
        // The u coordinate is passed through from the caller; only the v coordinate carries the
        // hurt flag.
        return OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(hurt));
    }

    // No tip-over rotation on death.
    protected float getDeathMaxRotation(GeoRenderState state) {
        return 0f;
    }

    // Keep the head tracking the look target, except while dying.
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snapshots) {
        LivingEntityRenderState state = info.renderState();
        if (state.deathTime > 0) return;
        HeadLook.apply(info, snapshots, "head", 40f, 55f);
    }
}
