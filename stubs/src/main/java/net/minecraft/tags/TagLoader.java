/** Stand-in for Minecraft's TagLoader: reads the tag files of the data; not the real library. */
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TagLoader {
    private static final Logger LOG = LoggerFactory.getLogger(TagLoader.class);

    private TagLoader() {
    }

    /** Fills every registry's tags from {@code data/<namespace>/tags/<registry>/<tag>.json} (values: ids, {@code #tags}, or {id, required}). */
    public static void loadAll(RegistryAccess registries, ResourceManager resources) {
        registries.registries().forEach(r -> load(r, resources));
    }

    private static <T> void load(Registry<T> registry, ResourceManager resources) {
        // Minecraft adds the registry's namespace to this folder for registries outside the
        // minecraft namespace; this stub uses the path alone.
        String folder = "tags/" + registry.key().identifier().getPath();
        Map<Identifier, List<String>> raw = new HashMap<>();
        FileToIdConverter files = FileToIdConverter.json(folder);
        for (Map.Entry<Identifier, Resource> e : files.listMatchingResources(resources).entrySet()) {
            Identifier tag = files.fileToId(e.getKey());
            try (Reader in = e.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                List<String> values = raw.computeIfAbsent(tag, t -> new java.util.ArrayList<>());
                if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                for (JsonElement v : json.getAsJsonArray("values")) {
                    // Only an object entry's id is read; unlike Minecraft, a missing required
                    // entry does not make the tag fail.
                    values.add(v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString());
                }
            } catch (Exception ex) {
                LOG.warn("Couldn't read tag {} of {}: {}", tag, registry, ex.toString());
            }
        }
        for (Identifier tag : raw.keySet()) {
            Set<Identifier> members = new LinkedHashSet<>();
            collect(tag, raw, members, new HashSet<>());
            TagKey<T> key = TagKey.create(registry.key(), tag);
            for (Identifier id : members) registry.addToTag(key, id);
        }
    }

    private static void collect(Identifier tag, Map<Identifier, List<String>> raw, Set<Identifier> out, Set<Identifier> seen) {
        // A tag cycle is cut off silently here; Minecraft reports it as an error.
        if (!seen.add(tag)) return;
        for (String v : raw.getOrDefault(tag, List.of())) {
            if (v.startsWith("#")) {
                Identifier inner = Identifier.tryParse(v.substring(1));
                if (inner != null) collect(inner, raw, out, seen);
            } else {
                Identifier id = Identifier.tryParse(v);
                if (id != null) out.add(id);
            }
        }
    }
}
