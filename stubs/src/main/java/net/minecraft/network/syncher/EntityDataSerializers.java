/** Stand-in for Minecraft's EntityDataSerializers: only what this mod uses; not the real library. */
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
