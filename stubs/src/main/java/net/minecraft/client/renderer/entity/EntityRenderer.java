/** Stand-in for Minecraft's EntityRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity;

public class EntityRenderer<T, U> {
}
