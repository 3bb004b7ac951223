/*
 * Sends one cue of each kind except END and CAST, with every builder field set, and ticks four
 * times after each. Any kind whose run wrote "failed to" to standard error is recorded with the
 * first three non-blank lines of that output. The test passes only if no kind was recorded.
 */
package com.pelvanor.tempest.client.vfx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.vfx.Vfx;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** C15's mapping: every cue kind the server can send starts a visual that ticks and draws (in the level and on the HUD) without failing. */
class VfxKindsTest {
    @Test
    void everyKindTicksAndDrawsWithoutFailing() {
        ServerPlayer p = Game.get().server().getPlayerList().getPlayers().getFirst();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        List<String> failed = new ArrayList<>();
        try {
            // Standard error goes to a buffer that is reset before each kind, so each message is
            // charged to the kind just sent; the finally block restores it even if a send throws.
            System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
            for (Vfx.Kind kind : Vfx.Kind.values()) {
                if (kind == Vfx.Kind.END || kind == Vfx.Kind.CAST) continue;
                log.reset();
                Vfx.at(p.level(), kind, p.position().add(0, 1, 3)).dir(new Vec3(0, 0, 1)).entity(p).target(p)
                        .size(2).param(1).life(30).color(0x66CCFF).send();
                Game.tick(4);
                String out = log.toString(StandardCharsets.UTF_8);
                if (out.contains("failed to")) failed.add(kind + ": " + out.lines().filter(l -> !l.isBlank()).limit(3).toList());
            }
        } finally {
            System.setErr(err);
        }
        // Sixty ticks give the 30-tick visuals from the loop time to run out before the check.
        Game.tick(60);
        assertEquals(List.of(), failed);
    }
}
