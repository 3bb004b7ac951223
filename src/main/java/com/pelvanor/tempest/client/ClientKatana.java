package com.pelvanor.tempest.client;

import com.pelvanor.tempest.KatanaMove;
import com.pelvanor.tempest.KatanaPayloads;
import com.pelvanor.tempest.client.vfx.VfxClient;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.player.LocalPlayer;

/** Client-side katana state, keyed by entity id: the move each entity is playing, its sheath flags,
 *  and the local click handling that picks and predicts the next move. */
public final class ClientKatana {

    /** Render-state keys for the katana pose. */
    public static final RenderStateDataKey<ActiveMove> MOVE_KEY =
            RenderStateDataKey.create(() -> "pelvanor_tempest:katana_move");
    public static final RenderStateDataKey<Byte> SHEATH_KEY =
            RenderStateDataKey.create(() -> "pelvanor_tempest:katana_sheath");
    public static final RenderStateDataKey<float[]> BASE_POSE_KEY =
            RenderStateDataKey.create(() -> "pelvanor_tempest:katana_base_pose");

    public record ActiveMove(KatanaMove move, float progress) {}

    /**
     * One game tick is 50 ms; move durations are counted in ticks and converted to nanoseconds
     * with this.
     */
    private static final long TICK_NANOS = 50_000_000L;
    private static final long MIN_GAP = 200_000_000L;        // single clicks swing at a steady rate
    private static final long COMBO_WINDOW = 600_000_000L;
    private static final long DASH_COOLDOWN = 1_300_000_000L;
    private static final long SPIN_COOLDOWN = 850_000_000L;

    /** One running move. While holdUntil is non-zero its clock is paused at holdFrom until holdUntil
     *  passes, after which the start time is shifted forward by the paused span. */
    private record Started(KatanaMove move, long nanos, long holdFrom, long holdUntil) {
        Started(KatanaMove move, long nanos) { this(move, nanos, 0L, 0L); }
    }
    private static final Map<Integer, Started> MOVES = new ConcurrentHashMap<>();
    private static final Map<Integer, Byte> FLAGS = new ConcurrentHashMap<>();

    private static int comboIndex;
    private static KatanaMove lastMove;
    private static long lastMoveNanos;
    private static long lastDashNanos = -DASH_COOLDOWN;
    private static long lastSpinNanos = -SPIN_COOLDOWN;

    private ClientKatana() {}

    /** Debug override: when non-negative, every active move reports this progress instead of its timer. */
    public static volatile float debugProgress = -1f;

    /** Starts a move for the entity now, and plays the dash or spin effect for those moves. */
    public static void start(int entityId, KatanaMove move) {
        // Replaces whatever the entity was playing, including a held move, so any pending hold is
        // discarded.
        MOVES.put(entityId, new Started(move, System.nanoTime()));
        if (move == KatanaMove.DASH) {
            Vfx.CueS2C c = new Vfx.CueS2C(Vfx.Kind.KATANA_DASH.ordinal(), 0, 0, 0, 0, 0, 0, 1, 0,
                    14, 0, entityId, -1, 0, entityId);
            VfxClient.play(c);
        }
        if (move == KatanaMove.SPIN) {
            Vfx.CueS2C c = new Vfx.CueS2C(Vfx.Kind.KATANA_SPIN.ordinal(), 0, 0, 0, 0, 0, 0, 1, 0,
                    14, 0, entityId, -1, 0, entityId);
            VfxClient.play(c);
        }
    }

    /** The move to keyframe-drive this frame, or null when the pose should stay at rest. */
    public static ActiveMove active(int entityId) {
        Started s = MOVES.get(entityId);
        if (s == null) return null;
        // While the override is set, moves never reach progress 1, so they are never retired or
        // marked sheathed.
        if (debugProgress >= 0) return new ActiveMove(s.move(), debugProgress);
        long now = System.nanoTime();
        if (s.holdUntil() != 0) {
            if (now < s.holdUntil()) {
                now = s.holdFrom();              // clock paused during the hold
            } else {
                // Hold elapsed: shift the start forward by the held span and drop the hold.
                Started resumed = new Started(s.move(),
                        s.nanos() + (s.holdUntil() - s.holdFrom()));
                // Conditional replace, so a move started by start() in the meantime is not
                // overwritten with the resumed copy.
                MOVES.replace(entityId, s, resumed);
                s = resumed;
            }
        }
        // Example: a 10-tick move lasts 500 ms, so 250 ms after the start gives 0.5. During a
        // hold, now is pinned to holdFrom and progress stays frozen.
        float progress = (float) (now - s.nanos()) / (s.move().duration * TICK_NANOS);
        if (progress >= 1f) {
            // Retire the completed move; a finished sheathe marks the entity as sheathed.
            if (MOVES.remove(entityId, s) && s.move() == KatanaMove.SHEATHE) {
                setFlags(entityId, (byte) (flags(entityId) | 2));
            }
            return null;
        }
        return new ActiveMove(s.move(), progress);
    }

    /** Pauses the entity's current move for the given nanoseconds; ignored if none is running or it is already held. */
    public static void hold(int entityId, long nanos) {
        Started s = MOVES.get(entityId);
        // A second hold while one is pending neither extends nor restarts it.
        if (s == null || s.holdUntil() != 0) return;
        long now = System.nanoTime();
        MOVES.replace(entityId, s, new Started(s.move(), s.nanos(), now, now + nanos));
    }

    public static byte flags(int entityId) {
        return FLAGS.getOrDefault(entityId, (byte) 0);
    }

    public static boolean sheathed(int entityId) {
        return (flags(entityId) & 2) != 0;
    }

    public static void setFlags(int entityId, byte flags) {
        FLAGS.put(entityId, flags);
    }

    public static void clear() {
        MOVES.clear();
        FLAGS.clear();
    }

    /** Local prediction for one attack click: choose the move, play it now, clear the sheathed flag,
     *  and send the chosen move to the server. */
    public static void onLocalAttack(LocalPlayer player, boolean wasSprinting) {
        long now = System.nanoTime();
        // Clicks closer together than MIN_GAP are dropped entirely.
        if (now - lastMoveNanos < MIN_GAP) return;

        KatanaMove move;
        // A sheathed katana always draws with IAI, ahead of dash and spin, and leaves their
        // cooldowns untouched.
        if (sheathed(player.getId())) {
            move = KatanaMove.IAI;
        } else if (wasSprinting && now - lastDashNanos > DASH_COOLDOWN) {
            move = KatanaMove.DASH;
            lastDashNanos = now;
        } else if (player.isShiftKeyDown() && now - lastSpinNanos > SPIN_COOLDOWN) {
            move = KatanaMove.SPIN;
            lastSpinNanos = now;
        } else {
            // The chain continues if the click lands within the last combo move's duration plus
            // COMBO_WINDOW. For example, an 8-tick move gives 400 + 600 = 1000 ms. Any non-combo
            // move restarts at index 0.
            boolean inCombo = lastMove != null && lastMove.isCombo()
                    && now - lastMoveNanos < lastMove.duration * TICK_NANOS + COMBO_WINDOW;
            comboIndex = inCombo ? (comboIndex + 1) % KatanaMove.COMBO.length : 0;
            move = KatanaMove.COMBO[comboIndex];
        }
        lastMove = move;
        lastMoveNanos = now;

        start(player.getId(), move);                                    // predict now
        // Bit 2 (sheathed) is cleared locally at once, before the server answers.
        setFlags(player.getId(), (byte) (flags(player.getId()) & ~2));
        ClientPlayNetworking.send(new KatanaPayloads.SlashC2S(move.ordinal()));
    }
}
