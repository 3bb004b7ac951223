/** Stand-in for Minecraft's SyncedDataHolder: only what this mod uses; not the real library. */
package net.minecraft.network.syncher;

public class SyncedDataHolder {
}
