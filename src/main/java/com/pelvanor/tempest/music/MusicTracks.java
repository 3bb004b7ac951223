package com.pelvanor.tempest.music;

import com.pelvanor.tempest.PelvanorTempest;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Every track this mod plays, registered once as a sound event named {@code music.<name>} under the
 * {@code pelvanor_tempest} namespace.
 */
public final class MusicTracks {
	private MusicTracks() {}

	/**
	 * Each field registers its event when the class loads, in declaration order. Loading must
	 * therefore happen while the sound registry still accepts entries.
	 */
	public static final SoundEvent JURA_FOREST_DAY = track("jura_forest_day");
	public static final SoundEvent JURA_FOREST_NIGHT = track("jura_forest_night");

	public static final SoundEvent GOBLIN_VILLAGE = track("goblin_village");
	public static final SoundEvent TEMPEST = track("tempest");

	public static final SoundEvent DWARGON = track("dwargon");

	public static final SoundEvent SEALED_CAVE = track("sealed_cave");

	/** The daemon realm, over all of it. */
	public static final SoundEvent DAEMON_REALM = track("daemon_realm");

	/** The otherworld, over all of it. */
	public static final SoundEvent OTHERWORLD = track("otherworld");

	/** Underground, outside any monster lair. */
	public static final SoundEvent UNDERGROUND = track("underground");

	/** A monster lair. */
	public static final SoundEvent MONSTER_LAIR = track("monster_lair");

	/** The open overworld that no other place claims. */
	public static final SoundEvent FRONTIER = track("frontier");

	/**
	 * The fight music.
	 */
	public static final SoundEvent BATTLE = track("battle");

	/**
	 * The boss fight music.
	 */
	public static final SoundEvent BOSS_BATTLE = track("boss_battle");

	private static SoundEvent track(String name) {
		Identifier id = PelvanorTempest.id("music." + name);
		return Registry.register(BuiltInRegistries.SOUND_EVENT, id,
			SoundEvent.createVariableRangeEvent(id));
	}

	/**
	 * Does nothing; calling it loads this class, which registers the events.
	 */
	public static void register() {}

	/**
	 * Resolves a track name. A name with a colon is a full id; a bare name is one of this mod's tracks
	 * under {@code pelvanor_tempest}, with {@code music.} added if missing. Blank or {@code null} gives
	 * {@code null}.
	 */
	public static net.minecraft.resources.Identifier resolve(String track) {
		if (track == null || track.isBlank()) return null;
		// A colon means a full namespace:path id, used as written. Identifier.parse throws on a
		// malformed id.
		if (track.indexOf(':') >= 0) return net.minecraft.resources.Identifier.parse(track);
		// "battle" and "music.battle" both resolve to pelvanor_tempest:music.battle.
		return PelvanorTempest.id(track.startsWith("music.") ? track : "music." + track);
	}

	/** The id a track is sent under, {@code ""} for none. */
	static String key(SoundEvent track) {
		// The empty string stands for no track, because the string codec cannot carry null.
		return track == null ? "" : track.location().toString();
	}
}
