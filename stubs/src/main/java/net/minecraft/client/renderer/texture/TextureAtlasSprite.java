/** Stand-in for Minecraft's TextureAtlasSprite: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
