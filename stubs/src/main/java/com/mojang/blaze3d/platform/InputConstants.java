/** Stand-in for Minecraft's InputConstants: only what this mod uses; not the real library. */
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static class Key {
    }
    public static class Type {
        public static class KEYBOARD {
        }
    }
    public static class UNKNOWN {
    }
}
