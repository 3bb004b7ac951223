/*
 * Draws the angel mobs with GeckoLib, choosing each frame's texture from the mob's look and posing
 * wings and head procedurally. The nested Model copies the look into the render state through the
 * LOOK ticket and resolves it to a cached texture path, falling back to the default look. Each
 * frame adjustModelBonesForRender first hooks every `fx_` bone so its world position is reported
 * to BoneAnchors, then, unless the mob is dying, runs FlightPose and HeadLook. The `fx_` bone list
 * is cached per baked model instance, and the cull box is widened by the renderer's reach.
 */
package com.pelvanor.tempest.client.entity.angel;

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
import com.pelvanor.tempest.entity.angel.AngelMob;
import com.pelvanor.tempest.vfx.BoneAnchors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/// Renderer for the angel mobs: wing flap keyed to `body`, head look on `head`, texture picked by
/// the mob's look, and world anchors for every `fx_` bone.
public class AngelRenderer<T extends AngelMob> extends GeoEntityRenderer<T, LivingEntityRenderState> {
    private static final float DEG = (float) Math.PI / 180.0F;

    /// The mob's look name, carried into the render state for the texture lookup.
    static final DataTicket<String> LOOK = DataTicket.create("pelvanor_tempest_angel_look", String.class);

    /**
     * Left-side bones handed to FlightPose: three wings, each as root, mid and tip.
     */
    private static final String[] WINGS_L = {"left_wing", "left_wing_mid", "left_wing_tip",
            "left_wing2", "left_wing2_mid", "left_wing2_tip",
            "left_wing3", "left_wing3_mid", "left_wing3_tip"};
    /**
     * Mirrors WINGS_L entry for entry on the right side.
     */
    private static final String[] WINGS_R = {"right_wing", "right_wing_mid", "right_wing_tip",
            "right_wing2", "right_wing2_mid", "right_wing2_tip",
            "right_wing3", "right_wing3_mid", "right_wing3_tip"};

    /**
     * Blocks added to the cull box on X and Z; Y gets half, so a reach of 2.0 adds 2 blocks
     * sideways and 1 up and down on each side.
     */
    private final double reach;

    /**
     * The name picks both the model id and the texture folder; the default look is the texture
     * used when the state carries no look.
     */
    public AngelRenderer(EntityRendererProvider.Context ctx, String name, String defaultLook, double reach) {
        super(ctx, new Model<>(name, defaultLook));
        this.reach = reach;
        this.withRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.shadowRadius = 0.4F;
    }

    static final class Model<T extends AngelMob> extends GeoModel<T> {
        private final Identifier model;
        private final String name;
        private final String defaultLook;
        /**
         * One texture id per distinct look, built on first use and then reused.
         */
        private final Map<String, Identifier> textures = new HashMap<>();

        Model(String name, String defaultLook) {
            this.name = name;
            this.defaultLook = defaultLook;
            // For "angel" this is entity/angel, shared by the model and animation lookups.
            this.model = PelvanorTempest.id("entity/" + name);
        }

        @Override public Identifier getModelResource(GeoRenderState state) {
            return model;
        }

        public Identifier getTextureResource(GeoRenderState state) {
            // The null check also covers a null look that was stored; an archangel with no look
            // resolves to textures/entity/archangel/silver.png.
            String look = state.getOrDefaultGeckolibData(LOOK, defaultLook);
            return textures.computeIfAbsent(look == null ? defaultLook : look,
                    k -> PelvanorTempest.id("textures/entity/" + name + "/" + k + ".png"));
        }

        @Override public Identifier getAnimationResource(T animatable) {
            return model;
        }

        /**
         * Filling the state after super keeps the base data, and storing the current look here
         * lets the texture follow look changes frame by frame.
         */
        @Override public void addAdditionalStateData(T animatable, Object relatedObject, GeoRenderState state) {
            super.addAdditionalStateData(animatable, relatedObject, state);
            state.addGeckolibData(LOOK, animatable.look());
        }
    }

    @Override protected AABB getBoundingBoxForCulling(T entity, float partialTick) {
        return super.getBoundingBoxForCulling(entity, partialTick).inflate(reach, reach * 0.5D, reach);
    }

    /**
     * The red flash shows only while hurt and alive, so a dying angel is not tinted.
     */
    @Override public int getPackedOverlay(T animatable, Void relatedObject, float u, float partialTick) {
        return OverlayTexture.pack(OverlayTexture.u(u),
                OverlayTexture.v(animatable.hurtTime > 0 && !animatable.isDeadOrDying()));
    }

    protected float getDeathMaxRotation(GeoRenderState state) {
        // No death tip-over, as in SummonRenderer.
        return 0.0F;
    }

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snapshots) {
        // Tracked before the death check, so `fx_` anchors keep reporting while the mob dies.
        trackFxBones(info);
        LivingEntityRenderState state = info.renderState();
        // A dying rig gets no procedural flap or head look.
        if (state.deathTime > 0.0F) {
            return;
        }
        FlightPose.apply(info, snapshots, "body", WINGS_L, WINGS_R);
        // Head limits here are 35 and 50, tighter than SummonRenderer's 40 and 55.
        HeadLook.apply(info, snapshots, "head", 35.0f, 50.0f);
    }

    /**
     * Finds the entity through the instance id in the client level and quits when there are no
     * `fx_` bones, no id, no level or no such entity; otherwise one position listener per bone is
     * added for this pass.
     */
    private void trackFxBones(RenderPassInfo<LivingEntityRenderState> info) {
        GeoBone[] bones = fxBones(info.model());
        if (bones.length == 0) {
            return;
        }
        Long id = info.getGeckolibData(DataTickets.ANIMATABLE_INSTANCE_ID);
        ClientLevel level = Minecraft.getInstance().level;
        Entity entity = id != null && level != null ? level.getEntity(id.intValue()) : null;
        if (entity == null) {
            return;
        }
        for (GeoBone bone : bones) {
            info.addBonePositionListener(bone, (world, model, local) -> {
                Matrix4f root = RenderUtil.extractPoseFromRoot(
                        info.poseStack().last().pose(), info.getPreRenderMatrixState());
                // 0.0625 is 1/16, converting model pixels to blocks, with the X axis flipped.
                Matrix3f toWorld = root.get3x3(new Matrix3f()).scale(-0.0625F, 0.0625F, 0.0625F);
                BoneSnapshot s = bone.frameSnapshot;
                // Mean of the animated scale, e.g. 1, 2 and 3 give 2; with no snapshot it is 1.
                float scale = s == null ? 1.0f : (s.getScaleX() + s.getScaleY() + s.getScaleZ()) / 3.0f;
                BoneAnchors.report(entity, bone.name(), local.x, local.y, local.z, toWorld, scale);
            });
        }
    }

    private GeoBone[] fxBones = new GeoBone[0];
    /**
     * Compared by identity: an empty list and null model force a scan on the first frame, and a
     * new baked model instance forces a rescan.
     */
    private @Nullable BakedGeoModel fxModel;

    private GeoBone[] fxBones(BakedGeoModel model) {
        if (model != fxModel) {
            List<GeoBone> found = new ArrayList<>();
            for (GeoBone bone : model.topLevelBones()) {
                collectFx(bone, found);
            }
            fxBones = found.toArray(GeoBone[]::new);
            fxModel = model;
        }
        return fxBones;
    }

    /**
     * Depth-first, parent before children, and children of an `fx_` bone are still searched, so
     * nested `fx_` bones are all collected.
     */
    private static void collectFx(GeoBone bone, List<GeoBone> found) {
        if (bone.name().startsWith("fx_")) {
            found.add(bone);
        }
        for (GeoBone child : bone.children()) {
            collectFx(child, found);
        }
    }
}
