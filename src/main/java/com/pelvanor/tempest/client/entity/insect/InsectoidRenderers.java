package com.pelvanor.tempest.client.entity.insect;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.pelvanor.tempest.client.entity.beast.JuraBeastRenderer;
import com.pelvanor.tempest.entity.insect.InsectoidMob;
import com.pelvanor.tempest.entity.insect.Insectoids;
import com.pelvanor.tempest.vfx.BoneAnchors;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Registers the three insectoid renderers, each a {@link JuraBeastRenderer} with its own model, default look, scale
 * and cull inflation, a small fixed shadow and the glowing layer.
 */
public final class InsectoidRenderers {

    private InsectoidRenderers() {}

    public static void register() {
        // All three draw at half scale. The ant's cull box grows by 1.5, and the beetle's and
        // scorpion's by 2.0.
        EntityRendererRegistry.register(Insectoids.INSECTOID_ANT,
                ctx -> InsectoidRenderers.make(ctx, "insectoid_ant", "gunmetal", 0.5F, 1.5));
        EntityRendererRegistry.register(Insectoids.INSECTOID_BEETLE,
                ctx -> InsectoidRenderers.make(ctx, "insectoid_beetle", "gunmetal", 0.5F, 2.0));
        EntityRendererRegistry.register(Insectoids.INSECTOID_SCORPION,
                ctx -> InsectoidRenderers.make(ctx, "insectoid_scorpion", "plum", 0.5F, 2.0));
    }

    /**
     * The shared recipe: inflate the cull box and enable the glowing layer. The {@link Renderer} constructor sets the
     * shadow.
     */
    private static <T extends InsectoidMob> Renderer<T> make(EntityRendererProvider.Context ctx, String name,
                                                             String defaultLook, float scale, double cull) {
        Renderer<T> renderer = new Renderer<>(ctx, name, defaultLook, scale);
        renderer.cullInflate(cull).glowing();
        return renderer;
    }

    /**
     * The beast renderer with {@code fx_*} bone tracking: each attachment bone's position is reported to
     * {@link BoneAnchors} every frame.
     */
    static final class Renderer<T extends InsectoidMob> extends JuraBeastRenderer<T> {

        Renderer(EntityRendererProvider.Context ctx, String name, String defaultLook, float scale) {
            super(ctx, name, InsectoidMob::look, defaultLook, scale, "head", 20F, 30F);
            // A fixed small shadow radius.
            this.shadowRadius = 0.8F;
        }

        // --- VFX bone tracking (the model's `fx_*` attachments -> the client BoneAnchors registry) ---

        @Override
        public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snapshots) {
            // The listeners are attached before the base adjustments run, on every frame. They
            // report only when GeckoLib later computes each bone's position.
            trackFxBones(info); // purely additive: listeners do not alter the animation's bone map
            super.adjustModelBonesForRender(info, snapshots);
        }

        private @Nullable BakedGeoModel fxModel;
        private GeoBone[] fxBones = new GeoBone[0];

        /**
         * Register a position listener on every {@code fx_*} attachment bone (purely additive — it does not change how the
         * model animates). Each reports its model-space position, the pose matrix and the bone's average scale to
         * {@link BoneAnchors}. The bone list is cached per baked model.
         */
        private void trackFxBones(RenderPassInfo<LivingEntityRenderState> info) {
            GeoBone[] bones = this.fxBones(info.model());
            // With no fx bones, nothing is looked up or registered.
            if (bones.length == 0) return;
            Long id = info.getGeckolibData(DataTickets.ANIMATABLE_INSTANCE_ID);
            ClientLevel level = Minecraft.getInstance().level;
            // Without a client level or a matching entity, this frame reports nothing.
            Entity entity = (id != null && level != null) ? level.getEntity(id.intValue()) : null;
            if (entity == null) return;
            for (GeoBone bone : bones) {
                info.addBonePositionListener(bone, (world, model, local) -> {
                    Matrix4f pose = RenderUtil.extractPoseFromRoot(info.poseStack().last().pose(), info.getPreRenderMatrixState());
                    Matrix3f normalMatrix = pose.get3x3(new Matrix3f());
                    // to world blocks: up through the pose, scaled px -> blocks with X mirrored
                    normalMatrix.scale(-0.0625F, 0.0625F, 0.0625F);
                    BoneSnapshot snapshot = bone.frameSnapshot;
                    // The average of the three axis scales, such as (1 + 2 + 3) / 3 = 2. With no
                    // snapshot, the scale is 1.
                    float snapshotScale = (snapshot == null) ? 1.0F
                            : (snapshot.getScaleX() + snapshot.getScaleY() + snapshot.getScaleZ()) / 3.0F;
                    BoneAnchors.report(entity, bone.name(), local.x, local.y, local.z, normalMatrix, snapshotScale);
                });
            }
        }

        private GeoBone[] fxBones(BakedGeoModel bakedModel) {
            // The list is rebuilt only when the baked model instance changes. The null starting
            // value forces a build on first use.
            if (bakedModel != this.fxModel) {
                List<GeoBone> bones = new ArrayList<>();
                for (GeoBone root : bakedModel.topLevelBones()) collect(root, bones);
                this.fxBones = bones.toArray(GeoBone[]::new);
                this.fxModel = bakedModel;
            }
            return this.fxBones;
        }

        private static void collect(GeoBone bone, List<GeoBone> out) {
            // A case-sensitive prefix match. The walk continues into the children of matching
            // bones too.
            if (bone.name().startsWith("fx_")) out.add(bone);
            for (GeoBone child : bone.children()) collect(child, out);
        }
    }
}
