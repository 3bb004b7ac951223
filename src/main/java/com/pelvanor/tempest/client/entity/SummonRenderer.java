package com.pelvanor.tempest.client.entity;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.geckolib.util.RenderUtil;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.boss.BossMob;
import com.pelvanor.tempest.boss.ifrit.Ifrit;
import com.pelvanor.tempest.client.vfx.VfxClient;
import com.pelvanor.tempest.entity.TempestWolf;
import com.pelvanor.tempest.vfx.BoneAnchors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/// Renderer shared by the summon entities: procedural wing flap on `body`, head look on `head`,
/// and world anchors for every `fx_` bone.
public class SummonRenderer<T extends LivingEntity & GeoAnimatable>
        extends GeoEntityRenderer<T, LivingEntityRenderState> {

    /**
     * Degrees to radians, e.g. 90 * DEG is about 1.5708.
     */
    private static final float DEG = (float) Math.PI / 180.0F;

    /**
     * False unless translucent() is called, so the parent's render type is used.
     */
    private boolean translucent;
    /**
     * Zero unless cullInflate(double) is called; at zero the cull box is left as is.
     */
    private double cullInflate;
    /// Model the cached `fx_` bone list was built for.
    private @Nullable BakedGeoModel fxModel;

    /**
     * The model id comes from the name, so geometry, texture and animations follow that name;
     * scale applies to the whole model.
     */
    public SummonRenderer(EntityRendererProvider.Context ctx, String name, float scale) {
        super(ctx, new DefaultedEntityGeoModel<>(PelvanorTempest.id(name)));
        this.withRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.withScale(scale);
    }

    /// Render with `entityTranslucent` so texture alpha blends.
    public SummonRenderer<T> translucent() {
        this.translucent = true;
        return this;
    }

    /// Widens the frustum culling box by the given number of blocks on all axes.
    public SummonRenderer<T> cullInflate(double blocks) {
        this.cullInflate = blocks;
        return this;
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState state, Identifier texture) {
        return this.translucent
                ? RenderTypes.entityTranslucent(texture)
                : super.getRenderType(state, texture);
    }

    /// Widen the frustum cull box by [#cullInflate] in all three axes when configured.
    @Override
    protected AABB getBoundingBoxForCulling(T entity, float partialTick) {
        AABB box = super.getBoundingBoxForCulling(entity, partialTick);
        // Only a positive value widens the box. 3.7 adds 3.7 on each side, 7.4 blocks per axis in
        // total.
        return this.cullInflate > 0 ? box.inflate(this.cullInflate) : box;
    }

    /// Red hurt overlay only while the mob is hurt and not dying.
    @Override
    public int getPackedOverlay(T animatable, Void relatedObject, float u, float partialTick) {
        // A dying mob keeps the normal tint even while hurtTime is still counting down.
        return OverlayTexture.pack(OverlayTexture.u(u),
                OverlayTexture.v(animatable.hurtTime > 0 && !animatable.isDeadOrDying()));
    }

    protected float getDeathMaxRotation(GeoRenderState state) {
        // No death tip-over.
        return 0.0F;
    }

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snapshots) {
        // Runs before the death check, so fx_ anchors keep reporting while the mob dies.
        trackFxBones(info);
        LivingEntityRenderState state = info.renderState();
        // A dying rig gets no procedural flap or head look.
        if (state.deathTime > 0.0F) {
            return;
        }
        FlightPose.apply(info, snapshots, "body",
                new String[] {"left_wing", "left_wing_mid", "left_wing_tip",
                        "left_forewing", "left_hindwing"},
                new String[] {"right_wing", "right_wing_mid", "right_wing_tip",
                        "right_forewing", "right_hindwing"});
        HeadLook.apply(info, snapshots, "head", 40.0f, 55.0f);
    }

    /// Reports the position of every `fx_` bone to [BoneAnchors] each frame.
    private void trackFxBones(RenderPassInfo<LivingEntityRenderState> info) {
        GeoBone[] bones = fxBones(info.model());
        // A model with no fx_ bones skips the entity lookup and adds no listeners.
        if (bones.length == 0) {
            return;
        }
        Long id = info.getGeckolibData(DataTickets.ANIMATABLE_INSTANCE_ID);
        ClientLevel level = Minecraft.getInstance().level;
        // Without an id or a loaded level there is no entity to report against, so the frame
        // reports nothing.
        Entity entity = id != null && level != null ? level.getEntity(id.intValue()) : null;
        if (entity == null) {
            return;
        }
        for (GeoBone bone : bones) {
            // Listeners are added each render pass, so anchors track the current frame's pose.
            info.addBonePositionListener(bone, (world, model, local) -> {
                Matrix4f root = RenderUtil.extractPoseFromRoot(info.poseStack().last().pose(),
                        info.getPreRenderMatrixState());
                // 0.0625 is 1/16 and turns model pixels into blocks. The negative X flips that
                // axis.
                Matrix3f toWorld = root.get3x3(new Matrix3f()).scale(-0.0625F, 0.0625F, 0.0625F);
                // Average of the bone's animated scale.
                BoneSnapshot s = bone.frameSnapshot;
                // With no snapshot the scale is 1. Scales 1, 2 and 3 give 2.
                float scale = s == null ? 1.0f : (s.getScaleX() + s.getScaleY() + s.getScaleZ()) / 3.0f;
                BoneAnchors.report(entity, bone.name(), local.x, local.y, local.z, toWorld, scale);
            });
        }
    }

    /// Per-model cache of the `fx_` bones in the model's hierarchy.
    private GeoBone[] fxBones = new GeoBone[0];
    /**
     * The cache is rebuilt only when a different model instance arrives. The check is by identity,
     * not equals.
     */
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
     * Depth first, parents before children. An fx_ bone under another fx_ bone is also collected.
     */
    private static void collectFx(GeoBone bone, List<GeoBone> found) {
        if (bone.name().startsWith("fx_")) {
            found.add(bone);
        }
        for (GeoBone child : bone.children()) {
            collectFx(child, found);
        }
    }

    /// Rise age of each Ifrit when it was first checked and when it was first drawn, by entity id.
    public static final Map<Integer, Integer> FIRST_SEEN = new ConcurrentHashMap<>();
    /**
     * Keyed by entity id; putIfAbsent keeps only the first value recorded.
     */
    public static final Map<Integer, Integer> FIRST_DRAWN = new ConcurrentHashMap<>();

    /// Age of the entity's Ifrit rise effect.
    static int riseAge(Entity entity) {
        // A non-negative age means the rise is running; hiddenInIntro treats anything below 0 as
        // no rise.
        return VfxClient.ageFor("IfritFx$Rise", entity.getId());
    }

    @Override
    public boolean shouldRender(T entity, Frustum frustum, double x, double y, double z, float partialTick) {
        // A fused wolf is never drawn by this renderer.
        if (entity instanceof TempestWolf w && w.isFused()) {
            return false;
        }
        boolean ifrit = entity instanceof Ifrit;
        if (ifrit) {
            // Recorded before the intro check, so the first check counts even when the Ifrit stays
            // hidden.
            FIRST_SEEN.putIfAbsent(entity.getId(), riseAge(entity));
        }
        if (hiddenInIntro(entity)) {
            return false;
        }
        // Only in INTRO. A running rise at 30 or more is already shown by hiddenInIntro, and this
        // clears the flag before the parent cull check runs.
        if (ifrit && entity.isInvisible() && riseAge(entity) >= 30
                && ((BossMob) entity).state() == BossMob.State.INTRO) {
            // The rise has reached frame 30: clear the intro invisibility.
            entity.setInvisible(false);
        }
        boolean drawn = super.shouldRender(entity, frustum, x, y, z, partialTick);
        if (ifrit && drawn) {
            // Recorded only when the parent cull check passes, so it can lag FIRST_SEEN.
            FIRST_DRAWN.putIfAbsent(entity.getId(), riseAge(entity));
        }
        return drawn;
    }

    /// Whether a boss stays hidden during its intro: an Ifrit until its rise reaches frame 30,
    /// other bosses while invisible in INTRO.
    public static boolean hiddenInIntro(Entity entity) {
        // Anything that is not a BossMob is never hidden here.
        if (entity instanceof BossMob b) {
            BossMob.State s = b.state();
            if (b instanceof Ifrit) {
                int rise = riseAge(entity);
                // From 30 on, an Ifrit shows even if its invisible flag is still set.
                if (rise >= 30) {
                    return false;
                }
                if (rise >= 0) {
                    return true;
                }
                // No rise running.
                return b.isInvisible()
                        || entity.tickCount < 2 && s != BossMob.State.FIGHT && s != BossMob.State.STAGGER;
            }
            // Both conditions are needed: INTRO alone, or invisible alone, does not hide the mob.
            return s == BossMob.State.INTRO && b.isInvisible();
        }
        return false;
    }
}
