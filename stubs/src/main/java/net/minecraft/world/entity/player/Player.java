/** Stand-in for Minecraft's Player: only what this mod uses; not the real library. */
package net.minecraft.world.entity.player;

public class Player {
}
