/** Stand-in for Minecraft's ClickEvent: only what this mod uses; not the real library. */
package net.minecraft.network.chat;

public interface ClickEvent {
    record SuggestCommand(String command) implements ClickEvent {
    }

    record RunCommand(String command) implements ClickEvent {
    }
}
