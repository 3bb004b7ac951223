/** Stand-in for Minecraft's RenderSetup: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.rendertype;

public class RenderSetup {
    public static class RenderSetupBuilder {
    }
}
