/** Stand-in for Fabric API's ServerChunkEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.event.lifecycle.v1;

public class ServerChunkEvents {
}
