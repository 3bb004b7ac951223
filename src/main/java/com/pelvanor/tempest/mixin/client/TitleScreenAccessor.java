/*
 * Reads TitleScreen's private fading field, whose value the title swap carries over to its own
 * screen.
 */
package com.pelvanor.tempest.mixin.client;

import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TitleScreen.class)
public interface TitleScreenAccessor {
    @Accessor("fading")
    boolean pelvanor_tempest$fading();
}
