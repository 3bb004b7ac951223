/** Stand-in for Minecraft's UniformInt: only what this mod uses; not the real library. */
package net.minecraft.util.valueproviders;

public class UniformInt {
}
