/** Stand-in for Minecraft's ReloadableTexture: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.textures.TextureFormat;
import java.io.IOException;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture read from the resources, again on every reload. */
public abstract class ReloadableTexture extends AbstractTexture {
    private final Identifier resourceId;

    public ReloadableTexture(Identifier resourceId) {
        this.resourceId = resourceId;
    }

    public Identifier resourceId() { return resourceId; }

    public abstract TextureContents loadContents(ResourceManager manager) throws IOException;

    /** Loads the contents and makes the texture of their size. */
    public void apply(TextureContents contents) {
        var image = contents.image();
        this.texture = new GpuTexture(String.valueOf(resourceId), TextureFormat.RGBA8, image.getWidth(), image.getHeight());
        this.textureView = new GpuTextureView(texture);
        image.close();
    }
}
