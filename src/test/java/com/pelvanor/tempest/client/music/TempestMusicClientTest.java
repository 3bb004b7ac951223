/*
 * Checks how the music client reacts to a music place registered on the server. A test place with
 * a priority of AREA + 1 and a predicate that matches everywhere is registered. The track, gain
 * and indoor/deep flags are then read from TempestMusicClient after enough ticks for the place to
 * be reported. The block 3 above the player's eye serves as the roof. It is captured when each
 * test instance is built and restored afterwards, along with unregistering the place.
 */
package com.pelvanor.tempest.client.music;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.music.MusicPlaces;
import com.pelvanor.tempest.music.MusicTracks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C18: the place the server reports picks the voice the client plays, and a roof quietens it. */
class TempestMusicClientTest {
    private static final String PLACE = "t5_meadow";

    private static BlockPos roof() {
        // Three blocks above the block holding the player's eyes, so setting stone there puts a
        // roof overhead without boxing the player in.
        return BlockPos.containing(player().getEyePosition()).above(3);
    }

    private final BlockPos roof = roof();
    /**
     * JUnit builds a new instance for each test, so this captures the roof block as it was just
     * before that test.
     */
    private final BlockState was = player().level().getBlockState(roof);

    @AfterEach
    void cleanUp() {
        MusicPlaces.unregister(PLACE);
        // Flag 3 makes the restored block update its neighbours and reach the client.
        player().level().setBlock(roof, was, 3);
        Game.tick(15);
    }

    @Test
    void thePlaceTheServerReportsIsPlayedAndLeavingItGoesBackToTheOneAround() {
        Game.tick(12);
        // The track playing before the place exists is what leaving it must return to.
        var around = TempestMusicClient.current();
        MusicPlaces.register(PLACE, MusicPlaces.AREA + 1, (level, pos) -> true,
                MusicTracks.JURA_FOREST_DAY, null, null);
        Game.tick(12);
        assertEquals(MusicTracks.JURA_FOREST_DAY.location(), TempestMusicClient.current());
        // Outdoors with no hush, the place's track plays at full gain.
        assertEquals(1f, TempestMusicClient.gain());
        Game.tick(TempestMusicClient.PLACE_FADE);
        assertTrue(TempestMusicClient.active());

        MusicPlaces.unregister(PLACE);
        Game.tick(12);
        assertEquals(around, TempestMusicClient.current());
    }

    @Test
    void underARoofTheInteriorTrackPlaysOnceTheReadingHoldsAndWithoutOneTheTrackIsLowered() {
        MusicPlaces.register(PLACE, MusicPlaces.AREA + 1, (level, pos) -> true,
                MusicTracks.JURA_FOREST_DAY, null, MusicTracks.GOBLIN_VILLAGE);
        Game.tick(12);
        player().level().setBlock(roof, Blocks.STONE.defaultBlockState(), 3);
        // Five ticks short of INDOOR_SETTLE, the reading has not settled, so the outdoor track is
        // still playing.
        Game.tick(TempestMusicClient.INDOOR_SETTLE - 5);
        assertEquals(MusicTracks.JURA_FOREST_DAY.location(), TempestMusicClient.current());
        // Six more ticks take it past INDOOR_SETTLE. Now indoors holds, and the place's interior
        // track takes over.
        Game.tick(6);
        assertTrue(TempestMusicClient.indoors());
        assertEquals(MusicTracks.GOBLIN_VILLAGE.location(), TempestMusicClient.current());

        // Registering again under the same name with no interior track leaves the roof in place.
        // The outdoor track now plays at INDOOR_GAIN instead.
        MusicPlaces.register(PLACE, MusicPlaces.AREA + 1, (level, pos) -> true,
                MusicTracks.JURA_FOREST_DAY, null, null);
        Game.tick(12);
        assertEquals(MusicTracks.JURA_FOREST_DAY.location(), TempestMusicClient.current());
        assertEquals(TempestMusicClient.INDOOR_GAIN, TempestMusicClient.gain());
    }

    @Test
    void aHushedSpotPlaysTheTrackQuieter() {
        MusicPlaces.register(PLACE, MusicPlaces.AREA + 1, (level, pos) -> true,
                MusicTracks.JURA_FOREST_DAY, null, null, (level, pos) -> 5);
        Game.tick(12);
        assertEquals(MusicTracks.JURA_FOREST_DAY.location(), TempestMusicClient.current());
        assertEquals(TempestMusicClient.HUSH_GAIN[2], TempestMusicClient.gain());
    }

    @Test
    void deepUndergroundThePlaceIsHeardAtTheDeepGainWhichARoofDoesNotLowerFurther() {
        ServerPlayer player = player();
        var level = player.level();
        Vec3 from = player.position();
        // A two-block pocket 24 blocks down is cleared of both feet and head blocks so the player
        // can stand in it.
        BlockPos pocket = BlockPos.containing(from).below(24);
        BlockState feet = level.getBlockState(pocket), head = level.getBlockState(pocket.above());
        level.setBlock(pocket, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(pocket.above(), Blocks.AIR.defaultBlockState(), 3);
        try {
            player.teleportTo(pocket.getX() + 0.5, pocket.getY(), pocket.getZ() + 0.5);
            MusicPlaces.register(PLACE, MusicPlaces.AREA + 1, (l, pos) -> true, MusicTracks.JURA_FOREST_DAY, null, null);
            Game.tick(TempestMusicClient.INDOOR_SETTLE + 12);
            assertTrue(TempestMusicClient.indoors());
            assertTrue(TempestMusicClient.deep());
            // Deep underground the gain is DEEP_GAIN, even though the player is also indoors. It
            // is not lowered further by INDOOR_GAIN.
            assertEquals(TempestMusicClient.DEEP_GAIN, TempestMusicClient.gain());
        } finally {
            // Moves the player back and restores both pocket blocks, even when an assertion fails.
            player.teleportTo(from.x, from.y, from.z);
            level.setBlock(pocket, feet, 3);
            level.setBlock(pocket.above(), head, 3);
        }
    }
}
