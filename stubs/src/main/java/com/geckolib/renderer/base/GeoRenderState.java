/** Stand-in for GeckoLib's GeoRenderState: only what this mod uses; not the real library. */
package com.geckolib.renderer.base;

import com.geckolib.constant.dataticket.DataTicket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import org.jspecify.annotations.Nullable;

/**
 * A render state carrying GeckoLib data by {@link DataTicket}. The game's entity render states
 * implement it; the data of each state object is held here, keyed by that object.
 */
public interface GeoRenderState {
    Map<GeoRenderState, Map<DataTicket<?>, Object>> DATA = Collections.synchronizedMap(new WeakHashMap<>());

    default <D> void addGeckolibData(DataTicket<D> ticket, @Nullable D data) {
        Map<DataTicket<?>, Object> map = DATA.computeIfAbsent(this, k -> new HashMap<>());
        if (data == null) map.remove(ticket);
        else map.put(ticket, data);
    }

    default boolean hasGeckolibData(DataTicket<?> ticket) {
        Map<DataTicket<?>, Object> map = DATA.get(this);
        return map != null && map.containsKey(ticket);
    }

    @SuppressWarnings("unchecked")
    default <D> @Nullable D getGeckolibData(DataTicket<D> ticket) {
        Map<DataTicket<?>, Object> map = DATA.get(this);
        return map == null ? null : (D) map.get(ticket);
    }

    default <D> D getOrDefaultGeckolibData(DataTicket<D> ticket, D defaultValue) {
        D value = getGeckolibData(ticket);
        return value != null ? value : defaultValue;
    }
}
