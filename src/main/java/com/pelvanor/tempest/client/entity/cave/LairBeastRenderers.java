/*
 * Registers renderers for the spider, ant and centipede. Tracked extends the shared beast renderer
 * with a ruler-aware look. On each bone pass it finds the bones whose names start with fx_, cached
 * per baked model, and attaches listeners. Each listener reports the bone's local position, a
 * model-to-world 3x3 matrix and its average scale to BoneAnchors for the entity. CentipedeRenderer
 * adds a trail-driven body: extractRenderState gets five floats per segment from TrailSpine, and
 * the bone pass writes them into seg1 to seg12 before the inherited tracking runs.
 */
package com.pelvanor.tempest.client.entity.cave;

import com.pelvanor.tempest.client.entity.beast.JuraBeastRenderer;
import com.pelvanor.tempest.entity.cave.EvilCentipede;
import com.pelvanor.tempest.entity.cave.LairBeasts;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/** Lair beasts: Black Spider, Giant Ant, Evil Centipede. */
public final class LairBeastRenderers {
    private LairBeastRenderers() {}

    public static void register() {
        // Tracked always passes 1.0F and "head" to the base renderer, so each entry sets only the
        // model, fallback look, pitch and yaw limits and cull inflation.
        EntityRendererRegistry.register(LairBeasts.BLACK_SPIDER,
                ctx -> new Tracked<>(ctx, "black_spider", "cave", 20F, 30F, 2.5).glowing());
        EntityRendererRegistry.register(LairBeasts.GIANT_ANT,
                ctx -> new Tracked<>(ctx, "giant_ant", "crimson", 20F, 35F, 2.5).glowing());
        EntityRendererRegistry.register(LairBeasts.EVIL_CENTIPEDE, CentipedeRenderer::new);
    }

    /** Spider/ant base: ruler-aware look, and publishes {@code fx_} bone world anchors. */
    static class Tracked<T extends net.minecraft.world.entity.Mob & com.geckolib.animatable.GeoEntity>
            extends JuraBeastRenderer<T> {
        Tracked(EntityRendererProvider.Context ctx, String model, String look, float pitchMax, float yawMax,
                double cull) {
            // The lambda captures the look string and checks ruler status for each entity at
            // render time.
            super(ctx, model, e -> com.pelvanor.tempest.client.entity.cave.RulerLook.look(e, look), look, 1.0F, "head",
                    pitchMax, yawMax);
            this.cullInflate(cull);
            this.shadowRadius = 1.0F;
        }

        @Override
        public void adjustModelBonesForRender(com.geckolib.renderer.base.RenderPassInfo<LivingEntityRenderState> info,
                com.geckolib.renderer.base.BoneSnapshots snapshots) {
            trackFxBones(info);
            super.adjustModelBonesForRender(info, snapshots);
        }

        private void trackFxBones(com.geckolib.renderer.base.RenderPassInfo<LivingEntityRenderState> info) {
            // An empty array means the model has no fx_ bones, so no entity lookup or reporting
            // happens.
            com.geckolib.cache.model.GeoBone[] bones = fxBones(info.model());
            if (bones.length == 0) return;
            // The render state holds only an id. The live entity is fetched from the client level,
            // and reporting is skipped if the id or level is missing or the entity is gone.
            Long id = info.getGeckolibData(com.geckolib.constant.DataTickets.ANIMATABLE_INSTANCE_ID);
            var level = net.minecraft.client.Minecraft.getInstance().level;
            var entity = id == null || level == null ? null : level.getEntity(id.intValue());
            if (entity == null) return;
            for (com.geckolib.cache.model.GeoBone bone : bones) {
                // A listener is added for each fx bone on every render pass.
                info.addBonePositionListener(bone, (world, model, local) -> {
                    // The root-relative pose is computed inside the listener, so it reflects the
                    // pose stack at the moment the bone's position is reported.
                    org.joml.Matrix4f root = com.geckolib.util.RenderUtil.extractPoseFromRoot(
                            info.poseStack().last().pose(), info.getPreRenderMatrixState());
                    // Scaling by 0.0625 converts sixteenth-of-a-block model units into blocks; the
                    // negative X flips the model's X axis.
                    org.joml.Matrix3f toWorld = root.get3x3(new org.joml.Matrix3f()).scale(-0.0625F, 0.0625F, 0.0625F);
                    com.geckolib.animation.state.BoneSnapshot s = bone.frameSnapshot;
                    // Averages the frame scale; for example, scales 1, 2 and 3 give 2. With no
                    // snapshot the scale counts as 1.
                    float sc = s == null ? 1F : (s.getScaleX() + s.getScaleY() + s.getScaleZ()) / 3F;
                    com.pelvanor.tempest.vfx.BoneAnchors.report(entity, bone.name(), local.x, local.y, local.z, toWorld, sc);
                });
            }
        }

        /**
         * Starts empty with no model, so the first call always scans.
         */
        private com.geckolib.cache.model.GeoBone[] fxBones = new com.geckolib.cache.model.GeoBone[0];
        private com.geckolib.cache.model.BakedGeoModel fxModel;

        private com.geckolib.cache.model.GeoBone[] fxBones(com.geckolib.cache.model.BakedGeoModel model) {
            // This is a reference comparison: the tree is rescanned only when a different baked
            // model instance arrives.
            if (model != fxModel) {
                java.util.List<com.geckolib.cache.model.GeoBone> found = new java.util.ArrayList<>();
                for (var bone : model.topLevelBones()) collectFx(bone, found);
                fxBones = found.toArray(com.geckolib.cache.model.GeoBone[]::new);
                fxModel = model;
            }
            return fxBones;
        }

        private static void collectFx(com.geckolib.cache.model.GeoBone bone,
                java.util.List<com.geckolib.cache.model.GeoBone> found) {
            // Depth-first, so fx_ bones nested anywhere, including under other fx_ bones, are all
            // collected.
            if (bone.name().startsWith("fx_")) found.add(bone);
            for (var child : bone.children()) collectFx(child, found);
        }
    }

    /** Centipede: drives the body segments ({@code seg1}–{@code seg12}) along the recorded trail. */
    public static final class CentipedeRenderer extends Tracked<EvilCentipede> {
        /**
         * Carries the segment array from extractRenderState to adjustModelBonesForRender within
         * the same frame.
         */
        static final com.geckolib.constant.dataticket.DataTicket<float[]> BODY =
                com.geckolib.constant.dataticket.DataTicket.create(
                        "pelvanor_tempest_centipede_body", float[].class);

        /**
         * The same Shape feeds both TrailSpine.spine and TrailSpine.pose, so the sampled spine and
         * the drawn pose agree.
         */
        public static final TrailSpine.Shape SHAPE = new TrailSpine.Shape(2.4, 12, 0.6, 0.45, 5, 1.5);

        CentipedeRenderer(EntityRendererProvider.Context ctx) {
            // Cull inflation is 0 here; the culling override below adds its own fixed reach.
            super(ctx, "evil_centipede", "crimson", 25F, 40F, 0);
            glowing();
            this.shadowRadius = 0.9F;
        }

        /**
         * The body yaw is interpolated with rotLerp, so it takes the short way across ±180. Being
         * static and public, this can be called without a renderer.
         */
        public static java.util.List<net.minecraft.world.phys.Vec3> spine(EvilCentipede c, float pt) {
            return TrailSpine.spine(SHAPE, c.getPosition(pt), net.minecraft.util.Mth.rotLerp(pt, c.yBodyRotO, c.yBodyRot),
                    c.trail.points, c.trail.odometer);
        }

        @Override
        public void extractRenderState(EvilCentipede entity, LivingEntityRenderState state, float partialTick) {
            super.extractRenderState(entity, state, partialTick);
            var at = entity.getPosition(partialTick);
            float yaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
            state.addGeckolibData(BODY, TrailSpine.pose(SHAPE, at, yaw, spine(entity, partialTick)));
        }

        @Override
        protected net.minecraft.world.phys.AABB getBoundingBoxForCulling(EvilCentipede entity, float partialTick) {
            // Widens the inherited culling box by 11.6 on X and Z and by 4 on Y.
            double reach = 11.6;
            return super.getBoundingBoxForCulling(entity, partialTick).inflate(reach, 4, reach);
        }

        @Override
        public void adjustModelBonesForRender(com.geckolib.renderer.base.RenderPassInfo<LivingEntityRenderState> info,
                com.geckolib.renderer.base.BoneSnapshots snapshots) {
            float[] body = info.getGeckolibData(BODY);
            // Null when no body data was stored; the segments then keep their animated pose.
            if (body != null) {
                for (int k = 0; k < 12; k++) {
                    // The stride is 5: seg3 (k = 2) reads indices 10 to 14, so the array needs at
                    // least 60 floats.
                    int o = k * 5;
                    snapshots.ifPresent("seg" + (k + 1), seg -> {
                        seg.setTranslation(body[o], body[o + 1], body[o + 2]);
                        // Only two angles are stored per segment, so the third rotation is fixed
                        // at 0.
                        seg.setRotation(body[o + 3], body[o + 4], 0);
                    });
                }
            }
            // Super runs last, so fx tracking and the inherited head look apply after the segments
            // are placed.
            super.adjustModelBonesForRender(info, snapshots);
        }
    }
}
