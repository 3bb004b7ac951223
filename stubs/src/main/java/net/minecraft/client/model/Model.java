/** Stand-in for Minecraft's Model: only what this mod uses; not the real library. */
package net.minecraft.client.model;

public class Model<T> {
}
