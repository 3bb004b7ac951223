/** Stand-in for Minecraft's AvatarRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity.player;

public class AvatarRenderer<T> {
}
