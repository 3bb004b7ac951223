/** Stand-in for Fabric API's FabricRenderState: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import org.jspecify.annotations.Nullable;

/**
 * A render state carrying extra data by {@link RenderStateDataKey}. The game's entity render
 * states implement it; the data of each state object is held here, keyed by that object.
 */
public interface FabricRenderState {
    Map<FabricRenderState, Map<RenderStateDataKey<?>, Object>> DATA = Collections.synchronizedMap(new WeakHashMap<>());

    @SuppressWarnings("unchecked")
    default <T> @Nullable T getData(RenderStateDataKey<T> key) {
        Map<RenderStateDataKey<?>, Object> map = DATA.get(this);
        return map == null ? null : (T) map.get(key);
    }

    default <T> T getDataOrDefault(RenderStateDataKey<T> key, T defaultValue) {
        T value = getData(key);
        return value != null ? value : defaultValue;
    }

    /** Stores {@code value} under {@code key}; null removes it. */
    default <T> void setData(RenderStateDataKey<T> key, @Nullable T value) {
        Map<RenderStateDataKey<?>, Object> map = DATA.computeIfAbsent(this, k -> new IdentityHashMap<>());
        if (value == null) map.remove(key);
        else map.put(key, value);
    }
}
