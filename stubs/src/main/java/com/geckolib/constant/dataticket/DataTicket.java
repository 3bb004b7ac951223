/** Stand-in for GeckoLib's DataTicket: only what this mod uses; not the real library. */
package com.geckolib.constant.dataticket;

/** A typed key for data carried on a render state or render pass. */
public final class DataTicket<D> {
    private final String id;
    private final Class<? extends D> objectType;

    private DataTicket(String id, Class<? extends D> objectType) {
        this.id = id;
        this.objectType = objectType;
    }

    public static <D> DataTicket<D> create(String id, Class<? extends D> objectType) {
        return new DataTicket<>(id, objectType);
    }

    public String id() {
        return id;
    }

    public Class<? extends D> objectType() {
        return objectType;
    }

    @Override
    public String toString() {
        return "DataTicket[" + id + "]";
    }
}
