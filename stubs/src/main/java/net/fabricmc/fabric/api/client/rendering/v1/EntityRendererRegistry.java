/** Stand-in for Fabric API's EntityRendererRegistry: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.jspecify.annotations.Nullable;

/** The renderer providers of entity types; the host's renderer dispatcher builds renderers from them. */
public final class EntityRendererRegistry {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private EntityRendererRegistry() {
    }

    public static synchronized <E extends Entity> void register(EntityType<? extends E> type, EntityRendererProvider<E> provider) {
        PROVIDERS.put(type, provider);
    }

    public static synchronized @Nullable EntityRendererProvider<?> get(EntityType<?> type) {
        return PROVIDERS.get(type);
    }

    public static synchronized Map<EntityType<?>, EntityRendererProvider<?>> all() {
        return Map.copyOf(PROVIDERS);
    }
}
