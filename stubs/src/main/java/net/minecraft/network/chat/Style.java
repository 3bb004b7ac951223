/** Stand-in for Minecraft's Style: only what this mod uses; not the real library. */
package net.minecraft.network.chat;

public class Style {
}
