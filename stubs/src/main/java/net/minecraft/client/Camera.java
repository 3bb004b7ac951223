/** Stand-in for Minecraft's Camera: only what this mod uses; not the real library. */
package net.minecraft.client;

public class Camera {
}
