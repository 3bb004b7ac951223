/** Stand-in for Fabric API's UseEntityCallback: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.event.player;

public class UseEntityCallback {
}
