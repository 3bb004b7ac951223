/** Stand-in for Fabric API's SimpleReloadListener: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.resource.v1.reloader;

public class SimpleReloadListener<T> {
}
