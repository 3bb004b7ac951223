/** Stand-in for Minecraft's MemoryStatus: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.memory;

public enum MemoryStatus {
    VALUE_PRESENT, VALUE_ABSENT, REGISTERED;
}
