package com.pelvanor.tempest.client.title;

import com.pelvanor.tempest.PelvanorTempest;

import java.io.DataInputStream;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEventListener;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Synchronizes the title screen's imagery to the menu music, off a
 * loudness/beat track baked into the resource pack. The music <em>is</em> the
 * clock: this finds the sound instance by its resource id and maps the time since
 * it started to the pulse grid, read a fixed {@link #LATENCY} behind. A steady
 * idle glow runs when playback isn't observable (muted, source off, or the music
 * isn't playing).
 */
public final class TitlePulse {

	/** The menu music's resource id. */
	public static final Identifier MENU_MUSIC = PelvanorTempest.id("music.menu");

	private static final Identifier DATA = PelvanorTempest.id("title/tempest_awakens_pulse.bin");

	/** One "now": whole-image loudness, a beat brightness, and whether it came off the music. */
	public record Beat(float loudness, float beat, boolean live) {}

	// Seconds the pulse reading lags behind the music's playback position.
	private static final float LATENCY = 0.12f;

	private static int fps = 30;
	private static int count;
	private static byte @Nullable [] frames; // interleaved [loudness, beat] byte pairs
	private static boolean loadTried, listening;

	private static @Nullable SoundInstance playing;
	private static long startNanos; // playback start, from the sound-event listener
	private static long seenNanos;  // fallback start, when music showed but the listener didn't

	private TitlePulse() {}

	/**
	 * Start listening for the menu music. A {@link net.minecraft.client.sounds.SoundEventListener}
	 * records the instance when it begins, giving the playback clock. Idempotent.
	 */
	public static void listen(Minecraft mc) {
		// The flag is set only once a sound manager exists, so early calls are retried on later
		// frames.
		if (listening || mc.getSoundManager() == null) return; // retry until the manager exists
		listening = true;
		mc.getSoundManager().addListener(new SoundEventListener() {
			@Override
			public void onPlaySound(SoundInstance sound, WeighedSoundEvents events, float range) {
				if (MENU_MUSIC.equals(sound.getIdentifier())) {
					playing = sound;
					startNanos = System.nanoTime();
				}
			}
		});
	}

	/**
	 * The pulse for "now": linearly interpolated between the two neighbouring
	 * samples, so each strength holds for a sub-frame slice instead of the whole
	 * 1/fps. Tracks the audible song when found, a slow drift otherwise.
	 */
	public static Beat now(Minecraft mc) {
		load(mc);
		SoundManager sounds = mc.getSoundManager();
		boolean audible = mc.options.getSoundSourceVolume(SoundSource.MUSIC) > 0f
			&& mc.options.getSoundSourceVolume(SoundSource.MASTER) > 0f;
		boolean live = playing != null && sounds.isActive(playing);

		// The listener never saw the track start: fall back to the music manager's
		// current track and treat the first observation as t+0.
		if (!live && playing == null) {
			String key = mc.getMusicManager().getCurrentMusicTranslationKey();
			if (key != null && key.endsWith("tempest_awakens")) {
				if (seenNanos == 0) seenNanos = System.nanoTime();
				live = true;
			}
		}

		// frames stays null after a failed load, so a missing or bad pulse file always ends in the
		// standby glow.
		if (frames != null && live && audible) {
			long start = playing != null ? startNanos : seenNanos;
			float t = (System.nanoTime() - start) / 1_000_000_000f - LATENCY;
			// Still reported as live, so the first 0.12 s reads as silence rather than the idle
			// glow.
			if (t < 0f) return new Beat(0f, 0f, true); // intro before the first sample
			// Wraps so the pulse loops with the track. Example: fps 30, count 300, t 12.5 s gives
			// f = 375 % 300 = 75.0.
			float f = t * fps % count;
			// j wraps to 0 on the last sample, so the loop blends back into the start.
			int i = (int) f, j = (i + 1) % count;
			float w = f - i;
			float loud = Mth.lerp(w, unsigned(frames[i * 2]), unsigned(frames[j * 2]));
			float beat = Mth.lerp(w, unsigned(frames[i * 2 + 1]), unsigned(frames[j * 2 + 1]));
			return new Beat(loud, beat, true);
		}
		// Music off or muted: a gentle standby glow with a 4.5 second period.
		float fallback = System.nanoTime() / 1_000_000_000f;
		// Loudness swings between 0.35 and 0.60.
		float loud = 0.35f + 0.25f * (0.5f + 0.5f * Mth.sin(fallback * Mth.TWO_PI / 4.5f));
		return new Beat(loud, 0f, false);
	}

	private static float unsigned(byte b) {
		// Reads the byte as unsigned: 0 to 0.0, 128 to about 0.502, 255 to 1.0.
		return (b & 0xFF) / 255f;
	}

	private static void load(Minecraft mc) {
		if (loadTried) return;
		// Marked before reading so a failed load is not retried every frame.
		loadTried = true;
		try (InputStream raw = mc.getResourceManager().open(DATA);
			 DataInputStream in = new DataInputStream(raw)) {
			// Layout: the four ASCII bytes TPL1, one unsigned fps byte, a big-endian int count,
			// then count [loudness, beat] byte pairs.
			byte[] magic = in.readNBytes(4);
			if (magic.length != 4 || magic[0] != 'T' || magic[1] != 'P' || magic[2] != 'L' || magic[3] != '1')
				throw new IllegalStateException("not a pulse file");
			fps = in.readUnsignedByte();
			count = in.readInt();
			byte[] interleaved = in.readNBytes(count * 2);
			if (fps <= 0 || count <= 0 || interleaved.length != count * 2)
				throw new IllegalStateException("short pulse file");
			// fps and count may hold rejected values after a failure, but they are only read when
			// frames is set.
			frames = interleaved;
		} catch (Exception e) {
			LoggerFactory.getLogger("pelvanor_tempest/title").warn("No title music pulse: {}", e.toString());
		}
	}
}
