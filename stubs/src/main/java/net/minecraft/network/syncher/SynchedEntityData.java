/** Stand-in for Minecraft's SynchedEntityData: only what this mod uses; not the real library. */
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

/** Holds each synced slot's value by its accessor; setting a changed value tells the holder. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final SyncedDataHolder holder;
    private final Object[] values;
    private final boolean[] defined;
    private boolean dirty;

    private SynchedEntityData(SyncedDataHolder holder, Object[] values, boolean[] defined) {
        this.holder = holder;
        this.values = values;
        this.defined = defined;
    }

    /** Ids continue from the nearest superclass that defined some, as a subclass adds slots after its parents'. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz,
                                                                  EntityDataSerializer<T> serializer) {
        int id;
        if (ID_COUNTS.containsKey(clazz)) {
            id = ID_COUNTS.get(clazz) + 1;
        } else {
            int parent = -1;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                Integer n = ID_COUNTS.get(c);
                if (n != null) { parent = n; break; }
            }
            id = parent + 1;
        }
        ID_COUNTS.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        check(accessor);
        return (T) values[accessor.id()];
    }

    /** As in the game, a slot must have been defined (given a first value) by the holder's defineSynchedData. */
    private void check(EntityDataAccessor<?> accessor) {
        if (accessor.id() >= values.length || !defined[accessor.id()]) {
            throw new IllegalArgumentException("Data slot " + accessor.id() + " not defined for " + holder.getClass());
        }
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        check(accessor);
        Object old = values[accessor.id()];
        if (force || !java.util.Objects.equals(old, value)) {
            values[accessor.id()] = value;
            dirty = true;
            holder.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public static class Builder {
        private final SyncedDataHolder holder;
        private final Map<Integer, Object> values = new HashMap<>();
        private int max = -1;

        public Builder(SyncedDataHolder holder) {
            this.holder = holder;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            values.put(accessor.id(), value);
            max = Math.max(max, accessor.id());
            return this;
        }

        public SynchedEntityData build() {
            Object[] arr = new Object[max + 1];
            boolean[] defined = new boolean[max + 1];
            for (Map.Entry<Integer, Object> e : values.entrySet()) {
                arr[e.getKey()] = e.getValue();
                defined[e.getKey()] = true;
            }
            return new SynchedEntityData(holder, arr, defined);
        }
    }
}
