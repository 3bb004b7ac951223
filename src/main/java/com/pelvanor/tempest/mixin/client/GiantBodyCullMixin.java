/*
 * Entity visibility for giant bosses: when the extractor asks whether an entity is visible, a boss
 * with a positive body reach gets its answer from the render dispatcher's per-entity test, using
 * the same frustum, camera position and partial tick; every other entity goes through the
 * extractor's own check.
 */
package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.boss.TempestBoss;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * For a boss with a body reach, the visibility check is answered by the entity render dispatcher's
 * {@code shouldRender} test instead of the extractor's own check.
 */
@Mixin(LevelExtractor.class)
public abstract class GiantBodyCullMixin {

    /**
     * The shadowed level renderer is only used here to reach the entity render dispatcher.
     */
    @Shadow @Final private LevelRenderer levelRenderer;

    @Inject(method = "isEntityVisible", at = @At("HEAD"), cancellable = true)
    private void tempest$giantBody(Entity entity, Frustum frustum, double camX, double camY, double camZ, float partialTick,
                                   long discard, CallbackInfoReturnable<Boolean> cir) {
        // A non-boss entity, or a boss whose reach is zero or negative, leaves the callback
        // untouched, so the original check runs.
        if (entity instanceof TempestBoss boss && boss.bodyReach() > 0.0) {
            // Setting a return value on this cancellable HEAD callback also cancels the rest of
            // the original method.
            cir.setReturnValue(this.levelRenderer.entityRenderDispatcher()
                    .shouldRender(entity, frustum, camX, camY, camZ, partialTick));
        }
    }
}
