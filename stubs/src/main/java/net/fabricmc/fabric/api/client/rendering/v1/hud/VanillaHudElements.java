/** Stand-in for Fabric API's VanillaHudElements: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

public class VanillaHudElements {
}
