/** Stand-in for Minecraft's FormattedText: only what this mod uses; not the real library. */
package net.minecraft.network.chat;

public interface FormattedText {
    FormattedText EMPTY = () -> "";

    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
