/** Stand-in for Minecraft's Material: only what this mod uses; not the real library. */
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A sprite by name. Without a loaded atlas, the sprite covers the whole texture. */
public record Material(net.minecraft.resources.Identifier texture) {
    public TextureAtlasSprite sprite() {
        return new TextureAtlasSprite(texture, 0f, 1f, 0f, 1f);
    }
}
