/** Stand-in for Fabric API's ServerTickEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.event.lifecycle.v1;

public class ServerTickEvents {
    public static class END_SERVER_TICK {
    }
    public static class EndTick {
    }
}
