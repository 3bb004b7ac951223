/*
 * Runs /tempest magicules at three heights in a world with no density file and checks the reported
 * share against the depth rule: 80% at y -10, 40% at y 8, and 0% at y 70.
 */
package com.pelvanor.tempest.world.magicule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import java.util.List;
import org.junit.jupiter.api.Test;

/** /tempest magicules, outside a Tempest world with no density file: the default depth rule. */
class MagiculeCommandTest {
    @Test
    void densityFollowsTheDepthRuleOutsideATempestWorld() {
        List<String> deep = Game.type("/tempest magicules 0 -10 0", 1);
        assertTrue(deep.contains("Magicules at 0, -10, 0: 80%"), deep::toString);
        assertTrue(deep.contains("not a Tempest world: the depth rule (0.800 at y 0 and below, fading out above)"),
                deep::toString);

        List<String> fading = Game.type("/tempest magicules 0 8 0", 1);
        // At y 8 the reading is 40%, half the full 0.800, so the fade above y 0 is halfway down
        // here.
        assertTrue(fading.contains("Magicules at 0, 8, 0: 40%"), fading::toString);

        List<String> surface = Game.type("/tempest magicules 0 70 0", 1);
        assertTrue(surface.contains("Magicules at 0, 70, 0: 0%"), surface::toString);
    }
}
