package com.pelvanor.tempest.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelvanor.tempest.KatanaMove;
import com.pelvanor.tempest.client.ClientKatana;
import com.pelvanor.tempest.client.SlimeClient;
import com.pelvanor.tempest.client.species.BodyTints;
import com.pelvanor.tempest.client.species.SpeciesClient;
import com.pelvanor.tempest.client.vfx.CastPoses;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Copies each rendered entity's katana move, slime info, species look and cast pose into its
/// render state, sets sense outlines, and applies the cast and spin rotations in
/// `setupRotations`.
@Mixin(LivingEntityRenderer.class)
public class RenderStateMixin {

    /**
     * Runs at TAIL so the overrides below replace what vanilla extracted.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V",
            at = @At("TAIL"))
    private void tempest$extract(LivingEntity entity, LivingEntityRenderState state, float partialTick, CallbackInfo ci) {
        FabricRenderState data = (FabricRenderState) state;
        // Written for every rendered entity each frame, null included.
        data.setData(ClientKatana.MOVE_KEY, ClientKatana.active(entity.getId()));
        data.setData(ClientKatana.SHEATH_KEY, ClientKatana.flags(entity.getId()));
        data.setData(SlimeClient.INFO_KEY, entity instanceof Player player
                ? SlimeClient.info(player, state) : null);
        data.setData(SpeciesClient.LOOK_KEY, SpeciesClient.look(entity, partialTick));
        data.setData(CastPoses.KEY,
                CastPoses.active(entity.getId(), partialTick));
        // Bodies whose tint hides hurt frames drop the red overlay.
        if (BodyTints.hidesHurt(entity.getId())) {
            state.hasRedOverlay = false;
            if (entity.hurtTime > 0) {
                // Horizontal distance moved since the last tick.
                double dx = entity.getX() - entity.xo, dz = entity.getZ() - entity.zo;
                // While hurt, damp the stride in proportion to how far the entity actually moved.
                state.walkAnimationSpeed = Math.min(state.walkAnimationSpeed,
                        (float) Math.min(1d, Math.sqrt(dx * dx + dz * dz) * 4d));
            }
        }
        // Magic Sense colours only entities without a team colour: foes red, players cyan,
        // everything else green.
        if (com.pelvanor.tempest.client.skill.SkillClient.senses(entity)
                && entity.getTeamColor() == 0xFFFFFF) {
            // Magic Sense colours are 0xRRGGBB.
            state.outlineColor = entity instanceof net.minecraft.world.entity.monster.Enemy ? 0xFF5A4A
                    : entity instanceof net.minecraft.world.entity.player.Player ? 0x7FE6FF : 0x7CF08A;
        }
        // A passive outline paints its own colour where Magic Sense does not.
        int passive = com.pelvanor.tempest.client.skill.PassiveClient.outline(entity);
        // Magic Sense takes priority, and a negative passive value means no outline.
        if (passive >= 0 && !com.pelvanor.tempest.client.skill.SkillClient.senses(entity)
                && entity.getTeamColor() == 0xFFFFFF) { // white: no team colour
            state.outlineColor = passive;
        }
    }

    /**
     * Runs at TAIL, after vanilla's body rotation. The cast rotation comes first, then the spin.
     */
    @Inject(method = "setupRotations", at = @At("TAIL"))
    private void tempest$spin(LivingEntityRenderState state, PoseStack pose, float bodyRot, float scale, CallbackInfo ci) {
        CastPoses.Active cast = ((FabricRenderState) state).getData(CastPoses.KEY);
        if (cast != null) CastPoses.rotate(pose, cast);
        ClientKatana.ActiveMove move = ((FabricRenderState) state).getData(ClientKatana.MOVE_KEY);
        if (move == null || move.move() != KatanaMove.SPIN) return;
        float p = move.progress();                              // 0..1
        // Ease in and out over one full turn.
        float eased = p < 0.5f ? 4f * p * p * p : 1f - (float) Math.pow(-2f * p + 2f, 3) / 2f;
        pose.rotateDegrees(Axis.YP, -360f * eased);
    }
}
