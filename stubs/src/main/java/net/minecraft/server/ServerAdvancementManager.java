/** Stand-in for Minecraft's ServerAdvancementManager: only what this mod uses; not the real library. The loaded advancements by id. */
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new ConcurrentHashMap<>();

    public @Nullable AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }

    /** Reads {@code data/<namespace>/advancement/<path>.json}: each advancement with the names of its criteria. */
    public void load(ResourceManager resources) {
        advancements.clear();
        FileToIdConverter files = FileToIdConverter.json("advancement");
        for (Map.Entry<Identifier, Resource> e : files.listMatchingResources(resources).entrySet()) {
            Identifier id = files.fileToId(e.getKey());
            try (Reader in = e.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                // Only the criteria's names and raw JSON values are kept in this stub, with no
                // parent, display, rewards or requirements, unlike the game's manager, which
                // decodes each whole advancement through its codec.
                Map<String, Object> criteria = new LinkedHashMap<>();
                if (json.has("criteria")) {
                    for (Map.Entry<String, JsonElement> c : json.getAsJsonObject("criteria").entrySet()) criteria.put(c.getKey(), c.getValue());
                }
                add(new AdvancementHolder(id, new Advancement(criteria)));
            } catch (Exception ex) {
                org.slf4j.LoggerFactory.getLogger(ServerAdvancementManager.class).warn("Couldn't read advancement {}: {}", id, ex.toString());
            }
        }
    }

    public void add(AdvancementHolder holder) {
        advancements.put(holder.id(), holder);
    }
}
