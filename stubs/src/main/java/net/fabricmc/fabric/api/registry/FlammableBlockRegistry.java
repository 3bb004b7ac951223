/** Stand-in for Fabric API's FlammableBlockRegistry: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.registry;

public class FlammableBlockRegistry {
}
