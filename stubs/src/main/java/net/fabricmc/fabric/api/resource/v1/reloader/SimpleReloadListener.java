/** Stand-in for Fabric API's SimpleReloadListener: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.resource.v1.reloader;

import net.minecraft.server.packs.resources.PreparableReloadListener;

/** A reload listener in two steps: {@link #prepare} reads the resources, {@link #apply} takes the result in. */
public abstract class SimpleReloadListener<T> implements PreparableReloadListener {
    protected abstract T prepare(PreparableReloadListener.SharedState state);

    protected abstract void apply(T prepared, PreparableReloadListener.SharedState state);

    /** Host side: runs both steps over {@code state}. */
    public final void reload(PreparableReloadListener.SharedState state) {
        apply(prepare(state), state);
    }
}
