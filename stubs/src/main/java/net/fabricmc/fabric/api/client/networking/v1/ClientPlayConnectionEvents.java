/** Stand-in for Fabric API's ClientPlayConnectionEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.networking.v1;

public class ClientPlayConnectionEvents {
}
