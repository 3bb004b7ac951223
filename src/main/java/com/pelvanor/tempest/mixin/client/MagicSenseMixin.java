package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.skill.PassiveClient;
import com.pelvanor.tempest.client.skill.SkillClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Makes entities glow while Magic Sense senses them or a passive outlines them.
///
/// Vanilla decides this per entity in `Minecraft.shouldEntityAppearGlowing`, which is what
/// draws the outline over an entity and through walls.
@Mixin(Minecraft.class)
public class MagicSenseMixin {

    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void tempest$magicSense(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // outline returns a negative value for "none", so 0 counts as an outline. This only ever
        // forces true; otherwise vanilla decides. RenderStateMixin picks the colour.
        if (SkillClient.senses(entity) || PassiveClient.outline(entity) >= 0) cir.setReturnValue(true);
    }
}
