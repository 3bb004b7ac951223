/** Stand-in for Minecraft's CardinalLighting: only what this mod uses; not the real library. */
package net.minecraft.world.level;

/** The shade of each of the six block faces (down, up, north, south, west, east). */
public record CardinalLighting(float down, float up, float north, float south, float west, float east) {
}
