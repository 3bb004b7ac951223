package com.pelvanor.tempest.client.title;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Pick-a-line splash text for the title screen. The lines are ordinary lang
 * strings under {@code title.pelvanor_tempest.splash.N}: a pack that translates
 * the mod's lang file replaces them, and can grow the pool to any number, since
 * anything from {@code .splash.1} up is counted automatically.
 */
public final class TitleSplashes {

	/** Common prefix of every splash line's translation key. */
	static final String KEY = "title.pelvanor_tempest.splash.";

	private TitleSplashes() {}

	/** How many splash lines are currently translated: keys are counted up from {@code .splash.1}. */
	public static int count() {
		Language lang = Language.getInstance();
		int n = 0;
		while (lang.has(KEY + (n + 1))) n++;
		return n;
	}

	/** A random line, or null when the active lang file carries none. */
	public static @Nullable Component pick() {
		int n = count();
		// nextInt(n) gives 0 to n-1, so keys run from .splash.1 to .splash.n.
		return n == 0 ? null : Component.translatable(KEY + (1 + ThreadLocalRandom.current().nextInt(n)));
	}
}
