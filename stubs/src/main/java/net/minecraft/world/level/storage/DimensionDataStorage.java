/** Stand-in for Minecraft's DimensionDataStorage: only what this mod uses; not the real library. A level's saved data by type, kept in memory. */
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.jspecify.annotations.Nullable;

public class DimensionDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> @Nullable T get(SavedDataType<T> type) {
        return (T) cache.get(type);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, t -> type.constructor().get());
    }

    public synchronized <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type, data);
    }
}
