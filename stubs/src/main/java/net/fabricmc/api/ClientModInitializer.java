/** Stand-in for Fabric's ClientModInitializer: only what this mod uses; not the real library. */
package net.fabricmc.api;

/** A {@code client} entrypoint; the host calls it once after the main entrypoints. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
