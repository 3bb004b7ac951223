/** Stand-in for Minecraft's Music: only what this mod uses; not the real library. */
package net.minecraft.sounds;

public class Music {
}
