/** Stand-in for Fabric API's HudElementRegistry: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

public class HudElementRegistry {
}
