/*
 * Renders several mob types with one GeckoLib renderer whose settings change per registration.
 * During extraction the nested model asks the entity for its look string and stores it in the
 * render state under LOOK. The texture lookup later reads that string back and turns it into a
 * path inside the model's texture folder, caching one path per look. At draw time the renderer
 * widens the culling box, picks the hurt tint, and, for mobs that are not dying, passes the head
 * bone to HeadLook with this registration's pitch and yaw limits.
 */
package com.pelvanor.tempest.client.entity.beast;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.entity.HeadLook;
import com.pelvanor.tempest.entity.beast.BeastsA;
import com.pelvanor.tempest.entity.beast.BladeTiger;
import com.pelvanor.tempest.entity.beast.Direwolf;
import com.pelvanor.tempest.entity.beast.HornRabbit;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Mob;

/**
 * Shared renderer for the A-tier beasts (direwolf, horn rabbit, blade tiger). Each registration
 * supplies the model name, look, scale, head-look limits and culling growth; the blade tiger
 * also gets an auto-glowing layer.
 */
public class BeastsARenderer<T extends Mob & GeoEntity> extends GeoEntityRenderer<T, LivingEntityRenderState> {

    private static final float DEG = (float) (Math.PI / 180.0);

    /**
     * Render-state key that carries the look from extraction to the texture lookup;
     * addAdditionalStateData writes it and getTextureResource reads it, so both must use this
     * ticket.
     */
    static final DataTicket<String> LOOK = DataTicket.create(
            "pelvanor_tempest_beasts_a_look", String.class);

    /**
     * Head-look limits handed to HeadLook unchanged, for example 35 and 50 for the direwolf.
     */
    private final float pitchMax;
    private final float yawMax;
    /** Blocks by which the culling box is grown on every side. */
    private final double cull;

    BeastsARenderer(EntityRendererProvider.Context ctx, String model,
                    java.util.function.Function<T, String> look, String defaultLook,
                    float scale, float pitchMax, float yawMax, double cull, boolean glow) {
        // Each renderer gets its own Model, so texture caches are not shared between species; the
        // scale applies to the whole drawn model, so the horn rabbit draws at half size.
        super(ctx, new Model<>(model, look, defaultLook));
        this.withScale(scale);
        this.pitchMax = pitchMax;
        this.yawMax = yawMax;
        this.cull = cull;
        // Only the blade tiger registration passes true, so it is the only one given the glow
        // layer.
        if (glow) this.withRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    /**
     * Each lambda runs when the client builds entity renderers and creates one renderer per entity
     * type.
     */
    public static void register() {
        EntityRendererRegistry.register(BeastsA.DIREWOLF, ctx -> new BeastsARenderer<>(ctx, "direwolf",
                Direwolf::look, "slate", 1f, 35f, 50f, 0.6, false));
        EntityRendererRegistry.register(BeastsA.HORN_RABBIT, ctx -> new BeastsARenderer<>(ctx, "horn_rabbit",
                HornRabbit::look, "agouti", 0.5f, 30f, 45f, 0.3, false));
        EntityRendererRegistry.register(BeastsA.BLADE_TIGER, ctx -> new BeastsARenderer<>(ctx, "blade_tiger",
                BladeTiger::look, "amber", 1f, 30f, 45f, 2.5, true));
    }

    /**
     * Uses the identifier entity/<name> both for geometry and for animations.
     */
    static final class Model<T extends Mob & GeoEntity> extends GeoModel<T> {

        private final net.minecraft.resources.Identifier model;
        private final String name;
        private final String defaultLook;
        private final java.util.function.Function<T, String> look;
        /**
         * Maps a look string to its texture identifier so each identifier is built once; it gains
         * one entry per distinct look and nothing removes entries.
         */
        private final java.util.Map<String, net.minecraft.resources.Identifier> textures =
                new java.util.HashMap<>();

        Model(String name, java.util.function.Function<T, String> look, String defaultLook) {
            this.name = name;
            this.model = PelvanorTempest.id("entity/" + name);
            this.look = look;
            this.defaultLook = defaultLook;
        }

        @Override
        public net.minecraft.resources.Identifier getModelResource(GeoRenderState renderState) { return model; }

        public net.minecraft.resources.Identifier getTextureResource(GeoRenderState renderState) {
            // The default covers a state with nothing stored, and the null check also covers a
            // null look returned by the entity function; a direwolf with a null look gets
            // textures/entity/direwolf/slate.png.
            String v = renderState.getOrDefaultGeckolibData(LOOK, defaultLook);
            String key = v == null ? defaultLook : v;
            return textures.computeIfAbsent(key,
                    k -> PelvanorTempest.id("textures/entity/" + name + "/" + k + ".png"));
        }

        @Override
        public net.minecraft.resources.Identifier getAnimationResource(T animatable) { return model; }

        @Override
        public void addAdditionalStateData(T animatable, Object relatedObject, GeoRenderState renderState) {
            super.addAdditionalStateData(animatable, relatedObject, renderState);
            // Runs during extraction, before the texture lookup that reads LOOK for the same
            // frame.
            renderState.addGeckolibData(LOOK, look.apply(animatable));
        }
    }

    @Override
    protected net.minecraft.world.phys.AABB getBoundingBoxForCulling(T entity, float partialTick) {
        // inflate grows every side by cull, so the blade tiger's box is 5 blocks wider and taller
        // than its hitbox (2.5 per side), and the mob is not culled while parts of its model
        // outside the hitbox are on screen.
        return super.getBoundingBoxForCulling(entity, partialTick).inflate(cull);
    }

    @Override
    public int getPackedOverlay(T animatable, Void relatedObject, float u, float partialTick) {
        // The red hurt tint shows only while hurtTime is positive and the mob is not dying, so a
        // dying mob is drawn without it; u passes through unchanged.
        return OverlayTexture.pack(OverlayTexture.u(u),
                OverlayTexture.v(animatable.hurtTime > 0 && !animatable.isDeadOrDying()));
    }

    /**
     * A zero maximum means the death roll GeckoLib applies to dying entities is not applied.
     */
    protected float getDeathMaxRotation(GeoRenderState renderState) { return 0f; }

    @SuppressWarnings("unchecked")
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        var renderState = renderPassInfo.renderState();
        // Once deathTime is above zero the head bone keeps its animated pose and HeadLook is
        // skipped.
        if (renderState.deathTime > 0f) return;
        HeadLook.apply((RenderPassInfo<LivingEntityRenderState>) renderPassInfo, snapshots,
                "head", pitchMax, yawMax);
    }
}
