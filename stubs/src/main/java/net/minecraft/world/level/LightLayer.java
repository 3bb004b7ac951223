/** Stand-in for Minecraft's LightLayer: only what this mod uses; not the real library. */
package net.minecraft.world.level;

/** The two kinds of light. */
public enum LightLayer { SKY, BLOCK }
