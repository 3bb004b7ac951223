/** Stand-in for Minecraft's EntityDataAccessor: only what this mod uses; not the real library. */
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}
