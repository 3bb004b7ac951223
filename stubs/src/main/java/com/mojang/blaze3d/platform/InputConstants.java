/** Stand-in for Minecraft's InputConstants: only what this mod uses; not the real library. */
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

/** Key codes (GLFW numbering) and the key objects key mappings are bound to. */
public final class InputConstants {
    public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(-1);

    private InputConstants() {}

    public static Key getKey(String name) {
        for (Type t : Type.values()) {
            for (Key k : t.keys.values()) if (k.getName().equals(name)) return k;
        }
        return UNKNOWN;
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse"),
        KEYBOARD("key.keyboard");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) { this.prefix = prefix; }

        public Key getOrCreate(int value) {
            synchronized (keys) {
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

        @Override
        public String toString() { return name; }
    }
}
