/** Stand-in for Minecraft's FormattedCharSink: takes the characters of a line one by one; not the real library. */
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** One character (code point) at {@code index} in {@code style}; false stops the walk. */
    boolean accept(int index, Style style, int codePoint);
}
