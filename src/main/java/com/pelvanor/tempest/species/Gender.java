package com.pelvanor.tempest.species;

import org.jspecify.annotations.Nullable;

/**
 * The gender a race form is told in.
 */
public enum Gender {
	MALE("male", 'm'),
	FEMALE("female", 'f'),
	NONBINARY("nonbinary", 'n');

	public final String id;
	/** the one-letter code of the gender. */
	public final char code;

	Gender(String id, char code) {
		this.id = id;
		this.code = code;
	}

	public String nameKey() {
		return "species.pelvanor_tempest.gender." + id;
	}

	@Nullable
	public static Gender byId(@Nullable String id) {
		if (id == null) return null;
		// Matches the id exactly and case-sensitively. Null or an unknown id gives null rather
		// than throwing.
		for (Gender g : values()) if (g.id.equals(id)) return g;
		return null;
	}
}
