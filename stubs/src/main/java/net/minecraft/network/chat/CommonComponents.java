/** Stand-in for Minecraft's CommonComponents: only what this mod uses; not the real library. */
package net.minecraft.network.chat;

public class CommonComponents {
}
