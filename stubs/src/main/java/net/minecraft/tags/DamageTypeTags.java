/** Stand-in for Minecraft's DamageTypeTags: only what this mod uses; not the real library. */
package net.minecraft.tags;

public class DamageTypeTags {
}
