/*
 * Renders several mob types with one configurable GeckoLib renderer. The constructor fixes the
 * model, the look function, the scale and the head-look settings. glowing, cullInflate and
 * translucent each change this instance and return it for chaining right after construction. The
 * nested model stores the look and the RulerLook data in the render state during extraction and
 * maps the look to a cached texture path. In the bone pass the renderer reports the fx_seat bone
 * to BoneAnchors, applies the crest, and applies the head look for living mobs that have a head
 * bone.
 */
package com.pelvanor.tempest.client.entity.beast;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.entity.HeadLook;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Mob;

import org.jspecify.annotations.Nullable;

/**
 * Shared renderer for the Jura beasts. Model name, look, scale, head bone and head-look limits
 * come from the constructor; glowing, culling growth and translucency are optional.
 */
public class JuraBeastRenderer<T extends Mob & GeoEntity> extends GeoEntityRenderer<T, LivingEntityRenderState> {

    private static final float DEG = (float) (Math.PI / 180.0);

    /**
     * Written during extraction and read only by the texture lookup.
     */
    static final DataTicket<String> LOOK = DataTicket.create(
            "pelvanor_tempest_jura_beast_look", String.class);

    /**
     * A null head bone turns the head look off for this renderer.
     */
    private final String headBone;
    private final float pitchMax;
    private final float yawMax;
    /**
     * At zero the culling box stays as the superclass builds it.
     */
    private double cullInflate = 0;
    /**
     * When false, the superclass render type is used.
     */
    private boolean translucent = false;

    public JuraBeastRenderer(EntityRendererProvider.Context ctx, String name,
                             java.util.function.Function<T, String> look, String defaultLook,
                             float scale, String headBone, float pitchMax, float yawMax) {
        super(ctx, new Model<>(name, look, defaultLook));
        this.withScale(scale);
        this.headBone = headBone;
        this.pitchMax = pitchMax;
        this.yawMax = yawMax;
    }

    public JuraBeastRenderer<T> glowing() {
        // Each call adds one more glow layer.
        this.withRenderLayer(new AutoGlowingGeoLayer<>(this));
        return this;
    }

    /** Grows the culling box by the given number of blocks on every side. */
    public JuraBeastRenderer<T> cullInflate(double blocks) {
        // Only values above zero have an effect; zero or a negative value leaves the box
        // unchanged.
        this.cullInflate = blocks;
        return this;
    }

    /** Draw with the entity translucent render type. */
    public JuraBeastRenderer<T> translucent() {
        // Only switches the render type; textures without transparency look the same.
        this.translucent = true;
        return this;
    }

    static final class Model<T extends Mob & GeoEntity> extends GeoModel<T> {

        private final net.minecraft.resources.Identifier model;
        private final String name;
        private final String defaultLook;
        private final java.util.function.Function<T, String> look;
        private final java.util.Map<String, net.minecraft.resources.Identifier> textures =
                new java.util.HashMap<>();

        /**
         * The model and animation come from entity/<name>, and textures come from
         * textures/entity/<name>/<look>.png.
         */
        Model(String name, java.util.function.Function<T, String> look, String defaultLook) {
            this.name = name;
            this.model = PelvanorTempest.id("entity/" + name);
            this.look = look;
            this.defaultLook = defaultLook;
        }

        @Override
        public net.minecraft.resources.Identifier getModelResource(GeoRenderState renderState) { return model; }

        public net.minecraft.resources.Identifier getTextureResource(GeoRenderState renderState) {
            // The default look is used when nothing was stored or the look function returned null.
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
            // The look function runs once per extraction, before the texture lookup for that
            // frame.
            renderState.addGeckolibData(LOOK, look.apply(animatable));
            // RulerLook.extract fills this same render state, and RulerLook.crest reads it during
            // the bone pass.
            com.pelvanor.tempest.client.entity.cave.RulerLook.extract(animatable, renderState);
        }
    }

    @Override
    public net.minecraft.client.renderer.rendertype.RenderType getRenderType(
            LivingEntityRenderState renderState, net.minecraft.resources.Identifier texture) {
        // Translucent mode blends texture alpha with what lies behind the mob; otherwise
        // GeckoLib's default render type is used.
        return translucent ? net.minecraft.client.renderer.rendertype.RenderTypes.entityTranslucent(texture)
                : super.getRenderType(renderState, texture);
    }

    @Override
    protected net.minecraft.world.phys.AABB getBoundingBoxForCulling(T entity, float partialTick) {
        net.minecraft.world.phys.AABB box = super.getBoundingBoxForCulling(entity, partialTick);
        // With cullInflate at 1.5 each side moves out by 1.5 blocks, so the box becomes 3 blocks
        // wider and taller.
        return cullInflate > 0 ? box.inflate(cullInflate) : box;
    }

    @Override
    public int getPackedOverlay(T animatable, Void relatedObject, float u, float partialTick) {
        // The hurt tint shows only while hurtTime is positive and the mob is not dying.
        return OverlayTexture.pack(OverlayTexture.u(u),
                OverlayTexture.v(animatable.hurtTime > 0 && !animatable.isDeadOrDying()));
    }

    /**
     * Zero turns off the sideways death roll.
     */
    protected float getDeathMaxRotation(GeoRenderState renderState) { return 0f; }

    /** Reports the fx_seat bone's position to BoneAnchors each frame, if the model has one. */
    private void trackSeat(RenderPassInfo<LivingEntityRenderState> rpi) {
        // The bone lookup runs again only when a different model object arrives; a model without
        // fx_seat leaves seatBone null, and the method then returns early until the model changes.
        if (rpi.model() != seatModel) {
            seatModel = rpi.model();
            seatBone = seatModel.getBone("fx_seat").orElse(null);
        }
        com.geckolib.cache.model.GeoBone bone = this.seatBone;
        if (bone == null) return;
        // With no id, no client level or no matching entity, no listener is registered this frame.
        Long id = rpi.getGeckolibData(DataTickets.ANIMATABLE_INSTANCE_ID);
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        net.minecraft.world.entity.Entity entity = id != null && level != null ? level.getEntity(id.intValue()) : null;
        if (entity == null) return;
        // One listener per frame; the reported scale is always 1, whatever the seat bone's scale.
        rpi.addBonePositionListener(bone, (worldPosition, modelPosition, position) -> {
            org.joml.Matrix4f m = com.geckolib.util.RenderUtil.extractPoseFromRoot(
                    rpi.poseStack().last().pose(), rpi.getPreRenderMatrixState());
            // Keeps only the rotation relative to the model root, divides by 16 to convert model
            // pixels to blocks, and flips the x axis.
            org.joml.Matrix3f normals = m.get3x3(new org.joml.Matrix3f()).scale(-0.0625f, 0.0625f, 0.0625f);
            com.pelvanor.tempest.vfx.BoneAnchors.report(entity, bone.name(),
                    position.x, position.y, position.z, normals, 1f);
        });
    }

    // The seat pivot is fx_seat. Cached per model bake.
    private @Nullable BakedGeoModel seatModel;
    private @Nullable GeoBone seatBone;

    @SuppressWarnings("unchecked")
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        // The seat is tracked before the death check, so it keeps reporting while the mob dies.
        trackSeat(renderPassInfo);
        com.pelvanor.tempest.client.entity.cave.RulerLook.crest(renderPassInfo, snapshots);
        var renderState = renderPassInfo.renderState();
        // The head look stops once deathTime is positive, or always when no head bone was given.
        if (renderState.deathTime > 0f || headBone == null) return;
        HeadLook.apply((RenderPassInfo<LivingEntityRenderState>) renderPassInfo, snapshots,
                headBone, pitchMax, yawMax);
    }
}
