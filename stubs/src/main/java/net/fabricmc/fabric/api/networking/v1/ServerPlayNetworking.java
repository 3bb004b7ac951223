/** Stand-in for Fabric API's ServerPlayNetworking: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.networking.v1;

public class ServerPlayNetworking {
}
