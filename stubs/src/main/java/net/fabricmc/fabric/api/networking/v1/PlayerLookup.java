/** Stand-in for Fabric API's PlayerLookup: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.networking.v1;

public class PlayerLookup {
}
