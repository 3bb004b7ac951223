package com.pelvanor.tempest.species;

import com.pelvanor.tempest.ModSounds;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Picks and plays goblin voice lines, with a steady pitch per goblin and no take repeated twice in
 * a row.
 */
public final class GoblinVoice {

	public enum Line {
		GREETING(ModSounds.GOBLIN_GREETING),
		LAUGH(ModSounds.GOBLIN_LAUGH),
		GRUNT(ModSounds.GOBLIN_GRUNT),
		HURT(ModSounds.GOBLIN_HURT),
		DEATH(ModSounds.GOBLIN_DEATH),
		CHATTER(ModSounds.GOBLIN_CHATTER),
		ELDER(ModSounds.GOBLIN_ELDER);

		public final SoundEvent[] takes;

		Line(SoundEvent[] takes) {
			this.takes = takes;
		}
	}

	/** what each one said last, so the chatter breathes instead of looping. */
	private static final Map<Entity, byte[]> LAST = Collections.synchronizedMap(new WeakHashMap<>());

	private GoblinVoice() {
	}

	/** One of the line's takes, never the one this entity said last. */
	public static SoundEvent pick(Entity who, Line line) {
		var last = LAST.computeIfAbsent(who, e -> {
			// -1 marks a line this entity has not said yet. Take indices are stored as bytes.
			var b = new byte[Line.values().length];
			java.util.Arrays.fill(b, (byte) -1);
			return b;
		});
		int n = line.takes.length;
		int prev = last[line.ordinal()];
		var r = who.getRandom();
		// Drawing from one fewer take and stepping over the last one keeps every other take
		// equally likely. Example: with four takes and last 2, a draw of 0, 1 or 2 gives 0, 1 or
		// 3.
		int i = prev < 0 ? r.nextInt(n) : r.nextInt(n - 1);
		if (prev >= 0 && i >= prev) i++;
		last[line.ordinal()] = (byte) i;
		return line.takes[i];
	}

	/** Always inside ±0.05: a pack stays a chorus instead of seven sopranos :D */
	public static float steady(Entity who) {
		// The top byte of the UUID hash, 0 to 255, maps to 0.95 to 1.05.
		return 0.95f + ((who.getUUID().hashCode() >>> 24) / 255f) * 0.1f;
	}

	public static float pitch(Entity who) {
		// The steady pitch times a random factor from 0.92 to 1.08.
		return steady(who) * (0.92f + who.getRandom().nextFloat() * 0.16f);
	}

	public static float volume(Entity who) {
		return 0.88f + who.getRandom().nextFloat() * 0.12f;
	}

	/**
	 * Plays a line in this entity's voice.
	 */
	public static void say(Entity who, Line line, float volume) {
		if (who instanceof Player) {
			// player path allows nearby to hear too (startSound excludes its subject)
			who.level().playSound(null, who.getX(), who.getY(), who.getZ(), pick(who, line), SoundSource.PLAYERS, volume * volume(who), pitch(who));
		} else {
			who.playSound(pick(who, line), volume * volume(who), pitch(who));
		}
	}
}
