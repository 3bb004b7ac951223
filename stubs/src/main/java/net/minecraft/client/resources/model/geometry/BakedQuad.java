/** Stand-in for Minecraft's BakedQuad: only what this mod uses; not the real library. */
package net.minecraft.client.resources.model.geometry;

public class BakedQuad {
}
