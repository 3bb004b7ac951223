/** Stand-in for Minecraft's Vec3Argument: only what this mod uses; not the real library. */
package net.minecraft.commands.arguments.coordinates;

public class Vec3Argument {
}
