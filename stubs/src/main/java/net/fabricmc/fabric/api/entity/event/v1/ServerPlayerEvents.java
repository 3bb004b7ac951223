/** Stand-in for Fabric API's ServerPlayerEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.entity.event.v1;

public class ServerPlayerEvents {
    public static class AfterRespawn {
    }
}
