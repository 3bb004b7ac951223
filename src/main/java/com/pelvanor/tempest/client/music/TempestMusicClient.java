package com.pelvanor.tempest.client.music;

import com.pelvanor.tempest.music.MusicTracks;
import com.pelvanor.tempest.music.TempestMusic;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The client side of the area music. The server sends the current place's
 * tracks and flags ({@link TempestMusic.StateS2C}) and event tracks, this side
 * picks the wanted track and gain, crossfades the voices toward it through the
 * game's own sound engine, and stops vanilla music while a voice is audible.
 */
public final class TempestMusicClient {
    private TempestMusicClient() {}

    /** The indoors quiet. Fight music does not take it. */
    static final float INDOOR_GAIN = 0.4f;

    /** Gain per hush band, index 0 is full voice. */
    static final float[] HUSH_GAIN = {1.0f, 0.6f, 0.3f};

    /** Loudness of the deep place recordings. */
    public static final float DEEP_LOUDNESS = 0.4f;
    /**
     * Same as gainFor(0.4), about 0.262.
     */
    public static final float DEEP_GAIN = (float)(Math.asin(DEEP_LOUDNESS) * 2 / Math.PI);

    /** Loudness of the fight music, plain and with the deep flag. */
    public static final float BATTLE_LOUDNESS = 0.7f;
    public static final float BATTLE_DEEP_LOUDNESS = 0.5f;
    /**
     * About 0.494 for plain fights and exactly 1/3 for deep ones.
     */
    static final float BATTLE_GAIN = gainFor(BATTLE_LOUDNESS);
    static final float BATTLE_DEEP_GAIN = gainFor(BATTLE_DEEP_LOUDNESS);

    /** Ticks the indoor test must hold before it flips. */
    static final int INDOOR_SETTLE = 20;

    /** Fade lengths in ticks. */
    static final int FIGHT_IN = 20;
    static final int FIGHT_OUT_OTHERS = 30;
    static final int BACK_OUT = 60;
    static final int BACK_IN = 80;
    static final int PLACE_FADE = 100;
    static final int DAY_NIGHT_FADE = 160;
    static final int GAIN_FADE = 30;

    /** Fades for the first voice and for falling silent. */
    static final int FIRST_IN = 60;
    static final int ALL_OUT = 60;

    /**
     * Being a record, equality covers every field, so tick reapplies the mix whenever any of them
     * changes.
     */
    private record Want(Identifier track, float gain, Kind kind, String place, boolean night, int hush, boolean deep) {
        Want(Identifier track, float gain, Kind kind, String place, boolean night) {
            this(track, gain, kind, place, night, 0, false);
        }
    }

    /**
     * An empty day track makes want() return null, so this state plays nothing.
     */
    private static TempestMusic.StateS2C state = new TempestMusic.StateS2C("", "", "", "", (byte) 0);
    /** The event track, or null. Plays over the place music. */
    private static @Nullable Identifier eventTrack;
    /** Ticks left on it, -1 for no limit. */
    private static int eventLeft;
    private static boolean indoors;
    private static int indoorCount;

    private static final List<MusicVoice> VOICES = new ArrayList<>();

    private static @Nullable Want last;
    private static boolean wasActive;
    /** Client ticks counted while in a level and not paused. */
    private static int clock;

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(TempestMusic.StateS2C.TYPE, (payload, ctx) -> state = payload);
        ClientPlayNetworking.registerGlobalReceiver(TempestMusic.EventS2C.TYPE,
                (payload, ctx) -> startEvent(payload.track(), payload.ticks()));
        // Hands the event to the client thread before it touches the static state.
        TempestMusic.clientEvent = (track, ticks) -> Minecraft.getInstance().execute(() -> startEvent(track, ticks));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(TempestMusicClient::reset));
        ClientTickEvents.END_CLIENT_TICK.register(TempestMusicClient::tick);
    }

    /**
     * A voice still fading out counts. This stays true until every gain reaches zero and no target
     * sits above it.
     */
    public static boolean active() {
        for (MusicVoice v : VOICES) {
            if (v.audible()) return true;
        }
        return false;
    }

    /** Whether any voice is running in the sound engine. */
    public static boolean streaming() {
        for (MusicVoice v : VOICES) {
            if (Minecraft.getInstance().getSoundManager().isActive(v)) return true;
        }
        return false;
    }

    /**
     * Plays an event track over the place music for the given ticks, or
     * without limit when ticks is not positive.
     */
    public static void startEvent(String track, int ticks) {
        eventTrack = MusicTracks.resolve(track);
        // -1 marks no limit. Tick only counts down positive values.
        eventLeft = ticks > 0 ? ticks : -1;
    }

    /** What the wanted voice is playing right now, or null. */
    public static @Nullable Identifier current() {
        return last == null ? null : last.track();
    }

    /** The gain of the wanted voice. */
    public static float gain() {
        return last == null ? 0f : last.gain();
    }

    /** The loudness of the wanted voice, sin(gain·π/2). */
    public static float loudness() {
        return last == null ? 0f : (float)Math.sin(last.gain() * Math.PI / 2);
    }

    /** Whether the active voice is one of the deep recordings. */
    public static boolean deep() {
        return last != null && last.deep();
    }

    /** Hush band of the wanted voice, 0 is full voice. */
    public static int hush() {
        return last == null ? 0 : last.hush();
    }

    public static boolean indoors() {
        return indoors;
    }

    private static void reset() {
        for (MusicVoice v : VOICES) {
            Minecraft.getInstance().getSoundManager().stop(v);
        }
        VOICES.clear();
        state = new TempestMusic.StateS2C("", "", "", "", (byte) 0);
        eventTrack = null;
        last = null;
        wasActive = false;
        indoors = false;
        indoorCount = 0;
    }

    private static void tick(Minecraft mc) {
        if (mc.level == null || mc.player == null) {
            // Leaving a level stops and drops every voice, but only when something is left to
            // clear.
            if (!VOICES.isEmpty() || eventTrack != null) reset();
            return;
        }
        // Nothing advances while paused.
        if (mc.isPaused()) return;
        // Event time runs only on unpaused ticks in a level.
        if (eventTrack != null && eventLeft > 0 && --eventLeft == 0) eventTrack = null;
        updateIndoors(mc.level, BlockPos.containing(mc.player.getEyePosition()));
        clock++;

        // The grace counts on clock, which skips paused ticks, so a pause does not expire a
        // starting voice. With last null, the next apply uses the first-voice fades.
        if (VOICES.removeIf(v -> v.isStopped() || (clock - v.started > 20
                && !mc.getSoundManager().isActive(v)))) {
            // A voice the engine stopped, or never started within 20 ticks,
            // is gone; forgetting the last want applies the mix again.
            last = null;
        }

        Want want = want();
        // apply reads last to choose fade lengths, so last is replaced only after it.
        if (!Objects.equals(want, last)) apply(mc, want);
        last = want;

        boolean active = active();
        // Vanilla music is stopped once, on the tick a voice becomes audible.
        if (active && !wasActive) mc.getMusicManager().stopPlaying();
        wasActive = active;
    }

    private static @Nullable Want want() {
        // An event track plays outright at full gain.
        if (eventTrack != null) {
            return new Want(eventTrack, 1f, Kind.EVENT, "", false);
        }

        // Flag bits as read here: 1 night, 2 fight, 4 boss fight, 32 deep. The boss track wins
        // when both fight bits are set.
        byte f = state.flags();
        // Boss fight first, then an ordinary fight.
        if ((f & 4) != 0) return new Want(MusicTracks.BOSS_BATTLE.location(), 1f, Kind.FIGHT, "", false, 0, (f & 32) != 0);
        if ((f & 2) != 0) {
            boolean deep = (f & 32) != 0;
            return new Want(MusicTracks.BATTLE.location(), deep ? BATTLE_DEEP_GAIN : BATTLE_GAIN, Kind.FIGHT, "", false, 0, deep);
        }

        if (state.day().isEmpty()) return null;
        boolean night = (f & 1) != 0;
        int hush = TempestMusic.hush(f);
        // Hush bands past the table use the quietest gain.
        float hushed = HUSH_GAIN[Math.min(hush, HUSH_GAIN.length - 1)];
        boolean deep = (f & 32) != 0;
        if (deep) {
            // Deep recordings keep their own gain, indoors too.
            String track = indoors && !state.interior().isEmpty() ? state.interior()
                    : night && !state.night().isEmpty() ? state.night() : state.day();
            // Deep gain takes the hush factor but never INDOOR_GAIN. Hush 1 gives about 0.157.
            return new Want(Identifier.parse(track), DEEP_GAIN * hushed, Kind.PLACE, state.place(), night, hush, true);
        }
        if (indoors && !state.interior().isEmpty()) {
            return new Want(Identifier.parse(state.interior()), hushed, Kind.PLACE, state.place(), night, hush, false);
        }
        // Indoors without an interior track lowers the day or night track.
        String track = night && !state.night().isEmpty() ? state.night() : state.day();
        // This is gain, not loudness. Indoors at hush 1 gives 0.24, which plays at about 0.37
        // before the slider.
        return new Want(Identifier.parse(track), (indoors ? INDOOR_GAIN : 1f) * hushed, Kind.PLACE, state.place(), night, hush, false);
    }

    /** Grows a voice of the wanted track and sweeps all others out. */
    private static void apply(Minecraft mc, @Nullable Want want) {
        if (want == null) {
            for (MusicVoice v : VOICES) v.fadeTo(0f, ALL_OUT);
            return;
        }
        int in, out;
        // Kind changes are checked before same-track ones, so a fight ending always uses the back
        // fades. An event is not PLACE, so it takes the fight fades.
        if (last == null) {
            // First voice.
            in = FIRST_IN;
            out = ALL_OUT;
        } else if (want.kind() != Kind.PLACE && last.kind() == Kind.PLACE) {
            in = FIGHT_IN;
            out = FIGHT_OUT_OTHERS;
        } else if (want.kind() == Kind.PLACE && last.kind() != Kind.PLACE) {
            in = BACK_IN;
            out = BACK_OUT;
        } else if (want.track().equals(last.track()) && (want.hush() != last.hush() || want.deep() != last.deep())) {
            in = out = PLACE_FADE;
        } else if (want.track().equals(last.track())) {
            in = out = GAIN_FADE;
        } else if (want.kind() == Kind.PLACE && want.place().equals(last.place()) && want.night() != last.night()) {
            in = out = DAY_NIGHT_FADE;
        } else if (want.kind() == Kind.PLACE) {
            in = out = PLACE_FADE;
        } else {
            // Fight against fight.
            in = FIGHT_IN;
            out = FIGHT_OUT_OTHERS;
        }
        MusicVoice voice = null;
        // The first voice already on the wanted track is kept. Every other voice, duplicates
        // included, fades out.
        for (MusicVoice v : VOICES) {
            if (voice == null && v.track.equals(want.track())) {
                voice = v;
                continue;
            }
            v.fadeTo(0f, out);
        }
        if (voice == null) {
            // A new voice starts at gain 0 and fades up. started stamps the clock for the 20-tick
            // start grace.
            voice = new MusicVoice(want.track());
            voice.started = clock;
            VOICES.add(voice);
            mc.getSoundManager().play(voice);
        }
        voice.fadeTo(want.gain(), in);
    }

    private static void updateIndoors(ClientLevel level, BlockPos eye) {
        // Indoors needs both sky light under 14 and a roof within 12 blocks above the eye.
        boolean raw = level.getBrightness(LightLayer.SKY, eye) < 14 && roofAbove(level, eye);
        // Any tick that agrees resets the count, so a flip needs 20 ticks in a row of the other
        // reading.
        if (raw == indoors) {
            indoorCount = 0;
        } else if (++indoorCount >= INDOOR_SETTLE) {
            indoors = raw;
            indoorCount = 0;
        }
    }

    /** Leaves don't count as a roof, so a forest canopy is not indoors. */
    private static boolean roofAbove(ClientLevel level, BlockPos eye) {
        BlockPos.MutableBlockPos p = eye.mutable();
        for (int i = 1; i <= 12; i++) {
            p.setY(eye.getY() + i);
            BlockState s = level.getBlockState(p);
            // Only blocks with a collision shape count, and leaves are skipped even so.
            if (!s.isAir() && !s.is(BlockTags.LEAVES) && !s.getCollisionShape(level, p).isEmpty()) return true;
        }
        return false;
    }

    /** The gain whose sine-shaped volume, sin(gain·π/2), is the given loudness. */
    static float gainFor(float loudness) {
        // asin inverts the sine shaping, so 0.5 gives 1/3 and 1 gives 1.
        return (float)(Math.asin(loudness) * 2 / Math.PI);
    }

    private enum Kind { PLACE, FIGHT, EVENT }
}
