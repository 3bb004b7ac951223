/*
 * Lists the four archdragon elements with hitbox size, eye height, model scale, reach and
 * appearance names. typeName() prefixes the id with "archdragon_" and feeds both the breath-track
 * resource path and the biome spawn tag id, and create() picks the entity class for each element.
 */
package com.pelvanor.tempest.entity.beast.dragon;

import com.pelvanor.tempest.PelvanorTempest;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public enum ArchElement {
    /**
     * Arguments run id, looks, width, height, eye height, model scale and reach; WIND is the
     * smallest and reaches 40 against 24 for the rest.
     */
    FIRE("fire", new String[]{"crimson", "ember"}, 8.5f, 7.5f, 7.0f, 6.2f, 24.0),
    ICE("ice", new String[]{"glacier", "rime"}, 8.0f, 7.0f, 6.6f, 6.2f, 24.0),
    EARTH("earth", new String[]{"basalt"}, 8.5f, 7.5f, 7.0f, 6.5f, 24.0),
    WIND("wind", new String[]{"jade"}, 6.0f, 5.5f, 5.0f, 6.5f, 40.0);

    public final String id;
    final String[] looks;
    public final float width, height, eyeHeight;
    public final float modelScale;
    public final double reach;

    ArchElement(String id, String[] looks, float width, float height, float eyeHeight, float modelScale, double reach) {
        this.id = id;
        this.looks = looks;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.modelScale = modelScale;
        this.reach = reach;
    }

    public String typeName() {
        return "archdragon_" + id;
    }

    public String defaultLook() {
        // The first entry is the default look; each constant lists at least one.
        return looks[0];
    }

    public TagKey<Biome> spawnTag() {
        return TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_" + typeName()));
    }

    /**
     * EARTH and WIND are built as their own subclasses from type and level alone; FIRE and ICE
     * fall to the plain Archdragon given this constant.
     */
    Archdragon create(EntityType<Archdragon> type, Level level) {
        return switch (this) {
            case EARTH -> new EarthArchdragon(type, level);
            case WIND -> new WindArchdragon(type, level);
            default -> new Archdragon(type, level, this);
        };
    }
}
