package com.pelvanor.tempest.client.world;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.Client;
import com.pelvanor.tempest.world.gen.CanonContinent;
import com.pelvanor.tempest.world.gen.RegionMapBiomeSource;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** J38 on the client: in a world made with the Tempest preset, the server sends the overworld's region map on join, and the client keeps it. */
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
}
