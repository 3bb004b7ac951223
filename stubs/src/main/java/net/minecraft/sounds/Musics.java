/** Stand-in for Minecraft's Musics: only what this mod uses; not the real library. */
package net.minecraft.sounds;

public class Musics {
}
