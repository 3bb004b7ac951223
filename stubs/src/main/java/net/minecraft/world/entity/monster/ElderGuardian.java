/** Stand-in for Minecraft's ElderGuardian: only what this mod uses; not the real library. */
package net.minecraft.world.entity.monster;

public class ElderGuardian {
}
