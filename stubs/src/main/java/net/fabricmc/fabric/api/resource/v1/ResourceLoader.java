/** Stand-in for Fabric API's ResourceLoader: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.resource.v1;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.fabric.api.resource.v1.reloader.SimpleReloadListener;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** The reload listeners of one pack type (server data or client resources), and the mods' built-in packs. */
public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);
    private static final Map<Identifier, BuiltinPack> BUILTIN_PACKS = new LinkedHashMap<>();

    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    private ResourceLoader() {
    }

    public static synchronized ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, t -> new ResourceLoader());
    }

    /** Adds a listener run on every reload of this pack type; an id can be registered once. */
    public synchronized void registerReloadListener(Identifier id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) {
            throw new IllegalArgumentException("reload listener " + id + " is already registered");
        }
    }

    public synchronized Map<Identifier, PreparableReloadListener> getReloadListeners() {
        return Map.copyOf(listeners);
    }

    /** Host side: runs every listener, in registration order, over {@code state}. */
    public void reload(PreparableReloadListener.SharedState state) {
        List<PreparableReloadListener> all;
        synchronized (this) {
            all = List.copyOf(listeners.values());
        }
        for (PreparableReloadListener l : all) {
            if (l instanceof SimpleReloadListener<?> s) s.reload(state);
        }
    }

    /**
     * Registers the pack in the mod's {@code resourcepacks/<id path>} folder; false if the mod has
     * no such folder.
     */
    public static synchronized boolean registerBuiltinPack(Identifier id, ModContainer container, Component displayName,
            PackActivationType activationType) {
        if (container.findPath("resourcepacks/" + id.getPath()).isEmpty()) return false;
        BUILTIN_PACKS.put(id, new BuiltinPack(id, container, displayName, activationType));
        return true;
    }

    public static synchronized Map<Identifier, BuiltinPack> builtinPacks() {
        return Map.copyOf(BUILTIN_PACKS);
    }

    /** A mod's built-in pack. */
    public record BuiltinPack(Identifier id, ModContainer container, Component displayName, PackActivationType activationType) {
    }
}
