package com.pelvanor.tempest.client.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.Client;
import com.pelvanor.tempest.world.gen.CanonContinent;
import com.pelvanor.tempest.world.gen.RegionMapBiomeSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ColorResolver;
import org.junit.jupiter.api.Test;

/**
 * On the client: in a world made with the Tempest preset, the server sends the overworld's region map on join, and
 * the client keeps it; with the colour-fade option on (C20), the level's block tint blends across that map.
 */
class RegionMapClientTest {
    static {
        System.setProperty(MinecraftServer.PRESET_PROPERTY, "pelvanor_tempest:tempest");
    }

    @Test
    void theClientHoldsTheRegionMapOfItsLevel() {
        Game.tick(2);
        RegionMapBiomeSource map = ColourFades.source(Client.mc().level);
        assertNotNull(map);
        assertSame(CanonContinent.INSTANCE, map.layout());
        assertTrue(map.biomeAt(0, 65, 0).is(Identifier.fromNamespaceAndPath("pelvanor_tempest", "jura_forest")));
    }

    @Test
    void withTheColourFadeOptionOnTheLevelsTintBlends() {
        Game.tick(2);
        ClientLevel level = Client.mc().level;
        ColorResolver edge = (biome, x, z) -> x < 0 ? 0 : 0xFFFFFF;
        BlockPos pos = new BlockPos(3, 64, 5);
        ColourFades.setRadius(ColourFades.Radius.OFF);
        assertEquals(0xFFFFFF, level.getBlockTint(pos, edge));
        ColourFades.setRadius(ColourFades.Radius.NORMAL);
        int red = level.getBlockTint(pos, edge) >> 16 & 0xFF;
        assertTrue(red > 0 && red < 255, "blended across the edge at x 0: " + red);
    }
}
