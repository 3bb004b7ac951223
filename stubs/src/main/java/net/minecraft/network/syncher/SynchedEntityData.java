/** Stand-in for Minecraft's SynchedEntityData: only what this mod uses; not the real library. */
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class Builder {
    }
}
