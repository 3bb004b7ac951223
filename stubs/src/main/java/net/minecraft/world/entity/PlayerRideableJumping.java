/** Stand-in for Minecraft's PlayerRideableJumping: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
    void onPlayerJump(int power);

    boolean canJump();

    void handleStartJump(int power);

    void handleStopJump();

    default int getJumpCooldown() {
        return 0;
    }
}
