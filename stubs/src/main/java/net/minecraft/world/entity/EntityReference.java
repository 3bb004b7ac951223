/** Stand-in for Minecraft's EntityReference: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/** A reference to an entity by its UUID, holding the entity once known. */
public final class EntityReference<T extends Entity> {
    private final UUID uuid;
    private @Nullable T entity;

    private EntityReference(UUID uuid, @Nullable T entity) {
        this.uuid = uuid;
        this.entity = entity;
    }

    public static <T extends Entity> EntityReference<T> of(T entity) {
        return new EntityReference<>(entity.getUUID(), entity);
    }

    public static <T extends Entity> EntityReference<T> of(UUID uuid) {
        return new EntityReference<>(uuid, null);
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean matches(Entity e) {
        return uuid.equals(e.getUUID());
    }

    public @Nullable T getEntity(Level level, Class<T> type) {
        if (entity != null && !entity.isRemoved()) return entity;
        Entity found = level.getEntity(uuid);
        if (type.isInstance(found)) {
            entity = type.cast(found);
            return entity;
        }
        return null;
    }
}
