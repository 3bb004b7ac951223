/** Stand-in for Minecraft's AmbientLeavesBlockSoundPlayer: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.sounds;

public class AmbientLeavesBlockSoundPlayer {
}
