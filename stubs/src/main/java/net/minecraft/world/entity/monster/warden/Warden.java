/** Stand-in for Minecraft's Warden: only what this mod uses; not the real library. */
package net.minecraft.world.entity.monster.warden;

public class Warden {
}
