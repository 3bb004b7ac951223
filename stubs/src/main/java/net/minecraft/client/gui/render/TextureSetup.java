/** Stand-in for Minecraft's TextureSetup: only what this mod uses; not the real library. */
package net.minecraft.client.gui.render;

public class TextureSetup {
}
