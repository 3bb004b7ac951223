package com.pelvanor.tempest.world.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.map.MapClient;
import org.junit.jupiter.api.Test;

/** The map's landmark request is answered, once per two seconds. */
class MapPlacesTest {

    @Test
    void aRequestIsAnsweredAndARepeatWithinTwoSecondsIsNot() throws InterruptedException {
        Game.tick(2);
        Thread.sleep(2_100);
        int before = MapClient.placesReceived;
        MapClient.requestPlaces();
        // The repeat reaches the server in the same tick, so a slow machine can't stretch the gap past two seconds.
        MapClient.requestPlaces();
        Game.tick(2);
        assertEquals(before + 1, MapClient.placesReceived);
    }
}
