/** Stand-in for Fabric API's PackActivationType: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.resource.v1.pack;

/** Whether a built-in pack starts enabled. */
public enum PackActivationType {
    NORMAL,
    DEFAULT_ENABLED,
    ALWAYS_ENABLED
}
