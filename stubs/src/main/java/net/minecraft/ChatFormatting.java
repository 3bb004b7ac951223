/** Stand-in for Minecraft's ChatFormatting: only what this mod uses; not the real library. */
package net.minecraft;

public class ChatFormatting {
    public static class AQUA {
    }
    public static class GRAY {
    }
    public static class ITALIC {
    }
    public static class YELLOW {
    }
}
