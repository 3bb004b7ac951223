package com.pelvanor.tempest.client.title;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanor.tempest.PelvanorTempest;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

/**
 * Which panorama this build shows.
 *
 * <p>Picked from the mod version, so every launch of the same build shows the same view. It can
 * be overridden with {@code -Dtensura.panorama=<view>}.
 */
public final class TempestPanorama {

    private static final String DIR = "textures/gui/title/panorama/";

    /**
     * Volatile so the list is published across threads. Racing first calls may each read the file,
     * but each stores an unmodifiable copy built from the same file.
     */
    private static volatile List<String> views;

    private TempestPanorama() {
    }

    /**
     * The view names declared by {@code views.json}, in declaration order. Read from the mod's
     * own files and cached after the first read; empty if the file is missing or unreadable.
     */
    public static List<String> views() {
        List<String> have = views;
        if (have != null) {
            return have;
        }
        List<String> list = new ArrayList<>();
        try {
            Optional<Path> path = FabricLoader.getInstance().getModContainer("pelvanor_tempest")
                    .flatMap(mod -> mod.findPath("assets/pelvanor_tempest/" + DIR + "views.json"));
            if (path.isPresent()) {
                try (InputStream in = Files.newInputStream(path.get())) {
                    JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                                                .getAsJsonObject();
                    // An entry that fails keeps the ones read before it. Either way the result is
                    // cached and the file is never read again.
                    for (JsonElement name : root.getAsJsonArray("views")) {
                        list.add(name.getAsString());
                    }
                }
            }
        } catch (Exception ex) {
            System.err.println("[pelvanor_tempest] panorama views.json unreadable: " + ex);
        }
        views = List.copyOf(list);
        return views;
    }

    /**
     * The view a fresh launch opens on: the forced view if it is declared, otherwise the one the
     * release number selects. {@code null} if no views are declared.
     */
    public static String pick() {
        List<String> all = views();
        if (all.isEmpty()) {
            return null;
        }
        String forced = System.getProperty("pelvanor.panorama");
        // A forced name that views.json does not declare is ignored in favour of the release
        // rotation.
        if (forced != null && all.contains(forced)) {
            return forced;
        }
        // floorMod keeps the index in range even for a negative sum. 3 views with release 5 pick
        // index 2.
        return all.get(Math.floorMod(releaseNumber(), all.size()));
    }

    /** The cube-map face prefix for a view, as {@code pelvanor_tempest:textures/gui/title/panorama/<view>/panorama}. */
    public static Identifier location(String view) {
        return PelvanorTempest.id(DIR + view + "/panorama");
    }

    /**
     * Minor+patch of our own version: 1.2.3 rotates to {@code 5}. The major segment is skipped.
     */
    static int releaseNumber() {
        String version = FabricLoader.getInstance().getModContainer("pelvanor_tempest")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("0");
        // "1.2.3-beta" splits into [1, 2, 3, beta] and sums 2 + 3 = 5. "1.10.0" gives 10. A
        // missing mod gives "0" and so 0.
        String[] parts = version.split("[.+-]");
        int sum = 0;
        for (int i = 1; i < Math.min(3, parts.length); i++) {
            try {
                sum += Integer.parseInt(parts[i]);
            } catch (NumberFormatException ignored) {
                // A non-numeric segment ("beta") simply does not advance the rotation.
            }
        }
        return sum;
    }
}
