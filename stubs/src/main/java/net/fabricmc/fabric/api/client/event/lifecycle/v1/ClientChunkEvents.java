/** Stand-in for Fabric API's ClientChunkEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

public class ClientChunkEvents {
}
