package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.client.music.TempestMusicClient;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.Musics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Swaps vanilla's menu music for our own track, and silences situational music in a world
/// while `TempestMusicClient` is playing.
@Mixin(Minecraft.class)
public class MenuMusicMixin {

    /**
     * Built once, on first use, and reused for every later menu pick.
     */
    private static Music pelvanor_tempest$menu;

    @Inject(method = "getSituationalMusic", at = @At("RETURN"), cancellable = true)
    private void pelvanor_tempest$menuMusic(CallbackInfoReturnable<Music> cir) {
        // In a world our soundtrack plays instead, so vanilla's pick goes silent.
        if (((Minecraft) (Object) this).level != null && TempestMusicClient.active()) {
            // A null pick leaves no situational music, so vanilla starts nothing over the
            // soundtrack.
            cir.setReturnValue(null);
            return;
        }
        // Only the menu music is replaced.
        if (cir.getReturnValue() != Musics.MENU) return;
        // Zero minimum and maximum delay, and true to replace whatever music is already playing.
        if (pelvanor_tempest$menu == null) pelvanor_tempest$menu =
                new Music(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(ModSounds.MUSIC_MENU), 0, 0, true);
        cir.setReturnValue(pelvanor_tempest$menu);
    }
}
