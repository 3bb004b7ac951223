/** Stand-in for Minecraft's EntityDataSerializer: only what this mod uses; not the real library. */
package net.minecraft.network.syncher;

/** What kind of value a synced slot holds; the stand-in keeps values in memory, so only the name matters. */
public record EntityDataSerializer<T>(String name) {
    public EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }

    public T copy(T value) {
        return value;
    }
}
