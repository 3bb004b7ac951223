package com.pelvanor.tempest.client.entity.cave;

/** Ruler cosmetic: lair rulers get the ruler look, skin, crest and crown. */
public final class RulerLook {
    private RulerLook() {}

    static final com.geckolib.constant.dataticket.DataTicket<Boolean> RULER =
            com.geckolib.constant.dataticket.DataTicket.create("pelvanor_tempest_lair_ruler", Boolean.class);

    /** Stash the ruler flag in the render state. */
    public static void extract(net.minecraft.world.entity.Entity e, com.geckolib.renderer.base.GeoRenderState state) {
        state.addGeckolibData(RULER, com.pelvanor.tempest.entity.cave.LairRulers.isRuler(e));
    }

    /** Toggle the model's {@code ruler_crest} bone for this render pass. */
    public static void crest(com.geckolib.renderer.base.RenderPassInfo<?> info, com.geckolib.renderer.base.BoneSnapshots snapshots) {
        Boolean r = info.getGeckolibData(RULER);
        boolean show = r != null && r;
        snapshots.ifPresent("ruler_crest", b -> b.skipRender(!show));
    }

    /** {@code ruler} for a lair ruler, else the beast's own look. */
    public static String look(net.minecraft.world.entity.Entity e, String own) {
        return com.pelvanor.tempest.entity.cave.LairRulers.isRuler(e) ? "ruler" : own;
    }

    /** Per-frame override: a ruler wears the ruler skin; everything else keeps its own texture. */
    public static net.minecraft.resources.Identifier texture(com.geckolib.renderer.base.GeoRenderState state,
            net.minecraft.resources.Identifier own, net.minecraft.resources.Identifier ruler) {
        Boolean r = state.getOrDefaultGeckolibData(RULER, false);
        return r != null && r ? ruler : own;
    }

    /** {@code .../dragon/lair.png} → {@code .../dragon/ruler.png}. */
    public static net.minecraft.resources.Identifier rulerTexture(net.minecraft.resources.Identifier own) {
        String p = own.getPath();
        return net.minecraft.resources.Identifier.fromNamespaceAndPath(own.getNamespace(),
                p.substring(0, p.lastIndexOf('/') + 1) + "ruler.png");
    }

    /** Tracks the crown's emitter bone while a ruler renders. */
    public static final class Crown {
        private com.geckolib.cache.model.BakedGeoModel model;
        private com.geckolib.cache.model.GeoBone bone;

        public void track(com.geckolib.renderer.base.RenderPassInfo<?> info) {
            Boolean r = info.getGeckolibData(RULER);
            if (r == null || !r) return;
            if (info.model() != model) {
                model = info.model();
                bone = model.getBone("fx_crown").orElse(null);
            }
            com.geckolib.cache.model.GeoBone b = bone;
            if (b == null) return;
            Long id = info.getGeckolibData(com.geckolib.constant.DataTickets.ANIMATABLE_INSTANCE_ID);
            var level = net.minecraft.client.Minecraft.getInstance().level;
            var entity = id == null || level == null ? null : level.getEntity(id.intValue());
            if (entity == null) return;
            info.addBonePositionListener(b, (world, m, local) -> {
                org.joml.Matrix4f root = com.geckolib.util.RenderUtil.extractPoseFromRoot(
                        info.poseStack().last().pose(), info.getPreRenderMatrixState());
                org.joml.Matrix3f toWorld = root.get3x3(new org.joml.Matrix3f()).scale(-0.0625F, 0.0625F, 0.0625F);
                com.geckolib.animation.state.BoneSnapshot s = b.frameSnapshot;
                float sc = s == null ? 1F : (s.getScaleX() + s.getScaleY() + s.getScaleZ()) / 3F;
                com.pelvanor.tempest.vfx.BoneAnchors.report(entity, b.name(), local.x, local.y, local.z, toWorld, sc);
            });
        }
    }
}
