/** Stand-in for Minecraft's TextColor: only what this mod uses; not the real library. An RGB text colour. */
package net.minecraft.network.chat;

public record TextColor(int value) {
    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb & 0xFFFFFF);
    }

    public int getValue() {
        return value;
    }
}
