/** Stand-in for Minecraft's AbstractWidget: only what this mod uses; not the real library. */
package net.minecraft.client.gui.components;

public class AbstractWidget {
}
