/** Stand-in for Minecraft's ResourceManager: only what this mod uses; not the real library. Files under data/ or assets/ on the classpath. */
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

public class ResourceManager {
    private final PackType type;
    private final ClassLoader loader;

    public ResourceManager(PackType type) {
        this(type, ResourceManager.class.getClassLoader());
    }

    public ResourceManager(PackType type, ClassLoader loader) {
        this.type = type;
        this.loader = loader;
    }

    public PackType type() {
        return type;
    }

    private String file(Identifier id) {
        return type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath();
    }

    public Optional<Resource> getResource(Identifier id) {
        // Unlike Minecraft, which takes the file from the highest-priority pack, this stub takes
        // the first match the class loader returns.
        URL url = loader.getResource(file(id));
        // The pack id given here is the file's namespace, unlike Minecraft, where sourcePackId
        // names the pack that supplied the file.
        return url == null ? Optional.empty() : Optional.of(new Resource(id.getNamespace(), url));
    }

    public Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    public InputStream open(Identifier id) throws IOException {
        return getResourceOrThrow(id).open();
    }

    /** Every file under {@code <namespace>/<folder>/} whose id passes the filter, by id. */
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>();
        for (String entry : allFiles()) {
            int slash = entry.indexOf('/');
            if (slash <= 0) continue;
            String ns = entry.substring(0, slash);
            String path = entry.substring(slash + 1);
            if (!path.startsWith(folder + "/")) continue;
            Identifier id = Identifier.tryBuild(ns, path);
            if (id == null || !filter.test(id)) continue;
            getResource(id).ifPresent(r -> out.put(id, r));
        }
        return out;
    }

    public Set<String> getNamespaces() {
        Set<String> out = new TreeSet<>();
        for (String entry : allFiles()) {
            int slash = entry.indexOf('/');
            if (slash > 0) out.add(entry.substring(0, slash));
        }
        return out;
    }

    /** Paths (below the data/ or assets/ folder) of every file on the classpath. */
    private Set<String> allFiles() {
        Set<String> out = new TreeSet<>();
        String root = type.getDirectory();
        try {
            Enumeration<URL> roots = loader.getResources(root);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    Path dir = Path.of(URI.create(url.toString()));
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.filter(Files::isRegularFile)
                                .forEach(f -> out.add(dir.relativize(f).toString().replace(File.separatorChar, '/')));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    URLConnection c = url.openConnection();
                    if (c instanceof JarURLConnection jc) {
                        try (JarFile jar = jc.getJarFile()) {
                            Enumeration<JarEntry> entries = jar.entries();
                            while (entries.hasMoreElements()) {
                                JarEntry e = entries.nextElement();
                                if (!e.isDirectory() && e.getName().startsWith(root + "/")) out.add(e.getName().substring(root.length() + 1));
                            }
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable classpath entry lists nothing.
        }
        return out;
    }
}
