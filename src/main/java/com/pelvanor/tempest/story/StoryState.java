package com.pelvanor.tempest.story;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * The per-player story progression container: flags and quest progress. Copied on death; persisted.
 */
public record StoryState(List<String> flags, Map<String, Quest> quests) {

    /** One quest's progress. status is "active" or "done"; objectives lists the completed objective ids. */
    public record Quest(String status, List<String> objectives) {
        public static final String ACTIVE = "active";
        public static final String DONE = "done";

        /**
         * objectives is optional and defaults to an empty list, so entries saved without it still
         * decode.
         */
        public static final Codec<Quest> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("status").forGetter(Quest::status),
                Codec.STRING.listOf().optionalFieldOf("objectives", List.of()).forGetter(Quest::objectives)
        ).apply(i, Quest::new));
    }

    /**
     * Both fields are optional, so an empty object decodes to the same content as EMPTY.
     */
    public static final Codec<StoryState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.listOf().optionalFieldOf("flags", List.of()).forGetter(StoryState::flags),
            Codec.unboundedMap(Codec.STRING, Quest.CODEC).optionalFieldOf("quests", Map.of()).forGetter(StoryState::quests)
    ).apply(i, StoryState::new));

    /**
     * This is shared and immutable. Updates always replace the attachment with a new record and
     * never mutate this one.
     */
    public static final StoryState EMPTY = new StoryState(List.of(), Map.of());

    /** Persistent and copied on death. */
    public static final AttachmentType<StoryState> ATTACHMENT = AttachmentRegistry.create(
            PelvanorTempest.id("story"),
            builder -> builder.persistent(CODEC).copyOnDeath().initializer(() -> EMPTY)
    );

    static void register() { // loads the class, so the attachment above is created before any player data is read
    }

    public static StoryState of(ServerPlayer player) {
        StoryState state = player.getAttached(ATTACHMENT);
        // A missing attachment reads as EMPTY, and nothing is written.
        return state == null ? EMPTY : state;
    }

    public static boolean hasFlag(ServerPlayer player, String flag) {
        return of(player).flags.contains(flag);
    }

    /** No-op (no attachment write) when already in the requested state. */
    public static void setFlag(ServerPlayer player, String flag, boolean on) {
        StoryState state = of(player);
        // Returning early means setFlag never adds a duplicate and never writes when nothing
        // changes.
        if (state.flags.contains(flag) == on) return;
        // Works on a copy, because the stored list may be immutable.
        List<String> flags = new ArrayList<>(state.flags);
        if (on) flags.add(flag);
        else flags.remove(flag);
        player.setAttached(ATTACHMENT, new StoryState(List.copyOf(flags), state.quests));
    }

    /** Upsert one quest entry; null removes it. */
    static void putQuest(ServerPlayer player, String quest, @Nullable Quest progress) {
        StoryState state = of(player);
        // LinkedHashMap keeps the existing order. Replacing a key keeps its position, and new
        // quests go at the end.
        Map<String, Quest> quests = new LinkedHashMap<>(state.quests);
        if (progress == null) quests.remove(quest);
        else quests.put(quest, progress);
        // Wrapped so later readers can't modify the stored map.
        player.setAttached(ATTACHMENT, new StoryState(state.flags, Collections.unmodifiableMap(quests)));
    }

    /** Wipe the whole story. */
    public static void reset(ServerPlayer player) {
        // Clears flags and quests together.
        player.setAttached(ATTACHMENT, EMPTY);
    }
}
