/** Stand-in for Fabric Loader's VersionParsingException: only what this mod uses; not the real library. */
package net.fabricmc.loader.api;

public class VersionParsingException {
}
