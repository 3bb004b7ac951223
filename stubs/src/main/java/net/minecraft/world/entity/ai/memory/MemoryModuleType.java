/** Stand-in for Minecraft's MemoryModuleType: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType {
}
