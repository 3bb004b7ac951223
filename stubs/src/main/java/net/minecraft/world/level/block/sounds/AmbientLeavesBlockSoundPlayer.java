/** Stand-in for Minecraft's AmbientLeavesBlockSoundPlayer: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.sounds;

/** The ambient sound leaves make; sound does nothing in the stand-in, so this only names the choice. */
public final class AmbientLeavesBlockSoundPlayer {
    private static final AmbientLeavesBlockSoundPlayer NONE = new AmbientLeavesBlockSoundPlayer();

    private AmbientLeavesBlockSoundPlayer() {
    }

    public static AmbientLeavesBlockSoundPlayer noAmbientSound() {
        return NONE;
    }
}
