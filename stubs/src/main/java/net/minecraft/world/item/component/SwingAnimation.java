/** Stand-in for Minecraft's SwingAnimation: only what this mod uses; not the real library. */
package net.minecraft.world.item.component;

public class SwingAnimation {
}
