/*
 * Exposes FirstPersonHandsAndItemsRenderer's renderPlayerArm through a Mixin invoker, so a bare
 * player arm can be drawn from outside the class. FirstPersonCastMixin reaches it by casting the
 * renderer to this interface.
 */
package com.pelvanor.tempest.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(FirstPersonHandsAndItemsRenderer.class)
public interface FirstPersonHandsAccessor {

    /**
     * Arguments pass straight through to the renderer's own method; the cast mixin supplies zero
     * equip and swing progress.
     */
    @Invoker("renderPlayerArm")
    void tempest$renderPlayerArm(PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                                 int packedLight, float equipProgress, float swingProgress,
                                 HumanoidArm arm, PlayerRenderState playerState);
}
