/** Stand-in for Fabric API's KeyMappingHelper: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.keymapping.v1;

public class KeyMappingHelper {
}
