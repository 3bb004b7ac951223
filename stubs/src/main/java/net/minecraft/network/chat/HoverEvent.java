/** Stand-in for Minecraft's HoverEvent: only what this mod uses; not the real library. */
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
