/** Stand-in for Fabric's ModInitializer: only what this mod uses; not the real library. */
package net.fabricmc.api;

/** A {@code main} entrypoint; the host calls it once at start. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
