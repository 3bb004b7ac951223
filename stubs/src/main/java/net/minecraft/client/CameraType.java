/** Stand-in for Minecraft's CameraType: only what this mod uses; not the real library. */
package net.minecraft.client;

public class CameraType {
}
