/** Stand-in for Minecraft's Dolphin: only what this mod uses; not the real library. */
package net.minecraft.world.entity.animal.dolphin;

public class Dolphin {
}
