package com.pelvanor.tempest.client.music;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * One looping music track. Each voice fades its gain toward a target on its
 * own clock, and a silent one stops itself after {@link #LINGER} ticks.
 */
final class MusicVoice extends AbstractTickableSoundInstance {
	final Identifier track;
	/** Client tick the voice was queued at; the start grace counts from it. */
	int started;
	private float gain;
	private float target;
	private float step = 1f / 60f;
	private int silent;

	MusicVoice(Identifier track) {
		super(SoundEvent.createVariableRangeEvent(track), SoundSource.MUSIC, SoundInstance.createUnseededRandom());
		this.track = track;
		this.looping = true;
		this.delay = 0;
		this.relative = true;
		this.attenuation = Attenuation.NONE;
		this.volume = 0f;
	}

	/** Reaches the target in the given number of ticks. */
	void fadeTo(float to, int ticks) {
		this.target = to;
		// The 0.01 floor keeps the step above zero when the gain is already at the target. Going
		// from 0.2 to 1.0 over 80 ticks moves 0.01 per tick. Ticks below 1 count as 1.
		this.step = Math.max(Math.abs(to - gain), 0.01f) / Math.max(1, ticks);
	}

	float target() {
		return target;
	}

	boolean audible() {
		return gain > 0 || target > 0;
	}

	@Override
	public void tick() {
		if (gain < target) {
			gain = Math.min(target, gain + step);
		} else if (gain > target) {
			gain = Math.max(target, gain - step);
		}
		// The gain is shaped by a sine curve before the music slider applies.
		float shaped = (float)Math.sin(gain * Math.PI / 2);
		volume = shaped;
		if (gain <= 0 && target <= 0) {
			// A later fade above zero resets the count. The voice stops on the 601st silent tick.
			if (++silent > LINGER) stop();
		} else {
			silent = 0;
		}
	}

	/** Silent ticks before a finished voice stops. */
	static final int LINGER = 600;

	@Override
	public boolean canStartSilent() {
		return true;
	}
}
