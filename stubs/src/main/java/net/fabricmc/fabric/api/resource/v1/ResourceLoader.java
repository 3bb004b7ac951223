/** Stand-in for Fabric API's ResourceLoader: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.resource.v1;

public class ResourceLoader {
}
