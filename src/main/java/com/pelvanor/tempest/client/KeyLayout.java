package com.pelvanor.tempest.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * Steps bindings that collide with the skill keys out of the way, once.
 *
 * <p>Each handled binding is recorded in a small file of its own, so a player who likes the
 * new key keeps it and one who doesn't is never overruled.</p>
 */
public final class KeyLayout {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public static final String FILE_NAME = "pelvanor_tempest-keylayout.json";

    /** One binding moving, and why it is worth moving. */
    public record Move(String name, int from, int to, String mod, String what) {}

    /**
     * Each move is applied only while the binding still sits on its default key and that default
     * equals from, as a keyboard key code; to is the code it moves to.
     */
    public static final List<Move> MOVES = List.of(
            // Vanilla bindings.
            move("key.saveToolbarActivator", 67, 91, "Minecraft", "Save hotbar (Creative)"),
            move("key.loadToolbarActivator", 88, 93, "Minecraft", "Load hotbar (Creative)"),
            move("key.quickActions", 71, 85, "Minecraft", "Quick actions"),
            move("zoomify.key.zoom", 67, 89, "Zoomify", "Zoom"),
            // Simple Voice Chat.
            move("key.voice_chat", 86, 74, "Simple Voice Chat", "Voice chat menu"),
            move("key.mute_microphone", 77, 66, "Simple Voice Chat", "Mute microphone"),
            // Iris.
            move("iris.keybind.toggleShaders", 75, 296, "Iris", "Toggle shaders"),
            move("iris.keybind.reload", 82, 297, "Iris", "Reload shaders"));

    private KeyLayout() {}

    private static Move move(String name, int from, int to, String mod, String what) {
        return new Move(name, from, to, mod, what);
    }

    /** Registers the apply-once pass for when the game opens. */
    public static void register() {
        ClientLifecycleEvents.CLIENT_STARTED.register(KeyLayout::apply);
    }

    /** Where the record of what has been dealt with lives. */
    public static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    /** Moves whatever is still in the skill keys' way. */
    public static List<String> apply(Minecraft mc) {
        // On an unreadable record this holds every move's name, so the pass moves nothing.
        Set<String> done = readDone();
        List<String> moved = new ArrayList<>();
        boolean changed = false;
        for (Move m : MOVES) {
            if (done.contains(m.name())) continue;
            KeyMapping km = KeyMapping.get(m.name());
            // A binding that isn't registered is skipped without being recorded, so it is checked
            // again on a later start if it appears.
            if (km == null) continue;
            InputConstants.Key from = InputConstants.Type.KEYSYM.getOrCreate(m.from());
            // Move only an untouched binding: the point is to clear a default
            // collision, not to override a player's own choices.
            if (km.isDefault() && km.getDefaultKey().equals(from)) {
                km.setKey(InputConstants.Type.KEYSYM.getOrCreate(m.to()));
                moved.add(m.name());
            }
            // Dealt with either way: moved, or deliberately left where it was.
            done.add(m.name());
            // Set even when nothing moved, so a binding left alone is still written down.
            changed = true;
        }
        if (!moved.isEmpty()) {
            // Rebuilds the key-to-binding lookup so the new keys take effect now; the options save
            // keeps them across restarts.
            KeyMapping.resetMapping();
            mc.options.save();
            LOGGER.info("[Pelvanor] key layout: moved {} out of the skill keys' way", moved);
        }
        // When reading failed, every name is already present, nothing changes and the unreadable
        // file is left as it is.
        if (changed) {
            writeDone(done);
        }
        return moved;
    }

    private static Set<String> readDone() {
        // Insertion order keeps earlier entries first in the file, with new names appended after
        // them.
        Set<String> done = new LinkedHashSet<>();
        Path path = file();
        // No file yet means nothing has been handled.
        if (!Files.exists(path)) return done;
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject json = GSON.fromJson(reader, JsonObject.class);
            // An empty file parses to null and counts as nothing handled.
            if (json != null && json.has("handled")) {
                json.getAsJsonArray("handled").forEach(element -> done.add(element.getAsString()));
            }
        } catch (Exception e) {
            LOGGER.warn("[Pelvanor] couldn't read {}: {}", path, e.toString());
            // Leave every binding exactly where it is: doing nothing is always safe.
            MOVES.forEach(m -> done.add(m.name()));
        }
        return done;
    }

    /**
     * A failed write is only logged. A moved binding is no longer at its default, so a later pass
     * records it without moving it again.
     */
    private static void writeDone(Set<String> done) {
        JsonObject json = new JsonObject();
        // Only the handled array is read back; this property is ignored.
        json.addProperty("comment",
                "Bindings Pelvanor: Tempest's pack key layout has dealt with; it never moves these again.");
        JsonArray list = new JsonArray();
        done.forEach(list::add);
        json.add("handled", list);
        try {
            Files.createDirectories(file().getParent());
            try (Writer writer = Files.newBufferedWriter(file())) {
                GSON.toJson(json, writer);
            }
        } catch (Exception e) {
            LOGGER.warn("[Pelvanor] couldn't write {}: {}", file(), e.toString());
        }
    }
}
