/*
 * Replaces the loading overlay's logo texture before vanilla loads its own. The head injection on
 * loadContents finds the image in the mod's container, reads it, and restacks its two side-by-side
 * halves into an image half as wide and twice as tall. Setting a return value skips vanilla's
 * body. A missing file returns without a value, and a thrown exception is printed, so in both
 * cases vanilla's loading runs as usual.
 */
package com.pelvanor.tempest.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.texture.MipmapStrategy;
import net.minecraft.client.renderer.texture.TextureContents;
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Builds the loading overlay's logo from the mod's `logo.png`: its left half goes on top and
/// its right half below. If anything fails, vanilla's logo stays.
@Mixin(targets = "net.minecraft.client.gui.screens.LoadingOverlay$LogoTexture")
public abstract class LoadingLogoMixin {

    /**
     * The path is resolved inside the mod container through FabricLoader, not through the
     * ResourceManager passed in, which this method never consults.
     */
    private static final String LOGO = "assets/pelvanor_tempest/textures/gui/title/logo.png";

    @Inject(method = "loadContents", at = @At("HEAD"), cancellable = true)
    private void pelvanor_tempest$ourLogo(ResourceManager manager, CallbackInfoReturnable<TextureContents> cir) {
        try {
            Optional<Path> p = FabricLoader.getInstance().getModContainer("pelvanor_tempest")
                    .flatMap(c -> c.findPath(LOGO));
            // Returning without setting a value lets vanilla's loadContents run unchanged.
            if (p.isEmpty()) return;

            NativeImage out;
            // Try-with-resources closes the stream and the source image. `out` is left open
            // because it is handed on to TextureContents.
            try (InputStream in = Files.newInputStream(p.get()); NativeImage logo = NativeImage.read(in)) {
                int w = logo.getWidth(), h = logo.getHeight();
                // Example: a 512x128 logo gives half = 256 and a 256x256 result. With an odd width
                // such as 513, half is still 256 and the last column is never read.
                int half = w / 2;
                out = new NativeImage(half, 2 * h, true);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < half; x++) {
                        out.setPixel(x,        y, logo.getPixel(x,         y)); // left half, top
                        out.setPixel(x, h + y,    logo.getPixel(half + x, y)); // right half, bottom
                    }
                }
            }
            // Setting the return value on this cancellable HEAD injection is what stops vanilla
            // from loading its own logo.
            cir.setReturnValue(new TextureContents(out, new TextureMetadataSection(true, true, MipmapStrategy.MEAN, 0.0F)));
        } catch (Exception e) {
            // Any failure lands here, whether reading the file or allocating the image. No return
            // value has been set, so vanilla's logo loads.
            System.err.println("[pelvanor_tempest] the loading logo stays vanilla's: " + e);
        }
    }
}
