/** Stand-in for Minecraft's TextureAtlas: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A texture made of many sprites. */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
}
