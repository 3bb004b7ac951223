/** Stand-in for Minecraft's TextureContents: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture's image and its metadata (may be null). */
public record TextureContents(NativeImage image, TextureMetadataSection metadata) implements AutoCloseable {
    /** Reads the PNG at the id through the resource manager. */
    public static TextureContents load(ResourceManager manager, Identifier id) throws IOException {
        try (InputStream in = manager.open(id)) {
            return new TextureContents(NativeImage.read(in), null);
        }
    }

    @Override
    public void close() {
        image.close();
    }
}
