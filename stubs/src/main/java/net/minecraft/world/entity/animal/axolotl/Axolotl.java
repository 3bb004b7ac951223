/** Stand-in for Minecraft's Axolotl: only what this mod uses; not the real library. */
package net.minecraft.world.entity.animal.axolotl;

public class Axolotl {
}
