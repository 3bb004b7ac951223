/** Stand-in for Minecraft's DamageSource: only what this mod uses; not the real library. */
package net.minecraft.world.damagesource;

public class DamageSource {
}
