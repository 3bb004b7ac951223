/** Stand-in for Minecraft's EnvironmentAttributeReader: only what this mod uses; not the real library. */
package net.minecraft.world.attribute;

import net.minecraft.world.phys.Vec3;

/** Reads environment attributes at a position; a level with no overrides gives each attribute's default. */
public interface EnvironmentAttributeReader {
    EnvironmentAttributeReader DEFAULTS = new EnvironmentAttributeReader() {
        @Override
        public <T> T getValue(EnvironmentAttribute<T> attribute, Vec3 pos) {
            return attribute.defaultValue();
        }
    };

    <T> T getValue(EnvironmentAttribute<T> attribute, Vec3 pos);
}
