package com.pelvanor.tempest.client.entity.otherworld;

import com.geckolib.animatable.GeoEntity;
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
import com.pelvanor.tempest.client.entity.HeadLook;
import com.pelvanor.tempest.vfx.BoneAnchors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Renderer for the Otherworld mobs (phantoms + cryptids). Dying mobs keep their
 * pose without toppling.
 *
 * <p>Optional locomotion: <b>speed lean</b> (nose dips with speed) and
 * <b>turn bank</b> (roll into turns) on a {@code body} bone, enabled in the constructor.
 * Bones named {@code fx_*} are reported to {@link BoneAnchors} as effect anchors.
 */
public class OtherworldMobRenderer<T extends Mob & GeoEntity> extends GeoEntityRenderer<T, LivingEntityRenderState> {

    /** Degrees→radians for the model's (radian-stored) bone rotations. */
    private static final float DEG = (float) (Math.PI / 180.0);

    /** Per-frame look/track state, read back in {@link #adjustModelBonesForRender}. */
    static final DataTicket<String> LOOK = DataTicket.create("pelvanor_tempest_otherworld_look", String.class);
    /**
     * Both values are in degrees, LEAN 0..22 and BANK -22..22, and both are set only when leans is
     * on.
     */
    static final DataTicket<Float> LEAN = DataTicket.create("pelvanor_tempest_otherworld_lean", Float.class);
    static final DataTicket<Float> BANK = DataTicket.create("pelvanor_tempest_otherworld_bank", Float.class);

    private final double cull;
    private final float pitchMax;
    private final float yawMax;
    /**
     * This is the baked model that fxBones was collected from. It starts null, so the first frame
     * always collects.
     */
    private @Nullable BakedGeoModel fxModel;

    /**
     * @param name        entity name (e.g. {@code phantom_commander}) — model/texture/anims resolve by it
     * @param look        returns the look id that picks the texture
     * @param defaultLook look used when no look is set
     * @param cull        extra culling-box inflation (blocks, times entity scale)
     * @param leans       enable speed-lean + turn-bank (uses a {@code body} bone)
     */
    public OtherworldMobRenderer(EntityRendererProvider.Context ctx, String name, Function<T, String> look, String defaultLook, double cull, boolean leans, float pitchMax, float yawMax, float shadow, float modelScale) {
        super(ctx, new Model<>(name, look, defaultLook, leans));
        // A scale of 1 is skipped because it would change nothing.
        if (modelScale != 1.0F) withScale(modelScale);
        this.cull = cull;
        this.pitchMax = pitchMax;
        this.yawMax = yawMax;
        withRenderLayer(new AutoGlowingGeoLayer<>(this)); // emissive glow layer
        this.shadowRadius = shadow;
    }

    /**
     * Resolves the model/texture/animation files from the entity name. The model and
     * animations are one shared file; the look only changes the texture (resolved
     * from the {@link #LOOK} ticket, or the default).
     */
    static final class Model<T extends Mob & GeoEntity> extends GeoModel<T> {
        private final Identifier model;
        private final String name;
        private final String defaultLook;
        private final Function<T, String> look;
        private final boolean leans;
        private final Map<String, Identifier> textures = new HashMap<>();

        Model(String name, Function<T, String> look, String defaultLook, boolean leans) {
            this.name = name;
            this.look = look;
            this.defaultLook = defaultLook;
            this.leans = leans;
            this.model = PelvanorTempest.id("entity/" + name);
        }

        @Override
        public Identifier getModelResource(GeoRenderState state) {
            return model; // one shared model + animations
        }

        public Identifier getTextureResource(GeoRenderState state) {
            // With no ticket, or a null look from the look function, the texture falls back to
            // defaultLook.
            String l = state.getOrDefaultGeckolibData(LOOK, defaultLook);
            String look = l == null ? defaultLook : l;
            // Each distinct look string gets one cached identifier. For example, phantom_soldier
            // with "shade" gives textures/entity/phantom_soldier/shade.png.
            return textures.computeIfAbsent(look, k -> PelvanorTempest.id("textures/entity/" + name + "/" + k + ".png"));
        }

        @Override
        public Identifier getAnimationResource(T animatable) {
            return model; // shared animations
        }

        @Override
        public void addAdditionalStateData(T animatable, Object relatedObject, GeoRenderState state) {
            super.addAdditionalStateData(animatable, relatedObject, state);
            state.addGeckolibData(LOOK, this.look.apply(animatable));
            if (!leans) return;
            // Horizontal movement since the previous tick.
            double dx = animatable.getX() - animatable.xo;
            double dz = animatable.getZ() - animatable.zo;
            // xo and zo hold the previous-tick position, so distance per tick times 20 gives
            // blocks/sec. For example, 0.1 blocks per tick is 2 blocks/sec, which leans 8°.
            float speed = (float) Math.sqrt(dx * dx + dz * dz) * 20f; // blocks/sec
            // A small nose-dip with speed and a roll into turns (negated so it leans INTO the turn).
            state.addGeckolibData(LEAN, Mth.clamp(speed * 4f, 0f, 22f));
            // The body yaw is wrapped so that crossing ±180 reads as a small turn. For example,
            // 179 → -179 gives 2, not -358.
            float turn = Mth.wrapDegrees(animatable.yBodyRot - animatable.yBodyRotO);
            // The bank is 2.5° per degree turned this tick and saturates at 8.8°/tick.
            state.addGeckolibData(BANK, Mth.clamp(-turn * 2.5f, -22f, 22f));
        }
    }

    /** Inflates the culling box so parts of the model outside the hitbox don't pop out. */
    @Override
    protected AABB getBoundingBoxForCulling(T entity, float partialTick) {
        // The inflation applies per side and scales with the entity's own scale, so 1.4 at scale 2
        // adds 2.8 blocks.
        return super.getBoundingBoxForCulling(entity, partialTick).inflate(cull * entity.getScale());
    }

    /**
     * Red hurt tint, but not while dying.
     */
    @Override
    public int getPackedOverlay(T animatable, Void relatedObject, float u, float partialTick) {
        // isDeadOrDying suppresses the tint once health reaches zero, even if hurtTime is still
        // running.
        return OverlayTexture.pack(OverlayTexture.u(u),
                OverlayTexture.v(animatable.hurtTime > 0 && !animatable.isDeadOrDying()));
    }

    /** No death topple. */
    protected float getDeathMaxRotation(GeoRenderState state) {
        // A maximum of zero keeps the dying body upright.
        return 0f;
    }

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snapshots) {
        // Anchor effects to any fx_* bones.
        trackFxBones(info);

        LivingEntityRenderState state = info.renderState();
        // fx bones are tracked before this return, so anchors keep reporting while dying. Lean,
        // bank and head look stop.
        if (state.deathTime > 0F) return;

        // Speed nose-dip + turn-bank on the `body` bone.
        Float lean = state.getOrDefaultGeckolibData(LEAN, 0f);
        Float bank = state.getOrDefaultGeckolibData(BANK, 0f);
        float l = lean == null ? 0f : lean;
        float b = bank == null ? 0f : bank;
        // The 0.5° dead zone leaves the bone untouched when nearly still. Non-leaning mobs read
        // the 0 defaults and skip this.
        if (l > 0.5F || Math.abs(b) > 0.5F) {
            snapshots.ifPresent("body", body -> {
                // Subtracting from X pitches the nose down. Degrees are converted to radians for
                // the bone.
                body.setRotX(body.getRotX() - l * DEG);
                body.setRotZ(body.getRotZ() + b * DEG);
            });
        }

        HeadLook.apply(info, snapshots, "head", pitchMax, yawMax);
    }

    // ---- effect anchors (fx_*) ----------------------------------
    // Each fx_* bone's live transform is converted to world space every frame and reported
    // to BoneAnchors. The bone list is re-collected only when the baked model changes.

    /**
     * Listens to each {@code fx_*} bone's live transform and reports its world position to {@link BoneAnchors}.
     */
    private void trackFxBones(RenderPassInfo<LivingEntityRenderState> info) {
        GeoBone[] bones = fxBones(info.model());
        if (bones.length == 0) return;
        // Without an instance id, a level or a matching entity, nothing is reported this frame.
        Long id = info.getGeckolibData(DataTickets.ANIMATABLE_INSTANCE_ID);
        ClientLevel clientLevel = Minecraft.getInstance().level;
        Entity entity = id == null || clientLevel == null ? null : clientLevel.getEntity((int) (long) id);
        if (entity == null) return;
        for (GeoBone bone : bones) {
            // A listener is added per bone on every render pass.
            info.addBonePositionListener(bone, (world, model, local) -> {
                // Root-relative rotation, converted from model units (1/16 block) with x mirrored.
                Matrix4f root = RenderUtil.extractPoseFromRoot(info.poseStack().last().pose(), info.getPreRenderMatrixState());
                // The -1/16 on x mirrors x, and 1/16 converts model units to blocks.
                var toWorld = root.get3x3(new Matrix3f()).scale(-1 / 16f, 1 / 16f, 1 / 16f);
                BoneSnapshot s = bone.frameSnapshot;
                // The three scale axes are averaged into one factor, and 1 is used when the bone
                // has no snapshot.
                float scale = s == null ? 1f : (s.getScaleX() + s.getScaleY() + s.getScaleZ()) / 3f;
                BoneAnchors.report(entity, bone.name(), local.x, local.y, local.z, toWorld, scale);
            });
        }
    }

    /**
     * This starts empty and is replaced as a whole whenever fxModel changes.
     */
    private GeoBone[] fxBones = new GeoBone[0];

    // Collect `fx_*` bones from a baked model, cached per model

    private GeoBone[] fxBones(BakedGeoModel model) {
        // The models are compared by reference, not by content.
        if (model != this.fxModel) {
            List<GeoBone> found = new ArrayList<>();
            for (GeoBone bone : model.topLevelBones()) collectFx(bone, found);
            fxBones = found.toArray(GeoBone[]::new);
            fxModel = model;
        }
        return fxBones;
    }

    private static void collectFx(GeoBone bone, List<GeoBone> found) {
        // The prefix is case-sensitive. Children of a matching bone are still searched, so nested
        // fx_ bones are found too.
        if (bone.name().startsWith("fx_")) found.add(bone);
        for (GeoBone child : bone.children()) collectFx(child, found);
    }
}
