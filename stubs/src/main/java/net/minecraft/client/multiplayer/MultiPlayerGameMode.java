/** Stand-in for Minecraft's MultiPlayerGameMode: only what this mod uses; not the real library. */
package net.minecraft.client.multiplayer;

/** The local player's game mode as the client knows it (survival unless set). */
public class MultiPlayerGameMode {
    private boolean canHurtPlayer = true;

    public boolean canHurtPlayer() { return canHurtPlayer; }
    public void setCanHurtPlayer(boolean canHurtPlayer) { this.canHurtPlayer = canHurtPlayer; }
}
