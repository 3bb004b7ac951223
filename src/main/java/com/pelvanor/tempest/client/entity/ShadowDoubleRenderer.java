package com.pelvanor.tempest.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelvanor.tempest.client.ClientKatana;
import com.pelvanor.tempest.client.species.SpeciesClient;
import com.pelvanor.tempest.client.vfx.CastPoses;
import com.pelvanor.tempest.entity.ShadowDouble;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The shadow double, drawn with its owner's player model. The owner's own avatar renderer extracts an
 * {@link AvatarRenderState}, which is then repositioned onto the double and stripped of equipment, held
 * items, name tag, shadow and the owner's live pose cues before being submitted.
 */
public class ShadowDoubleRenderer extends EntityRenderer<ShadowDouble, ShadowDoubleRenderer.State> {
    /** Marks an avatar render state as belonging to a shadow double. */
    public static final RenderStateDataKey<Boolean> SHADOW_KEY =
            RenderStateDataKey.create(() -> "pelvanor_tempest:shadow_double");

    public static final int TINT = ARGB.color(255, 255, 255, 255);

    public static final class State extends EntityRenderState {
        @Nullable AvatarRenderState avatar;
        @Nullable AvatarRenderer<AbstractClientPlayer> renderer;
        float sink;
    }

    /* Rise-in: after the announced delay the double rises out of the ground over RISE_TICKS ticks. The
       avatar is submitted unchanged, only translated down by the remaining sink. */
    private static final float RISE_TICKS = 8f;

    /** entity id → {game tick when the rise was announced, delay in ticks}. */
    private static final Map<Integer, long[]> RISING = new HashMap<>();

    /** Starts the rise-in for a double; ignored without a client level or for a negative id. */
    public static void rising(int entityId, int delay) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null || entityId < 0) return;
        long now = world.getGameTime();
        // Drops entries older than 200 ticks, or announced in the future when game time has gone
        // back, so stale ids do not accumulate.
        RISING.values().removeIf(r -> now - r[0] > 200 || now < r[0]);
        // Announcing the same id again restarts its rise.
        RISING.put(entityId, new long[] {now, delay});
    }

    public ShadowDoubleRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    public static boolean isShadow(EntityRenderState state) {
        // Absent data counts as not a shadow.
        return Boolean.TRUE.equals(state.getData(SHADOW_KEY));
    }
    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ShadowDouble entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Reset every frame; a return below leaves nothing drawn and no sink carried over.
        state.avatar = null; state.renderer = null; state.sink = 0f;
        if (!(entity.owner() instanceof AbstractClientPlayer player)) return;
        long[] rise = RISING.get(entity.getId());
        if (rise != null) {
            // Progress after the delay. For example, announced at tick 100 with delay 10, tick 114
            // gives (114 − 100 − 10)/8 = 0.5. During the delay t is negative and is clamped to 0,
            // so the double stays fully sunk.
            float t = (entity.level().getGameTime() - rise[0] - rise[1] + partialTick) / RISE_TICKS;
            if (t >= 1f) RISING.remove(entity.getId());
            // Sink at least a full player height plus a margin so the whole model starts below ground.
            else state.sink = (Math.max(1.8f, player.getBbHeight()) + 0.15f)
                    * (1f - easeOut(Math.max(0f, t)));
        }
        EntityRenderer<?, ?> owner = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player);
        if (!(owner instanceof AvatarRenderer<?> raw)) return;          // only player-style renderers
        @SuppressWarnings("unchecked") AvatarRenderer<AbstractClientPlayer> renderer =
                (AvatarRenderer<AbstractClientPlayer>) raw;
        // The owner's renderer builds a fresh state from the owner, and the fields below then
        // overwrite the owner-specific ones.
        AvatarRenderState av = renderer.createRenderState(player, partialTick);
        // Position, light and outline come from the double's own state, not from the owner.
        av.x = state.x; av.y = state.y; av.z = state.z;
        av.lightCoords = state.lightCoords;
        av.outlineColor = state.outlineColor;
        av.nameTag = null; av.scoreText = null;
        av.isInvisible = false; av.isInvisibleToPlayer = false;
        av.shadowPieces.clear(); av.shadowRadius = 0f;
        av.bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        // Head yaw is relative to the body and wrapped to −180..180.
        av.yRot = Mth.wrapDegrees(Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - av.bodyRot);
        av.xRot = entity.getXRot(partialTick);
        av.walkAnimationPos = entity.walkAnimation.position(partialTick);
        av.walkAnimationSpeed = entity.walkAnimation.speed(partialTick);
        // Stays 0 while alive, so the death tilt only starts once deathTime counts up.
        av.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTick : 0f;
        av.hasRedOverlay = entity.hurtTime > 0;
        av.currentSwing = entity.getCurrentSwing();
        av.swingAnimation = entity.getSwingAnimation(partialTick);
        av.isCrouching = false;             // the double always stands full height
        av.isFallFlying = false; av.isVisuallySwimming = false; av.swimAmount = 0f;
        av.isPassenger = false; av.isInWater = entity.isInWater();
        av.pose = Pose.STANDING;
        av.headEquipment = ItemStack.EMPTY; av.chestEquipment = ItemStack.EMPTY;
        av.legsEquipment = ItemStack.EMPTY; av.feetEquipment = ItemStack.EMPTY;
        av.headItem.clear(); av.heldOnHead.clear();
        av.showCape = false;
        av.parrotOnLeftShoulder = null; av.parrotOnRightShoulder = null;
        av.arrowCount = 0; av.stingerCount = 0;
        av.isUsingItem = false;             // no item use on the double: swing only
        av.rightArmPose = HumanoidModel.ArmPose.EMPTY; av.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        av.leftHandItemState.clear(); av.rightHandItemState.clear();
        av.ageInTicks = entity.tickCount + partialTick;
        // Clear the owner's live pose cues (katana move, cast pose); the species look is restated
        // with its live flags off and its progress values reset.
        FabricRenderState live = (FabricRenderState) av;
        live.setData(ClientKatana.MOVE_KEY, null);
        live.setData(CastPoses.KEY, null);
        SpeciesClient.Look look =
                live.getData(SpeciesClient.LOOK_KEY);
        // Look is rebuilt rather than edited: both live flags become false and the three progress
        // values become −1.
        if (look != null) live.setData(SpeciesClient.LOOK_KEY,
                new SpeciesClient.Look(look.species(), look.tier(),
                        false, look.spread(), look.flap(), false, -1f, -1f, -1f, look.gender(),
                        look.variant(), look.type(), look.hair()));
        // Marks the avatar state so that isShadow can tell it apart from the owner's own state.
        live.setData(SHADOW_KEY, true);
        state.avatar = av;
        state.renderer = renderer;
    }

    @Override
    public void submit(State state, PoseStack matrices, SubmitNodeCollector queue, CameraRenderState camera) {
        if (state.avatar == null || state.renderer == null) return;
        // Without a sink, the pose stack is used as given and no push or pop is needed.
        if (state.sink <= 0f) {
            state.renderer.submit(state.avatar, matrices, queue, camera);
            return;
        }
        matrices.pushPose();
        matrices.translate(0f, -state.sink, 0f);
        state.renderer.submit(state.avatar, matrices, queue, camera);
        matrices.popPose();
    }

    /**
     * Cubic ease-out: 0 → 0, 0.5 → 0.875, and 1 or above → 1, so the rise slows as it nears the
     * surface.
     */
    private static float easeOut(float x) { float u = 1f - Math.min(1f, x); return 1f - u * u * u; }
}
