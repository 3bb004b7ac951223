/** Stand-in for Fabric API's EntityRendererRegistry: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.rendering.v1;

public class EntityRendererRegistry {
}
