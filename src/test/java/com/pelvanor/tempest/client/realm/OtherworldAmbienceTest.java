/*
 * Places an Underworld Gate five blocks east of and one above the player, then checks that the
 * ambience scan counts it and starts its effect, and that the count falls back once the old block
 * is restored. A second test asks the tint sources of the magicule mass and its crust for a colour
 * at one position, and checks that the colour is opaque and comes from the mass palette.
 */
package com.pelvanor.tempest.client.realm;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.art.OtherworldBlocks;
import com.pelvanor.tempest.client.vfx.VfxClient;
import net.minecraft.core.BlockPos;
import java.util.Arrays;
import net.fabricmc.fabric.api.client.rendering.v1.BlockColorRegistry;
import net.minecraft.client.color.block.BlockTintSource;
import org.junit.jupiter.api.Test;

/** C19: an Underworld Gate near the camera is found by the scan and wakes the ambience; gone, it is forgotten. */
class OtherworldAmbienceTest {

    @Test
    void aGateNearbyIsFoundAndWakesTheAmbienceAndIsDroppedOnceRemoved() {
        // The old state is kept so the finally block can put the exact block back, even when an
        // assertion fails.
        BlockPos at = player().blockPosition().offset(5, 1, 0);
        var was = player().level().getBlockState(at);
        // Flag 3 updates neighbours and sends the change to clients, so the client-side scan sees
        // the gate.
        player().level().setBlock(at, OtherworldBlocks.UNDERWORLD_GATE.defaultBlockState(), 3);
        try {
            // Waits 21 ticks so the scan has had time to run after the change.
            Game.tick(21);
            assertEquals(1, OtherworldAmbience.counts()[0]);
            assertTrue(VfxClient.age("OtherworldAmbience$Ambience") >= 0, VfxClient::describe);
        } finally {
            player().level().setBlock(at, was, 3);
        }
        // After the block is restored, the same wait lets the scan run again and drop the gate.
        Game.tick(21);
        assertEquals(0, OtherworldAmbience.counts()[0]);
    }

    @Test
    void massAndCrustShareOneOpaqueTintThatIsAPaletteColourOnACellCorner() {
        BlockTintSource mass = BlockColorRegistry.get(OtherworldBlocks.MAGICULE_MASS).getFirst();
        BlockTintSource crust = BlockColorRegistry.get(OtherworldBlocks.MAGICULE_MASS_CRUST).getFirst();
        // Both sources are asked at the same position, so any dependence on position applies to
        // both alike.
        BlockPos corner = new BlockPos(72, 36, -36);
        int c = mass.colorInWorld(OtherworldBlocks.MAGICULE_MASS.defaultBlockState(), Game.get().client().level, corner);
        assertEquals(c, crust.colorInWorld(OtherworldBlocks.MAGICULE_MASS_CRUST.defaultBlockState(),
                Game.get().client().level, corner));
        // The unsigned shift moves the alpha byte down to the low end, so an opaque colour gives
        // 0xFF rather than a negative number.
        assertEquals(0xFF, c >>> 24);
        // Masking with 0xFFFFFF drops the alpha so the RGB part can be compared with the palette
        // entries.
        assertTrue(Arrays.stream(OtherworldAmbience.MassTint.PALETTE).anyMatch(p -> p == (c & 0xFFFFFF)),
                () -> Integer.toHexString(c));
    }
}
