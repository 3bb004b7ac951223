package com.pelvanor.tempest.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelvanor.tempest.KatanaSwing;
import com.pelvanor.tempest.client.ClientKatana;
import com.pelvanor.tempest.client.KatanaPose;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The client katana presentation at the held-item layer, on top of vanilla's hand pose. A held katana is
 * hidden while its sheath flags say so or while a scabbard motion plays; during an attack move the main
 * hand gets an extra wrist rotation.
 */
@Mixin(ItemInHandLayer.class)
public class HeldItemHideMixin {

    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
    private void tempest$hideSheathed(ArmedEntityRenderState state, ItemStackRenderState item, ItemStack stack,
                                      HumanoidArm arm, PoseStack pose, SubmitNodeCollector collector, int lightCoords,
                                      CallbackInfo ci) {
        // Anything other than a katana keeps the vanilla draw.
        if (!KatanaSwing.isKatana(stack)) return;
        FabricRenderState st = (FabricRenderState) state;
        // Bit 2 of the sheath flags hides the held katana.
        Byte key = st.getData(ClientKatana.SHEATH_KEY);
        // No sheath flags at all means the katana stays visible.
        if (key != null && (key.byteValue() & 2) != 0) {
            ci.cancel();
        }
        // A scabbard motion also hides the held blade.
        ClientKatana.ActiveMove motion = st.getData(ClientKatana.MOVE_KEY);
        // Either condition alone is enough to hide the blade.
        if (motion != null && motion.move().isScabbardMotion()) ci.cancel();
    }

    /**
     * The injection sits just before the item state's submit call, so the wrist rotation lands
     * after vanilla's hand transform and affects only the item.
     */
    @Inject(method = "submitArmWithItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/item/ItemStackRenderState;submit("
                    + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;III)V"))
    private void tempest$wrist(ArmedEntityRenderState state, ItemStackRenderState item, ItemStack stack,
                               HumanoidArm arm, PoseStack pose, SubmitNodeCollector collector, int lightCoords,
                               CallbackInfo ci) {
        if (!KatanaSwing.isKatana(stack)) return;
        // Apply only to the main hand; the off hand keeps vanilla's pose.
        if (arm != state.mainArm) return;
        ClientKatana.ActiveMove move = ((FabricRenderState) state).getData(ClientKatana.MOVE_KEY);
        // Only attack moves turn the wrist; other moves keep the vanilla hold.
        if (move == null || !move.move().isAttack()) return;
        // The rotation is multiplied onto the current pose rather than replacing it.
        pose.mulPose(KatanaPose.heldExtra(arm, KatanaPose.wrist(move.move(), move.progress())));
    }
}
