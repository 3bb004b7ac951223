/** Stand-in for Minecraft's EnvironmentAttributes: only what this mod uses; not the real library. */
package net.minecraft.world.attribute;

public class EnvironmentAttributes {
}
