/** Stand-in for Minecraft's TextureManager: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** The textures by id. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byPath.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** Registers a reloadable texture and loads it now; a texture that can't be read stays empty. */
    public void registerAndLoad(Identifier id, ReloadableTexture texture) {
        register(id, texture);
        try {
            texture.apply(texture.loadContents(Minecraft.getInstance().getResourceManager()));
        } catch (Exception e) {
            // a missing texture draws as the missing texture; nothing is drawn here anyway
        }
    }

    public AbstractTexture getTexture(Identifier id) {
        return byPath.get(id);
    }

    public void release(Identifier id) {
        AbstractTexture t = byPath.remove(id);
        if (t != null) t.close();
    }
}
