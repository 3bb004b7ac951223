/** Stand-in for Minecraft's SubmitNodeCollector: only what this mod uses; not the real library. */
package net.minecraft.client.renderer;

public class SubmitNodeCollector {
    public static class CustomGeometryRenderer {
    }
}
