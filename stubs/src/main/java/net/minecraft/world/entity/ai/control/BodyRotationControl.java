/** Stand-in for Minecraft's BodyRotationControl: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.control;

public class BodyRotationControl {
}
