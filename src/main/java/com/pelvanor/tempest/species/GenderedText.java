/*
 * Holds a fixed set of translation keys, each ending in a one-letter suffix that matches a Gender
 * code: mostly "m" and "n", with "f" and "n" for the wight king form.
 */
package com.pelvanor.tempest.species;

/**
 * The translation keys that have a gendered variant.
 */
final class GenderedText {

	/**
	 * Set.of builds an immutable set and throws when the class loads if a key is listed twice, so
	 * each new gendered key must appear exactly once.
	 */
	static final java.util.Set<String> KEYS = java.util.Set.of(
		"species.pelvanor_tempest.form.harpy_queen.desc.m"
		,"species.pelvanor_tempest.form.harpy_queen.desc.n"
		,"species.pelvanor_tempest.form.harpy_queen.m"
		,"species.pelvanor_tempest.form.harpy_queen.n"
		,"species.pelvanor_tempest.form.high_blood.desc.m"
		,"species.pelvanor_tempest.form.high_blood.desc.n"
		,"species.pelvanor_tempest.form.sylphide.desc.m"
		,"species.pelvanor_tempest.form.sylphide.desc.n"
		,"species.pelvanor_tempest.form.sylphide.m"
		,"species.pelvanor_tempest.form.sylphide.n"
		,"species.pelvanor_tempest.form.wight_king.f"
		,"species.pelvanor_tempest.form.wight_king.n"
		,"species.pelvanor_tempest.form.wind_elemental_lord.desc.m"
		,"species.pelvanor_tempest.form.wind_elemental_lord.desc.n"
	);

	private GenderedText() {}
}
