/** Stand-in for Minecraft's Attribute: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
