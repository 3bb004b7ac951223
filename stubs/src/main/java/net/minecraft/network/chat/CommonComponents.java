/** Stand-in for Minecraft's CommonComponents: only what this mod uses; not the real library. */
package net.minecraft.network.chat;

public final class CommonComponents {
    private CommonComponents() {
    }

    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component EMPTY = Component.empty();
}
