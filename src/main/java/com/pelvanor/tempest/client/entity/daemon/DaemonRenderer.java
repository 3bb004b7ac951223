package com.pelvanor.tempest.client.entity.daemon;

import com.geckolib.animation.state.BoneSnapshot;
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
import com.geckolib.util.RenderUtil;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.entity.FlightPose;
import com.pelvanor.tempest.client.entity.HeadLook;
import com.pelvanor.tempest.client.entity.wing.WingMembraneLayer;
import com.pelvanor.tempest.entity.daemon.DaemonMob;
import com.pelvanor.tempest.vfx.BoneAnchors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Renders the Daemon family. One renderer, configured per body with a model name, a default look, a scale and a
 * cull reach.
 *
 * <p>Wings are posed through {@link WingMembraneLayer} and {@link FlightPose}; the head is tracked through
 * {@link HeadLook} while not flying.
 *
 * <p>The culling box is inflated by the per-instance reach so the whole figure stays in view.
 */
public class DaemonRenderer<T extends DaemonMob> extends GeoEntityRenderer<T, LivingEntityRenderState> {

    /**
     * Keys that carry the entity's look and flying flag onto the render state. Model writes both,
     * getTextureResource reads LOOK and adjustModelBonesForRender reads FLYING.
     */
    private static final float DEG = (float) Math.PI / 180F;

    static final DataTicket<String> LOOK = DataTicket.create("pelvanor_tempest_daemon_look", String.class);
    static final DataTicket<Boolean> FLYING = DataTicket.create("pelvanor_tempest_daemon_flying", Boolean.class);

    private final double reach;

    public DaemonRenderer(EntityRendererProvider.Context ctx, String name, String defaultLook, float scale, double reach) {
        super(ctx, new Model<>(name, defaultLook));
        this.withScale(scale);
        this.reach = reach;
        // The shadow grows with the body: scale 1.0 gives a radius of 0.6.
        this.shadowRadius = 0.6F * scale;
        this.withRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.withRenderLayer(new WingMembraneLayer<>(this));
    }

    /** Per-model resources: geometry and animation by name, texture by name and look. */
    static final class Model<T extends DaemonMob> extends GeoModel<T> {

        private final Identifier model;
        private final String name;
        private final String defaultLook;
        /**
         * One texture id per look, built on first use and reused on every later frame.
         */
        private final Map<String, Identifier> textures = new HashMap<>();

        Model(String name, String defaultLook) {
            this.name = name;
            this.defaultLook = defaultLook;
            // Geometry and animation share this one id.
            this.model = PelvanorTempest.id("entity/" + name);
        }

        @Override public Identifier getModelResource(GeoRenderState state) { return this.model; }

        public Identifier getTextureResource(GeoRenderState state) {
            // Fall back to the default look when the state carries none.
            String look = state.getOrDefaultGeckolibData(DaemonRenderer.LOOK, this.defaultLook);
            // Missing or null looks share the default's cache entry. For example, lesser_daemon
            // with colourless gives textures/entity/lesser_daemon/colourless.png.
            return this.textures.computeIfAbsent(look == null ? this.defaultLook : look,
                    l -> PelvanorTempest.id("textures/entity/" + this.name + "/" + l + ".png"));
        }

        @Override public Identifier getAnimationResource(T animatable) { return this.model; }

        // Copy the entity's look and flying flag onto the render state.
        @Override
        public void addAdditionalStateData(T animatable, Object relatedObject, GeoRenderState state) {
            // The base state data is written first, and the two daemon keys are added after it.
            super.addAdditionalStateData(animatable, relatedObject, state);
            state.addGeckolibData(DaemonRenderer.LOOK, animatable.look());
            state.addGeckolibData(DaemonRenderer.FLYING, animatable.flying());
        }
    }

    @Override
    public boolean shouldRender(T entity, Frustum frustum, double x, double y, double z, float partialTick) {
        // Hidden daemons are not drawn.
        if (entity.hidden()) return false;
        return super.shouldRender(entity, frustum, x, y, z, partialTick);
    }

    @Override
    protected AABB getBoundingBoxForCulling(T entity, float partialTick) {
        // The box grows by the full reach on X and Z but only half on Y. A reach of 4.5 adds 4.5
        // blocks on each side and 2.25 above and below.
        return super.getBoundingBoxForCulling(entity, partialTick).inflate(this.reach, this.reach * 0.5, this.reach);
    }

    @Override
    public int getPackedOverlay(T animatable, Void relatedObject, float u, float partialTick) {
        // The hurt tint shows only while hurtTime is positive and the mob is not dying, so a dying
        // body does not flash.
        return OverlayTexture.pack(OverlayTexture.u(u),
                OverlayTexture.v(animatable.hurtTime > 0 && !animatable.isDeadOrDying()));
    }

    /**
     * A maximum of zero keeps the body upright through death, with no tip-over rotation.
     */
    protected float getDeathMaxRotation(GeoRenderState state) { return 0F; }

    // --- Flight wings + head tracking ---------------------------------------------------------

    private static final String[] WINGS_L = {"left_wing_arm", "left_wing", "left_wing_forearm", "left_wing_fore", "left_wing_hand"};
    private static final String[] WINGS_R = {"right_wing_arm", "right_wing", "right_wing_forearm", "right_wing_fore", "right_wing_hand"};

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snapshots) {
        // Track the VFX attachments every frame, even while dying.
        this.trackFxBones(info);
        LivingEntityRenderState state = info.renderState();
        // Tracking has already run above, so the anchors keep updating during the death pose.
        if (state.deathTime > 0F) return; // no pose adjustments while dying
        // A missing flag counts as not flying.
        Boolean flying = state.getOrDefaultGeckolibData(DaemonRenderer.FLYING, false);
        // Wings are posed on every living frame, flying or not. Only head tracking depends on the
        // flag.
        FlightPose.apply(info, snapshots, "body", WINGS_L, WINGS_R);
        if (flying != null && flying) return; // no head tracking while flying
        HeadLook.apply(info, snapshots, "head", 35F, 50F);
    }

    // --- VFX bone tracking (the model's `fx_*` attachments -> the client BoneAnchors registry) ---

    private @Nullable BakedGeoModel fxModel;

    /**
     * Register a position listener on every {@code fx_*} attachment bone (purely additive — it does not change how the
     * model animates). Each reports its model-space position, the pose matrix and the bone's average scale to
     * {@link BoneAnchors}. The bone list is cached per baked model.
     */
    private void trackFxBones(RenderPassInfo<LivingEntityRenderState> info) {
        // With no fx bones, the entity lookup is skipped entirely.
        GeoBone[] bones = fxBones(info.model());
        if (bones.length == 0) return;
        Long id = info.getGeckolibData(DataTickets.ANIMATABLE_INSTANCE_ID);
        ClientLevel level = Minecraft.getInstance().level;
        // The entity is found by its instance id in the client level. Without a level or a
        // matching entity, nothing is reported this frame.
        Entity entity = (id != null && level != null) ? level.getEntity(id.intValue()) : null;
        if (entity == null) return;
        for (GeoBone bone : bones) {
            info.addBonePositionListener(bone, (world, model, local) -> {
                // The pose is taken relative to the pre-render matrix state, so it excludes
                // whatever was applied before the model's own root.
                Matrix4f pose = RenderUtil.extractPoseFromRoot(info.poseStack().last().pose(), info.getPreRenderMatrixState());
                Matrix3f normalMatrix = pose.get3x3(new Matrix3f());
                // to world blocks: up through the pose, scaled px -> blocks with X mirrored
                normalMatrix.scale(-0.0625F, 0.0625F, 0.0625F);
                BoneSnapshot snapshot = bone.frameSnapshot;
                // The scale is averaged over the three axes, so scales 1, 2 and 3 give 2. With no
                // snapshot this frame, the scale is 1.
                float snapshotScale = (snapshot == null) ? 1.0F
                        : (snapshot.getScaleX() + snapshot.getScaleY() + snapshot.getScaleZ()) / 3.0F;
                BoneAnchors.report(
                        entity, bone.name(), local.x, local.y, local.z, normalMatrix, snapshotScale);
            });
        }
    }

    private GeoBone[] fxBones = new GeoBone[0];

    private GeoBone[] fxBones(BakedGeoModel bakedModel) {
        // The cache is rebuilt only when a different baked model instance arrives. fxModel starts
        // as null, so the first call always builds it.
        if (bakedModel != this.fxModel) {
            List<GeoBone> bones = new ArrayList<>();
            for (GeoBone root : bakedModel.topLevelBones()) collectFx(root, bones);
            this.fxBones = bones.toArray(GeoBone[]::new);
            this.fxModel = bakedModel;
        }
        return this.fxBones;
    }

    private static void collectFx(GeoBone bone, List<GeoBone> out) {
        // The prefix match is case-sensitive. Children are searched even under an fx bone, so
        // nested fx bones are all collected.
        if (bone.name().startsWith("fx_")) out.add(bone);
        for (GeoBone child : bone.children()) collectFx(child, out);
    }
}
