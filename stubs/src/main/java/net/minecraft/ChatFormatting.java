/** Stand-in for Minecraft's ChatFormatting: only what this mod uses; not the real library. */
package net.minecraft;

import org.jspecify.annotations.Nullable;

public enum ChatFormatting {
    BLACK('0', 0x000000),
    DARK_BLUE('1', 0x0000AA),
    DARK_GREEN('2', 0x00AA00),
    DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000),
    DARK_PURPLE('5', 0xAA00AA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', null),
    BOLD('l', null),
    STRIKETHROUGH('m', null),
    UNDERLINE('n', null),
    ITALIC('o', null),
    RESET('r', null);

    private final char code;
    private final @Nullable Integer color;

    ChatFormatting(char code, @Nullable Integer color) {
        this.code = code;
        this.color = color;
    }

    public char getChar() {
        return code;
    }

    public @Nullable Integer getColor() {
        return color;
    }

    public boolean isColor() {
        return color != null;
    }

    public boolean isFormat() {
        return color == null && this != RESET;
    }

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public static @Nullable ChatFormatting getByName(@Nullable String name) {
        if (name == null) return null;
        // Only the exact lower-case name with its underscore matches, so "darkred" gives null
        // here, whereas Minecraft strips everything but letters from both names and finds
        // DARK_RED.
        for (ChatFormatting f : values()) if (f.getName().equals(name.toLowerCase(java.util.Locale.ROOT))) return f;
        return null;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
