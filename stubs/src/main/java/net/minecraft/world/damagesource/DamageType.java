/** Stand-in for Minecraft's DamageType: only what this mod uses; not the real library. */
package net.minecraft.world.damagesource;

public class DamageType {
}
