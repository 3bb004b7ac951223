/** Stand-in for Minecraft's Brain: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

/** A mob's memories by type; a registered memory may hold a value or be empty. */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();

    public Brain() {
    }

    public <U> void registerMemory(MemoryModuleType<U> type) {
        memories.putIfAbsent(type, Optional.empty());
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return checkMemory(type, MemoryStatus.VALUE_PRESENT);
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        Optional<?> v = memories.get(type);
        // Empty for a type never registered; the game's Brain throws IllegalStateException when
        // such a memory is fetched.
        return v == null ? Optional.empty() : (Optional<U>) v;
    }

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        // Registers the type if it was absent; the game's Brain ignores a memory that was never
        // registered.
        memories.put(type, Optional.ofNullable(value));
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        if (memories.containsKey(type)) memories.put(type, Optional.empty());
    }

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        Optional<?> v = memories.get(type);
        if (v == null) return false;
        return status == MemoryStatus.REGISTERED
                || status == MemoryStatus.VALUE_PRESENT && v.isPresent()
                || status == MemoryStatus.VALUE_ABSENT && v.isEmpty();
    }
}
