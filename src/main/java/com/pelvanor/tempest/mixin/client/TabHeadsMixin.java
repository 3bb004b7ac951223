/*
 * Runs before the player list draws each head: the profile id, position and flip flag go to
 * TabHeads.draw, and when it returns true the skin's face is skipped.
 */
package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.species.TabHeads;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The player list shows a player's species face, where it has one, instead of the skin's. */
@Mixin(PlayerTabOverlay.class)
public class TabHeadsMixin {

    /**
     * Hooking at HEAD with cancellable set lets the hook stop the method before it draws anything.
     */
    @Inject(method = "extractHead", at = @At("HEAD"), cancellable = true)
    private void tempest$speciesFace(GuiGraphicsExtractor graphics, PlayerInfo info, int x, int y, boolean upsideDown,
                                     CallbackInfo ci) {
        // A false result leaves the skin's own face to be drawn as usual.
        if (TabHeads.draw(graphics, info.getProfile().id(), x, y, 8, upsideDown, -1)) ci.cancel();
    }
}
