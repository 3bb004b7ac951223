package com.pelvanor.tempest.mixin.client;

import java.util.List;

import net.minecraft.client.Options;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Moves key bindings saved under the old `disintegration` id to the new id, unless the new
/// id already has a binding.
@Mixin(Options.class)
abstract class LegacyOptionsMixin {
    private static final String OLD = "key_key.disintegration.";
    private static final String NEW = "key_key.pelvanor_tempest.";

    @Inject(method = "dataFix", at = @At("RETURN"))
    private void tempest$renameKeys(CompoundTag options, CallbackInfoReturnable<CompoundTag> cir) {
        CompoundTag fixed = cir.getReturnValue();
        // Iterates over a copy because the loop adds and removes keys on the same tag.
        for (String key : List.copyOf(fixed.keySet())) {
            if (!key.startsWith(OLD)) continue;
            String renamed = NEW + key.substring(OLD.length());
            // A binding already saved under the new id wins. The old entry is removed either way,
            // so "key_key.disintegration.x" never survives next to "key_key.pelvanor_tempest.x".
            if (!fixed.contains(renamed)) fixed.put(renamed, fixed.get(key));
            fixed.remove(key);
        }
    }
}
