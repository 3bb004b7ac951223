/** Stand-in for Minecraft's SyncedDataHolder: only what this mod uses; not the real library. */
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
