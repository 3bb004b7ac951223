/** Stand-in for Minecraft's EnvironmentAttribute: only what this mod uses; not the real library. */
package net.minecraft.world.attribute;

/** A value the environment has at a place (whether monsters burn, for one), with its default. */
public final class EnvironmentAttribute<T> {
    private final String name;
    private final T defaultValue;

    public EnvironmentAttribute(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
