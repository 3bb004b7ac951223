/** Stand-in for Minecraft's FormattedText: only what this mod uses; not the real library. */
package net.minecraft.network.chat;

public class FormattedText {
}
