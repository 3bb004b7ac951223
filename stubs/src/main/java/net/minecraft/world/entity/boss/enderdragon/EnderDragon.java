/** Stand-in for Minecraft's EnderDragon: only what this mod uses; not the real library. */
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon {
}
