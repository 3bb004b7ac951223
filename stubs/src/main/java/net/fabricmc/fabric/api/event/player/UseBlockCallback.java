/** Stand-in for Fabric API's UseBlockCallback: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.event.player;

public class UseBlockCallback {
}
