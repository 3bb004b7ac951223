/** Stand-in for Fabric Loader's ModMetadata: only what this mod uses; not the real library. */
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** What a mod's fabric.mod.json says about it. */
public interface ModMetadata {
    String getId();

    Version getVersion();
}
