/** Stand-in for Minecraft's AbstractSliderButton: only what this mod uses; not the real library. */
package net.minecraft.client.gui.components;

public class AbstractSliderButton {
}
