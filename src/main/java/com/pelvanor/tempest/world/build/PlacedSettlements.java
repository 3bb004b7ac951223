package com.pelvanor.tempest.world.build;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

// Persistent record of the settlements placed in this world, the requests still
// waiting to be built, and the keys of those already built.
public final class PlacedSettlements extends SavedData {
    /**
     * music_place and theme may be absent from saved data and then read back as empty strings,
     * while layout, music_id and area must be present.
     */
    public record Entry(String layout, String musicId, String musicPlace, String theme, BoundingBox area) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("layout").forGetter(Entry::layout),
                Codec.STRING.fieldOf("music_id").forGetter(Entry::musicId),
                Codec.STRING.optionalFieldOf("music_place", "").forGetter(Entry::musicPlace),
                Codec.STRING.optionalFieldOf("theme", "").forGetter(Entry::theme),
                BoundingBox.CODEC.fieldOf("area").forGetter(Entry::area)
        ).apply(i, Entry::new));
    }

    // A settlement that has been asked for but not yet built.
    public record Pending(String settlement, int x, int y, int z, String rotation) {
        static final Codec<Pending> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("settlement").forGetter(Pending::settlement),
                Codec.INT.fieldOf("x").forGetter(Pending::x),
                Codec.INT.fieldOf("y").forGetter(Pending::y),
                Codec.INT.fieldOf("z").forGetter(Pending::z),
                Codec.STRING.optionalFieldOf("rotation", "none").forGetter(Pending::rotation)
        ).apply(i, Pending::new));

        // One slot per place and per settlement at it.
        String key() { return settlement + "@" + x + "," + z; }
    }

    /**
     * add keeps at most one entry per music id. Lists decoded from a save are taken as they are.
     */
    final List<Entry> entries = new ArrayList<>();
    // Saved with the world, so a request survives a restart.
    final List<Pending> pending = new ArrayList<>();
    // Keys of requests already built.
    final List<String> built = new ArrayList<>();

    public PlacedSettlements() {}

    /**
     * Copies into the field lists so they stay mutable, whatever kind of list the codec hands
     * over.
     */
    private PlacedSettlements(List<Entry> entries, List<Pending> pending, List<String> built) {
        this.entries.addAll(entries);
        this.pending.addAll(pending);
        this.built.addAll(built);
    }

    /**
     * A copy, so callers cannot change what is saved without setDirty being called.
     */
    public List<Pending> pending() { return List.copyOf(pending); }

    // A request already made or already built is not queued again.
    void addPending(Pending p) {
        // Keys leave out y and rotation. A second request for the same settlement at the same x
        // and z is therefore a duplicate, whatever its height or rotation.
        if (built.contains(p.key()) || pending.stream().anyMatch(o -> o.key().equals(p.key()))) return;
        pending.add(p);
        setDirty();
    }

    /**
     * Drops every queued request with this key and records the key once. It marks dirty even when
     * nothing was queued.
     */
    void built(Pending p) {
        pending.removeIf(o -> o.key().equals(p.key()));
        if (!built.contains(p.key())) built.add(p.key());
        setDirty();
    }

    public List<Entry> entries() { return List.copyOf(entries); }

    // Replaces any entry with the same music id.
    void add(Entry e) {
        // Removing before adding keeps one entry per music id, and the newest goes last.
        entries.removeIf(o -> o.musicId().equals(e.musicId()));
        entries.add(e);
        setDirty();
    }

    /**
     * "settlements" must be present. "pending" and "built" may be absent and then read as empty
     * lists.
     */
    public static final Codec<PlacedSettlements> CODEC = RecordCodecBuilder.create(i -> i.group(
            Entry.CODEC.listOf().fieldOf("settlements").forGetter(p -> p.entries),
            Pending.CODEC.listOf().optionalFieldOf("pending", List.of()).forGetter(p -> p.pending),
            Codec.STRING.listOf().optionalFieldOf("built", List.of()).forGetter(p -> p.built)
    ).apply(i, PlacedSettlements::new));

    static final SavedDataType<PlacedSettlements> TYPE = new SavedDataType<>(
            PelvanorTempest.id("settlements"),
            PlacedSettlements::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    public static PlacedSettlements of(ServerLevel level) {
        // Loads the saved file the first time, or creates an empty record when there is none.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }
}
