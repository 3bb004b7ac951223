/** Stand-in for Fabric API's RenderStateDataKey: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.function.Supplier;

/** A typed key for extra data on a render state; compared by identity. */
public final class RenderStateDataKey<T> {
    private final Supplier<String> description;

    private RenderStateDataKey(Supplier<String> description) {
        this.description = description;
    }

    public static <T> RenderStateDataKey<T> create(Supplier<String> description) {
        return new RenderStateDataKey<>(description);
    }

    @Override
    public String toString() {
        return "RenderStateDataKey[" + description.get() + "]";
    }
}
