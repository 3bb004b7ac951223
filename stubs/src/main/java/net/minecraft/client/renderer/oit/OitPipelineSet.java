/** Stand-in for Minecraft's OitPipelineSet: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.oit;

public class OitPipelineSet {
}
