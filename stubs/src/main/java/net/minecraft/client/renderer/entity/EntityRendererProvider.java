/** Stand-in for Minecraft's EntityRendererProvider: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity;

public class EntityRendererProvider {
    public static class Context {
    }
}
