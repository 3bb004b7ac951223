/** Stand-in for Minecraft's WitherBoss: only what this mod uses; not the real library. */
package net.minecraft.world.entity.boss.wither;

public class WitherBoss {
}
