/** Stand-in for Fabric Loader's ModInitializer: only what this mod uses; not the real library. */
package net.fabricmc.api;

public interface ModInitializer {
}
