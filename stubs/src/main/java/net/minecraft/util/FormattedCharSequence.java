/** Stand-in for Minecraft's FormattedCharSequence: only what this mod uses; not the real library. */
package net.minecraft.util;

public class FormattedCharSequence {
}
