/*
 * Renders wild dragons with one renderer per species, where the species name selects the model,
 * the animation and the texture folder. During extraction the model stores the look, the RulerLook
 * data and the flying flag in the render state. Each frame the bone pass first registers position
 * listeners for every bone whose name starts with fx_, so that BoneAnchors receives their
 * placement. It then applies the crest and, for living dragons, the flight pose, followed by the
 * head look only when the dragon is on the ground. The fx_ bone list is cached per baked model and
 * rebuilt when a different model object arrives.
 */
package com.pelvanor.tempest.client.entity.beast;

import com.geckolib.cache.model.BakedGeoModel;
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
import com.pelvanor.tempest.client.entity.wing.WingMembraneLayer;
import com.pelvanor.tempest.entity.beast.dragon.WildDragon;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.jspecify.annotations.Nullable;

/**
 * Renderer shared by the wild dragons. The species name picks the model and texture folder,
 * the look is carried per entity.
 */
public class DragonRenderer<T extends WildDragon> extends GeoEntityRenderer<T, LivingEntityRenderState> {

    private static final float DEG = (float) (Math.PI / 180.0);

    /**
     * Written during extraction; only the texture lookup reads it.
     */
    static final DataTicket<String> LOOK = DataTicket.create(
            "pelvanor_tempest_dragon_look", String.class);

    /** Whether the dragon is flying; the head look is skipped in flight. */
    static final DataTicket<Boolean> FLYING = DataTicket.create(
            "pelvanor_tempest_dragon_flying", Boolean.class);

    /** Wing bone chains handed to the flight pose. */
    static final String[] WINGS_L = {"left_wing", "left_forearm", "left_hand"};
    static final String[] WINGS_R = {"right_wing", "right_forearm", "right_hand"};

    /**
     * Reach in blocks; it sets both the culling growth and the shadow size.
     */
    private final double reach;

    public DragonRenderer(EntityRendererProvider.Context ctx, String name, String defaultLook,
                          float scale, double reach, boolean glow) {
        super(ctx, new Model<>(name, defaultLook));
        this.withScale(scale);
        this.reach = reach;
        // The shadow radius is a quarter of the reach, so a reach of 8 gives a radius of 2.
        this.shadowRadius = (float) (reach * 0.25);
        if (glow) this.withRenderLayer(new AutoGlowingGeoLayer<>(this));
        // The wing membrane layer is added for every species, after the glow layer when there is
        // one.
        this.withRenderLayer(new WingMembraneLayer<>(this));
    }

    /**
     * The model and animation come from entity/<name>, and textures come from
     * textures/entity/<name>/<look>.png.
     */
    static final class Model<T extends WildDragon> extends GeoModel<T> {

        private final net.minecraft.resources.Identifier model;
        private final String name;
        private final String defaultLook;
        private final java.util.Map<String, net.minecraft.resources.Identifier> textures =
                new java.util.HashMap<>();

        Model(String name, String defaultLook) {
            this.name = name;
            this.defaultLook = defaultLook;
            this.model = PelvanorTempest.id("entity/" + name);
        }

        @Override
        public net.minecraft.resources.Identifier getModelResource(GeoRenderState renderState) { return model; }

        public net.minecraft.resources.Identifier getTextureResource(GeoRenderState renderState) {
            // The species default is used when nothing was stored or lookName returned null.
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
            renderState.addGeckolibData(LOOK, animatable.lookName());
            // RulerLook.extract writes into this same render state, and RulerLook.crest runs later
            // during the bone pass.
            com.pelvanor.tempest.client.entity.cave.RulerLook.extract(animatable, renderState);
            // Captured here so the bone pass can read the flying state from the render state.
            renderState.addGeckolibData(FLYING, animatable.flying());
        }
    }

    @Override
    protected net.minecraft.world.phys.AABB getBoundingBoxForCulling(T entity, float partialTick) {
        // Horizontal sides grow by reach and the top and bottom by half of it: a reach of 8 widens
        // the box by 8 blocks on each horizontal side and by 4 up and down.
        return super.getBoundingBoxForCulling(entity, partialTick)
                .inflate(reach, reach * 0.5, reach);
    }

    @Override
    public int getPackedOverlay(T animatable, Void relatedObject, float u, float partialTick) {
        // The hurt tint shows only while hurtTime is positive and the dragon is not dying.
        return OverlayTexture.pack(OverlayTexture.u(u),
                OverlayTexture.v(animatable.hurtTime > 0 && !animatable.isDeadOrDying()));
    }

    /**
     * Zero turns off the sideways death roll.
     */
    protected float getDeathMaxRotation(GeoRenderState renderState) { return 0f; }

    @SuppressWarnings("unchecked")
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        var rpi = (RenderPassInfo<LivingEntityRenderState>) renderPassInfo;
        // Listeners and the crest come before the death check, so fx_ bones keep reporting and the
        // crest keeps being applied while the dragon dies.
        trackFxBones(rpi);
        com.pelvanor.tempest.client.entity.cave.RulerLook.crest(rpi, snapshots);
        var renderState = renderPassInfo.renderState();
        if (renderState.deathTime > 0f) return;
        // A missing flag counts as not flying; the null check below covers a stored null.
        Boolean flying = renderState.getOrDefaultGeckolibData(FLYING, false);
        // The flight pose runs for every living dragon, flying or not, on the body bone and both
        // wing chains.
        com.pelvanor.tempest.client.entity.FlightPose.apply(
                (RenderPassInfo<LivingEntityRenderState>) renderPassInfo, snapshots, "body", WINGS_L, WINGS_R);
        // In flight the method stops here, so the head look is applied only on the ground.
        if (flying != null && flying) return;
        HeadLook.apply((RenderPassInfo<LivingEntityRenderState>) renderPassInfo, snapshots,
                "head", 30f, 45f);
    }

    /**
     * Reports the position of every fx_ bone of the model to BoneAnchors each frame, together
     * with the bone's orientation and average scale.
     */
    private void trackFxBones(RenderPassInfo<LivingEntityRenderState> rpi) {
        // Models without fx_ bones return at once and register nothing.
        com.geckolib.cache.model.GeoBone[] bones = fxBones(rpi.model());
        if (bones.length == 0) return;
        // The animatable id is looked up in the client level; with no id, no level or no such
        // entity, no listeners are registered this frame.
        Long id = rpi.getGeckolibData(DataTickets.ANIMATABLE_INSTANCE_ID);
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        net.minecraft.world.entity.Entity entity = id != null && level != null ? level.getEntity(id.intValue()) : null;
        if (entity == null) return;
        // One listener per fx_ bone, registered again every frame this method runs.
        for (var bone : bones) {
            // Root-relative rotation, scaled from model pixels to blocks with x mirrored.
            rpi.addBonePositionListener(bone, (worldPosition, modelPosition, position) -> {
                org.joml.Matrix4f m = com.geckolib.util.RenderUtil.extractPoseFromRoot(
                        rpi.poseStack().last().pose(), rpi.getPreRenderMatrixState());
                org.joml.Matrix3f normals = m.get3x3(new org.joml.Matrix3f()).scale(-0.0625f, 0.0625f, 0.0625f);
                com.geckolib.animation.state.BoneSnapshot snap = bone.frameSnapshot;
                // The reported scale is the mean of the three axes in the bone's frame snapshot,
                // so 1, 1 and 2.5 give 1.5; without a snapshot it is 1.
                float scale = snap == null ? 1f
                        : (snap.getScaleX() + snap.getScaleY() + snap.getScaleZ()) / 3f;
                com.pelvanor.tempest.vfx.BoneAnchors.report(entity, bone.name(),
                        position.x, position.y, position.z, normals, scale);
            });
        }
    }

    /** The fx_ bones of the last seen model, collected again when the model changes. */
    private com.geckolib.cache.model.GeoBone[] fxBones = new com.geckolib.cache.model.GeoBone[0];
    /**
     * The baked model that fxBones was built from; it is null until the first call, so the first
     * call always collects.
     */
    private @Nullable BakedGeoModel fxModel;

    private com.geckolib.cache.model.GeoBone[] fxBones(com.geckolib.cache.model.BakedGeoModel model) {
        // The comparison is by reference, so any new model object triggers a fresh walk even if
        // its bones are the same.
        if (model != fxModel) {
            java.util.List<com.geckolib.cache.model.GeoBone> found = new java.util.ArrayList<>();
            // Walks each top-level bone tree depth first, so each parent appears in the array
            // before its children.
            for (var root : model.topLevelBones()) collectFx(root, found);
            fxBones = found.toArray(com.geckolib.cache.model.GeoBone[]::new);
            fxModel = model;
        }
        return fxBones;
    }

    private static void collectFx(com.geckolib.cache.model.GeoBone bone,
                                  java.util.List<com.geckolib.cache.model.GeoBone> out) {
        // Only the name prefix is checked, so an fx_ bone nested inside another fx_ bone is
        // collected as well.
        if (bone.name().startsWith("fx_")) out.add(bone);
        for (var child : bone.children()) collectFx(child, out);
    }
}
