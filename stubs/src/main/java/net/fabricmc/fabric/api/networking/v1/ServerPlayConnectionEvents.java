/** Stand-in for Fabric API's ServerPlayConnectionEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.networking.v1;

public class ServerPlayConnectionEvents {
}
