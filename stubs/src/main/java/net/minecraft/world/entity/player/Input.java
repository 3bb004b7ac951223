/** Stand-in for Minecraft's Input: only what this mod uses; not the real library. */
package net.minecraft.world.entity.player;

public class Input {
}
