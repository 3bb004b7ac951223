/** Stand-in for Minecraft's Frustum: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.culling;

public class Frustum {
}
