/** Stand-in for Minecraft's DimensionDataStorage: only what this mod uses; not the real library. A level's saved data by type, read from and written to the level's data folder. */
package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Each type's data is the file {@code <namespace>/<path>.dat} of the data folder: a compressed tag whose {@code data} the type's codec reads. */
public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);
    private final Map<SavedDataType<?>, Optional<SavedData>> cache = new HashMap<>();
    private final Path dataFolder;

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** The data of that type: the one held, else the one its file holds, else null. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> @Nullable T get(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, this::read).orElse(null);
    }

    /** The data of that type, made fresh when there is none yet. */
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            set(type, data);
        }
        return data;
    }

    public synchronized <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type, Optional.of(data));
    }

    private <T extends SavedData> Optional<SavedData> read(SavedDataType<T> type) {
        Path file = file(type);
        if (!Files.isRegularFile(file)) return Optional.empty();
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            return type.codec().parse(NbtOps.INSTANCE, root.get("data"))
                    .resultOrPartial(e -> LOGGER.error("Could not read {}: {}", file, e)).map(d -> d);
        } catch (Exception e) {
            LOGGER.error("Could not read {}: {}", file, e.toString());
            return Optional.empty();
        }
    }

    /** Writes each data that changed since it was last written. */
    public synchronized void saveAndJoin() {
        cache.forEach((type, data) -> data.filter(SavedData::isDirty).ifPresent(d -> write(type, d)));
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        Path file = file(type);
        try {
            CompoundTag root = new CompoundTag();
            root.put("data", type.codec().encodeStart(NbtOps.INSTANCE, (T) data).getOrThrow());
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
            data.setDirty(false);
        } catch (Exception e) {
            LOGGER.error("Could not save {}: {}", file, e.toString());
        }
    }

    private Path file(SavedDataType<?> type) {
        return dataFolder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
    }
}
