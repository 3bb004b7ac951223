/** Stand-in for Fabric Loader's ModContainer: only what this mod uses; not the real library. */
package net.fabricmc.loader.api;

public class ModContainer {
}
