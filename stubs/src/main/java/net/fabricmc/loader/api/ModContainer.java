/** Stand-in for Fabric Loader's ModContainer: only what this mod uses; not the real library. */
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** A loaded mod: its metadata and the root its files are read from. */
public class ModContainer {
    private final ModMetadata metadata;
    private final Path root;

    public ModContainer(ModMetadata metadata, Path root) {
        this.metadata = metadata;
        this.root = root;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    /** A file of the mod by its path inside the mod (e.g. {@code assets/x/y.png}), if it exists. */
    public Optional<Path> findPath(String file) {
        if (root == null) return Optional.empty();
        String rel = file.startsWith("/") ? file.substring(1) : file;
        Path p = root.resolve(rel);
        return Files.exists(p) ? Optional.of(p) : Optional.empty();
    }

    public Path getRootPath() {
        return root;
    }
}
