/** Stand-in for Minecraft's KeyEvent: only what this mod uses; not the real library. */
package net.minecraft.client.input;

public class KeyEvent {
}
