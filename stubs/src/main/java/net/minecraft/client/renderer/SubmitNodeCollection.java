/** Stand-in for Minecraft's SubmitNodeCollection: only what this mod uses; not the real library. */
package net.minecraft.client.renderer;

public class SubmitNodeCollection {
}
