/** Stand-in for Minecraft's ComponentSerialization: only what this mod uses; not the real library. */
package net.minecraft.network.chat;

public class ComponentSerialization {
}
