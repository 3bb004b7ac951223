/** Stand-in for Minecraft's InputConstants: only what this mod uses; not the real library. */
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

/** Key codes (GLFW numbering) and the key objects key mappings are bound to. */
public final class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_COMMA = 44;
    public static final int KEY_MINUS = 45;
    public static final int KEY_PERIOD = 46;
    public static final int KEY_1 = 49;
    public static final int KEY_C = 67;
    public static final int KEY_G = 71;
    public static final int KEY_K = 75;
    public static final int KEY_M = 77;
    public static final int KEY_V = 86;
    public static final int KEY_W = 87;
    public static final int KEY_X = 88;
    public static final int KEY_Z = 90;
    public static final int KEY_LALT = 342;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private static final java.util.Set<Integer> DOWN = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private InputConstants() {}

    /** Whether a keyboard key (GLFW code) is held now. */
    public static boolean isKeyDown(int key) {
        return DOWN.contains(key);
    }

    /** The input side: a keyboard key went down or up. */
    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key);
        else DOWN.remove(key);
    }

    /**
     * Only keys already made through getOrCreate are found, and their names hold the numeric code
     * (for example "key.keyboard.65"). Minecraft names keyboard keys by the key itself (such as
     * "key.keyboard.a") and parses unknown names instead of giving UNKNOWN.
     */
    public static Key getKey(String name) {
        for (Type t : Type.values()) {
            for (Key k : t.keys.values()) if (k.getName().equals(name)) return k;
        }
        return UNKNOWN;
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) { this.prefix = prefix; }

        public Key getOrCreate(int value) {
            synchronized (keys) {
                // The name is the prefix plus the numeric code, so "key.keyboard.71" stands where
                // Minecraft has "key.keyboard.g".
                return keys.computeIfAbsent(value, v -> new Key(prefix + "." + v, this, v));
            }
        }
    }

    /** One key: its type and code. */
    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getName() { return name; }
        public Type getType() { return type; }
        public int getValue() { return value; }

        /** What the controls show for the key: its character, or the name of a special key. */
        public net.minecraft.network.chat.Component getDisplayName() {
            // Labels come from this fixed table, not from GLFW and the language files as in
            // Minecraft; any code the table lacks falls back to the translation of the key's
            // numeric name.
            String shown = null;
            if (type == Type.MOUSE) {
                shown = value == 0 ? "Left Button" : value == 1 ? "Right Button" : value == 2 ? "Middle Button" : "Button " + (value + 1);
            } else if (value >= 65 && value <= 90 || value >= 48 && value <= 57) {
                shown = String.valueOf((char) value);
            } else if (value >= 290 && value <= 301) {
                shown = "F" + (value - 289);
            } else {
                shown = switch (value) {
                    case -1 -> "Not Bound";
                    case 257 -> "Enter";
                    case 256 -> "Escape";
                    case 259 -> "Backspace";
                    case 258 -> "Tab";
                    case 32 -> "Space";
                    case 45 -> "-";
                    case 61 -> "=";
                    case 44 -> ",";
                    case 46 -> ".";
                    case 47 -> "/";
                    case 262 -> "Right Arrow";
                    case 263 -> "Left Arrow";
                    case 264 -> "Down Arrow";
                    case 265 -> "Up Arrow";
                    case 341 -> "Left Control";
                    case 340 -> "Left Shift";
                    case 342 -> "Left Alt";
                    case 345 -> "Right Control";
                    case 344 -> "Right Shift";
                    case 346 -> "Right Alt";
                    default -> null;
                };
            }
            return shown != null ? net.minecraft.network.chat.Component.literal(shown)
                    : net.minecraft.network.chat.Component.translatable(name);
        }

        @Override
        public String toString() { return name; }
    }
}
