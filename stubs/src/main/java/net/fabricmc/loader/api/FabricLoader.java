/** Stand-in for Fabric Loader's FabricLoader: only what this mod uses; not the real library. */
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * The loader: the mods present are those whose {@code fabric.mod.json} is on the classpath; the game folder is the system property
 * {@code fabric.gameDir}, else {@code run} under the working directory, and the config folder is
 * its {@code config}.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, JsonObject> descriptors = new LinkedHashMap<>();

    private FabricLoader() {
        try {
            Enumeration<URL> urls = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) read(urls.nextElement());
        } catch (IOException e) {
            System.err.println("[fabric] could not list fabric.mod.json files: " + e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Only mods whose fabric.mod.json was found on the classpath count here; the real loader also
     * reports built-in mods such as minecraft and java, which have no such file.
     */
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public List<ModContainer> getAllMods() {
        return List.copyOf(mods.values());
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    public Path getGameDir() {
        String dir = System.getProperty("fabric.gameDir");
        Path p = (dir != null ? Path.of(dir) : Path.of("run")).toAbsolutePath().normalize();
        try {
            Files.createDirectories(p);
        } catch (IOException ignored) {
            // the caller's own write reports the problem
        }
        return p;
    }

    public Path getConfigDir() {
        Path p = getGameDir().resolve("config");
        try {
            Files.createDirectories(p);
        } catch (IOException ignored) {
            // the caller's own write reports the problem
        }
        return p;
    }

    /**
     * Host side: creates the entrypoints listed under {@code key} in every mod's fabric.mod.json
     * (a class name, or {@code Class::field} for a static field), in file order, as {@code type}.
     */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (JsonObject json : descriptors.values()) {
            if (!json.has("entrypoints") || !json.getAsJsonObject("entrypoints").has(key)) continue;
            for (JsonElement e : json.getAsJsonObject("entrypoints").getAsJsonArray(key)) {
                // In the object form, the adapter key is ignored and only value is read; the real
                // loader hands each entrypoint to the language adapter it names.
                String value = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                out.add(type.cast(create(value)));
            }
        }
        return out;
    }

    /**
     * This stub only handles no-argument constructors and static fields, and failures surface as
     * IllegalStateException; the real default adapter also accepts Class::method references and
     * reports failures as EntrypointException.
     */
    private static Object create(String value) {
        try {
            int sep = value.indexOf("::");
            if (sep >= 0) {
                Class<?> c = Class.forName(value.substring(0, sep));
                return c.getField(value.substring(sep + 2)).get(null);
            }
            return Class.forName(value).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create entrypoint " + value, e);
        }
    }

    private void read(URL url) {
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
            String id = json.get("id").getAsString();
            String version = json.has("version") ? json.get("version").getAsString() : "0.0.0";
            mods.put(id, new ModContainer(metadata(id, version), rootOf(url)));
            descriptors.put(id, json);
        } catch (IOException | RuntimeException e) {
            System.err.println("[fabric] skipping unreadable " + url + ": " + e);
        }
    }

    private static Path rootOf(URL url) {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                Path inJar;
                try {
                    inJar = FileSystems.getFileSystem(uri).provider().getPath(uri);
                } catch (FileSystemNotFoundException e) {
                    inJar = FileSystems.newFileSystem(uri, Map.of()).provider().getPath(uri);
                }
                return inJar.getParent();
            }
            return Path.of(uri).getParent();
        } catch (Exception e) {
            return null;
        }
    }

    private static ModMetadata metadata(String id, String versionText) {
        Version v;
        try {
            v = Version.parse(versionText);
        } catch (VersionParsingException e) {
            v = new Version() {
                @Override
                public String getFriendlyString() {
                    return versionText;
                }

                @Override
                public int compareTo(Version o) {
                    return versionText.compareTo(o.getFriendlyString());
                }
            };
        }
        Version version = v;
        return new ModMetadata() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Version getVersion() {
                return version;
            }
        };
    }
}
