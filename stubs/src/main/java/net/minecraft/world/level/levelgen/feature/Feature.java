/** Stand-in for Minecraft's Feature: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.feature;

public interface Feature<T> {
}
