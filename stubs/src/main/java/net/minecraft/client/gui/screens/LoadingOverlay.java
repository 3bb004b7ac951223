/** Stand-in for Minecraft's LoadingOverlay: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens;

import java.io.IOException;
import java.io.InputStream;
import net.minecraft.client.renderer.texture.ReloadableTexture;
import net.minecraft.client.renderer.texture.TextureContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** The resource loading overlay; only its logo texture is modelled. */
public class LoadingOverlay {
    /** The loading logo, read from the resources. */
    static class LogoTexture extends ReloadableTexture {
        LogoTexture(Identifier id) {
            super(id);
        }

        @Override
        public TextureContents loadContents(ResourceManager manager) throws IOException {
            return TextureContents.load(manager, resourceId());
        }
    }
}
