/*
 * Checks that every entity type registered under the pelvanor_tempest namespace has a renderer.
 * For each type it builds an entity in the client level and runs the render dispatcher's extract
 * step at partial tick 0.5. Types with no renderer and types whose build or extract throws are
 * collected into two lists. Both lists must end empty, so a single run reports every failure at
 * once.
 */
package com.pelvanor.tempest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.Test;

/** C26: every entity type the mod registers has a renderer, and each renderer builds and extracts its entity. */
class EntityRenderersTest {
    private static List<EntityType<?>> modTypes() {
        List<EntityType<?>> out = new ArrayList<>();
        // Goes through every entity type key and keeps those whose namespace is the mod's.
        for (Identifier id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            if (id.getNamespace().equals("pelvanor_tempest")) out.add(BuiltInRegistries.ENTITY_TYPE.getValue(id));
        }
        return out;
    }

    @Test
    void everyModEntityTypeHasARendererThatBuildsAndExtractsItsEntity() {
        Minecraft mc = Game.get().client();
        List<EntityType<?>> types = modTypes();
        // Guards against a scan that found few or no types, which would let the loop pass with
        // nothing checked.
        assertTrue(types.size() > 60, () -> types.size() + " types");
        List<String> missing = new ArrayList<>();
        List<String> broken = new ArrayList<>();
        for (EntityType<?> type : types) {
            // A type with no renderer is listed and skipped, since there is nothing to extract.
            if (EntityRendererRegistry.get(type) == null) {
                missing.add(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type)));
                continue;
            }
            try {
                Entity e = type.create(mc.level, EntitySpawnReason.LOAD);
                // Types that build no entity, and player types, are passed over without counting
                // as broken.
                if (e == null || e instanceof Player) continue;
                mc.getEntityRenderDispatcher().extractEntity(e, 0.5f);
            } catch (RuntimeException | LinkageError ex) {
                broken.add(BuiltInRegistries.ENTITY_TYPE.getKey(type) + ": " + ex);
            }
        }
        // Comparing against an empty list puts every failing id into the failure message.
        assertEquals(List.of(), missing, "types without a renderer");
        assertEquals(List.of(), broken, "renderers that failed");
    }
}
