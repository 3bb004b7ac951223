/** Stand-in for Minecraft's Material: only what this mod uses; not the real library. */
package net.minecraft.client.resources.model.sprite;

public class Material {
}
