/** Stand-in for Minecraft's EntityTypeTest: only what this mod uses; not the real library. */
package net.minecraft.world.level.entity;

import org.jspecify.annotations.Nullable;

/** A typed filter for entity lookups. */
public interface EntityTypeTest<B, T extends B> {
    @Nullable T tryCast(B entity);

    Class<? extends B> getBaseClass();

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> clazz) {
        return new EntityTypeTest<>() {
            @Override
            public @Nullable T tryCast(B entity) {
                return clazz.isInstance(entity) ? clazz.cast(entity) : null;
            }

            @Override
            public Class<? extends B> getBaseClass() {
                return clazz;
            }
        };
    }
}
