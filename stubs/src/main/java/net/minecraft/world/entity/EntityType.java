/** Stand-in for Minecraft's EntityType: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

public class EntityType<T> {
    public static class Builder<T> {
    }
    public static class EntityFactory<T> {
    }
}
