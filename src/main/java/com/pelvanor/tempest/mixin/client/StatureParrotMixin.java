/*
 * Shifts the pose used to draw a shoulder parrot so it follows the player's stature. The hook runs
 * inside submitOnShoulder right after its PoseStack.translate call. StatureSolver.fitShoulder
 * therefore starts from the vanilla shoulder offset, and its changes carry into the parrot draw
 * that follows.
 */
package com.pelvanor.tempest.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelvanor.tempest.client.species.StatureSolver;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.ParrotOnShoulderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.animal.parrot.Parrot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Refits the shoulder parrot to the player's stature. */
@Mixin(ParrotOnShoulderLayer.class)
public abstract class StatureParrotMixin {

    /**
     * Shift AFTER places the call behind the translate, so the fitted transform is layered on the
     * vanilla offset rather than under it.
     */
    @Inject(method = "submitOnShoulder",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(FFF)V",
                    shift = At.Shift.AFTER))
    private void tempest$onShoulder(PoseStack pose, SubmitNodeCollector collector, int light,
                                    AvatarRenderState state, Parrot.Variant variant,
                                    float yRot, float xRot, boolean left, CallbackInfo ci) {
        // The parent model is cast through Object to the HumanoidModel that fitShoulder takes, and
        // the left flag chooses which shoulder is fitted.
        StatureSolver.fitShoulder(
                (HumanoidModel<?>) (Object) ((ParrotOnShoulderLayer) (Object) this).getParentModel(),
                state, left, pose);
    }
}
