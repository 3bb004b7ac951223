package com.pelvanor.tempest.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelvanor.tempest.KatanaMove;
import com.pelvanor.tempest.KatanaSwing;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.species.SpeciesClient;
import com.pelvanor.tempest.client.species.SpeciesModel;
import com.pelvanor.tempest.client.species.SpeciesModels;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * The saya on the belt, the blade travelling into it during a scabbard motion, the
 * katana's aura and its swing trail.
 */
public class SheathLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    /**
     * Separate states, because the saya and the moving blade can both be submitted in the same
     * frame.
     */
    private final ItemStackRenderState sayaState = new ItemStackRenderState();
    private final ItemStackRenderState bladeState = new ItemStackRenderState();

    /** The empty saya, and the saya with the blade inside. */
    private ItemStack saya;
    private ItemStack sheathed;
    /** The bare blade drawn while it travels into the saya. */
    private ItemStack katana;

    public SheathLayer(RenderLayerParent<? , ?> parent) {
        super((RenderLayerParent) parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light,
                       AvatarRenderState state, float yRot, float xRot) {
        if (state.isInvisible) return;
        // The three stacks are built on the first draw and reused for every later one.
        if (saya == null) {
            saya = new ItemStack(PelvanorTempest.KATANA_SAYA);
            sheathed = new ItemStack(PelvanorTempest.KATANA_SHEATHED);
            katana = new ItemStack(PelvanorTempest.MOONLIGHT);
        }
        // Null when no sheath data is attached; it is then treated as no saya and no blade inside.
        Byte flags = state.getData(ClientKatana.SHEATH_KEY);
        ClientKatana.ActiveMove move = state.getData(ClientKatana.MOVE_KEY);
        PlayerModel model = this.getParentModel();
        Minecraft mc = Minecraft.getInstance();
        HumanoidArm arm = state.mainArm;
        // A scabbard motion plays out in the worn saya: the blade is drawn here
        // rather than as the held item's aura.
        boolean scabbardMotion = move != null && move.move().isScabbardMotion();
        // No plan outside a scabbard motion: the saya then sits at rest, with receive 0, and the
        // resting-blade bit is honoured.
        KatanaPose.Plan plan = scabbardMotion ? KatanaPose.plan(move.move(), move.progress()) : null;

        // Bit 1: a saya is worn.
        if (flags != null && (flags & 1) != 0) {
            var fit = sayaFit(state);
            Matrix4f sayaFrame = KatanaPose.sayaFrame(model.body, plan == null ? 0f : plan.receive(), fit);
            // Bit 2: the blade rests in the saya; during a motion the moving blade is drawn separately.
            boolean bladeInside = plan == null && (flags & 2) != 0;
            mc.getItemModelResolver().updateForTopItem(
                    sayaState, bladeInside ? sheathed : saya, ItemDisplayContext.NONE, mc.level, null, 0);
            submitItem(pose, collector, light, state, sayaState, sayaFrame);

            if (plan != null) {
                // The blade blends from the hand into the saya, then slides along it.
                Matrix4f inSaya = KatanaPose.bladeInSaya(sayaFrame, plan.slide());
                // Once toSaya reaches 1 the blade is fully in the saya's frame and the hand frame
                // is not needed.
                Matrix4f frame = plan.toSaya() >= 1f ? inSaya : KatanaPose.blend(
                        KatanaPose.handFrame(model, state, arm, new float[3]), inSaya, plan.toSaya());
                mc.getItemModelResolver().updateForTopItem(
                        bladeState, katana, ItemDisplayContext.NONE, mc.level, null, 0);
                submitItem(pose, collector, light, state, bladeState, frame);
                // The aura fades as the blade slides in.
                KatanaAura.submit(pose, collector, frame, 0.5f * (1f - plan.slide()));
            }
        }
        ItemStack held = arm == HumanoidArm.RIGHT ? state.rightHandItemStack : state.leftHandItemStack;
        // Holding a katana with no flags at all counts as drawn.
        boolean drawn = KatanaSwing.isKatana(held) && (flags == null || (flags & 2) == 0);
        // During a scabbard motion the aura is only drawn by the saya branch above.
        if (drawn && !scabbardMotion) {
            // With no move playing, the wrist stays neutral.
            float[] wrist = move == null ? new float[3] : KatanaPose.wrist(move.move(), move.progress());
            KatanaAura.submit(pose, collector, KatanaPose.handFrame(model, state, arm, wrist), 0.5f);
        }
        if (move != null && move.move().isAttack()) {
            float[] base = state.getData(ClientKatana.BASE_POSE_KEY);
            if (base == null) return;
            // The trail samples pose the shared model's arms at other progress values, so the
            // current pose is saved here and restored after the trail is submitted.
            float[] saved = KatanaPose.snapshot(model, arm);
            float spinNow = move.move() == KatanaMove.SPIN ? KatanaPose.spinDegrees(move.progress()) : 0f;
            KatanaTrail.submit(pose, collector, move.move(), move.progress(), q -> {
                KatanaPose.applyArms(model, arm, move.move(), q, base);
                Matrix4f m = KatanaPose.handFrame(model, state, arm, KatanaPose.wrist(move.move(), q));
                if (move.move() == KatanaMove.SPIN) { // The trail unwinds the turn relative to the current spin.
                    // For example, with the trail sample at 90 degrees of spin and the current
                    // spin at 120, the frame is turned by +30 degrees about Y.
                    m = new Matrix4f().rotate(Axis.YP.rotationDegrees(-(KatanaPose.spinDegrees(q) - spinNow))).mul(m);
                }
                return m;
            });
            KatanaPose.restore(model, arm, saved);
        }
    }

    /** The species body's fit for the worn saya, if the figure has one. */
    private static KatanaPose.@Nullable SayaFit sayaFit(AvatarRenderState state) {
        SpeciesClient.Look look = state.getData(SpeciesClient.LOOK_KEY);
        if (look == null || look.species() == null) return null;
        SpeciesModel body = SpeciesModels.get(look);
        return body == null ? null : body.sayaFit();
    }

    private static void submitItem(PoseStack pose, SubmitNodeCollector collector, int light,
                                   AvatarRenderState state, ItemStackRenderState item, Matrix4f frame) {
        // Push and pop keep the item's frame from leaking into later submissions.
        pose.pushPose();
        pose.mulPose(frame);
        item.submit(pose, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
        pose.popPose();
    }
}
