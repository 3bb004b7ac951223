/** Stand-in for Minecraft's AbstractFish: only what this mod uses; not the real library. */
package net.minecraft.world.entity.animal.fish;

public class AbstractFish {
}
