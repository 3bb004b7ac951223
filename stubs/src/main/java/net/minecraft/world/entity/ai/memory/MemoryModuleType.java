/** Stand-in for Minecraft's MemoryModuleType: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.memory;

import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;

/** A kind of memory a brain holds. */
public final class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");

    private final String name;

    private MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
