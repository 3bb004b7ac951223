/** Stand-in for Fabric API's ServerLivingEntityEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.entity.event.v1;

public class ServerLivingEntityEvents {
    public static class AFTER_DEATH {
    }
}
