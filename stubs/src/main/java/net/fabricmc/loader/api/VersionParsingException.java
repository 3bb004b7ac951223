/** Stand-in for Fabric Loader's VersionParsingException: only what this mod uses; not the real library. */
package net.fabricmc.loader.api;

/** A version string that is not a valid version. */
public class VersionParsingException extends Exception {
    public VersionParsingException(String message) {
        super(message);
    }
}
