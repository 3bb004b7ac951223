/** Stand-in for Minecraft's BindGroupLayouts: only what this mod uses; not the real library. */
package net.minecraft.client.renderer;

public class BindGroupLayouts {
}
