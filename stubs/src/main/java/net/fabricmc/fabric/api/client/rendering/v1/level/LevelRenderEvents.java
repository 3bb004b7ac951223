/** Stand-in for Fabric API's LevelRenderEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.rendering.v1.level;

public class LevelRenderEvents {
}
