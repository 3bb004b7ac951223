package com.pelvanor.tempest.world.realm.daemon.domain.b;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.world.realm.daemon.DaemonLayout;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * A domain's landmark is the nearest site its build pass builds on: one the pass skips for
 * lying in or beside a river is passed over. Each domain holds a quarter of a plain layout;
 * the landmarks are asked for along the domain's own bearing, where some nearest sites lie
 * in a river.
 */
class DomainLandmarksTest {
    static final DaemonLayout LAYOUT = new DaemonLayout(List.of(quarter("blanc", 0), quarter("noir", 90),
            quarter("vert", 180), quarter("bleu", 270)), 360, 90, 56, 5);

    static DaemonLayout.Domain quarter(String colour, float bearing) {
        return new DaemonLayout.Domain(colour, bearing, 80, 12, 0.4F, 0.5F);
    }

    /** Every landmark along the bearing is a site whose river value the build pass lets through. */
    static void landmarksSkipTheRiver(int k, double bearing, double limit) {
        DomainB d = DomainsB.DOMAINS[k];
        for (int r = 800; r <= 8000; r += 100) {
            double x = r * Math.cos(Math.toRadians(bearing)), z = r * Math.sin(Math.toRadians(bearing));
            Sites.Site s = d.landmark(DomainsB.model(LAYOUT), k, x, z);
            assertNotNull(s, "a landmark near " + r);
            assertTrue(d.river(s.x(), s.z()) <= limit, "landmark near " + r + " lies in a river");
        }
    }

    @Test
    void bleusLandmarkIsACrystalClusterOffTheRiver() {
        landmarksSkipTheRiver(DomainsB.BLEU, 270, 0.1);
    }

    @Test
    void vertsLandmarkIsAnArchOffTheRiver() {
        landmarksSkipTheRiver(DomainsB.VERT, 180, 0.1);
    }

    @Test
    void noirsLandmarkIsATowerOffTheCanyons() {
        landmarksSkipTheRiver(DomainsB.NOIR, 90, 0.2);
    }
}
