/** Stand-in for Minecraft's SimpleTexture: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture read from one PNG in the resources. */
public class SimpleTexture extends ReloadableTexture {
    public SimpleTexture(Identifier id) {
        super(id);
    }

    @Override
    public TextureContents loadContents(ResourceManager manager) throws IOException {
        return TextureContents.load(manager, resourceId());
    }
}
