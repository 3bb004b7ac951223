package com.pelvanor.tempest.client.title;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The title screen's outbound links.
 *
 * <p>The mod ships a default {@code links.json} in its resources (Discord
 * server, website, and where the version check looks). A server owner or modpack
 * can override any of those values in {@code config/pelvanor_tempest-title.json},
 * or set one to {@code "none"} to clear it.
 */
public record TitleLinks(String discord, String website, String versionCheck) {

	private static final Logger LOGGER = LoggerFactory.getLogger("pelvanor_tempest/title");
	public static final String RESOURCE = "/assets/pelvanor_tempest/title/links.json";
	public static final String CONFIG = "pelvanor_tempest-title.json";

	private static volatile TitleLinks current;
	private static volatile TitleLinks testOverride;

	/** The active links — config over shipped default, lazily loaded. */
	public static TitleLinks get() {
		TitleLinks t = testOverride;
		if (t != null) return t;
		// Two threads can both see null here and each load; the one that writes last is kept, and
		// either result comes from the same files.
		if (current == null) current = load();
		return current;
	}

	/** Test hook: pin the active links (or pass {@code null} to detach the override). */
	public static void setTestOverride(TitleLinks links) {
		testOverride = links;
	}

	public boolean hasDiscord() {
		return isLink(discord);
	}

	public boolean hasWebsite() {
		return isLink(website);
	}

	static boolean isLink(String s) {
		// Only these two lowercase prefixes count, so a field cleared to "" or holding other text
		// is not offered as a link.
		return s != null && (s.startsWith("https://") || s.startsWith("http://"));
	}

	// Shipped defaults first, then the pack's config on top. Values are trimmed;
	// the word "none" clears a field, while a blank value or a missing key keeps
	// the previous one. A file that fails to read is logged and skipped.
	private static TitleLinks load() {
		// Indexes match the key order in read(): discord, website, version_check. Fields start as
		// "", never null.
		String[] values = {"", "", ""};
		try (InputStream in = TitleLinks.class.getResourceAsStream(RESOURCE)) {
			// A missing shipped resource just leaves every field blank for the config to fill.
			if (in != null) read(new InputStreamReader(in, StandardCharsets.UTF_8), values);
		} catch (Exception e) {
			LOGGER.warn("Couldn't read the title screen's links", e);
		}
		Path file = FabricLoader.getInstance().getConfigDir().resolve(CONFIG);
		if (Files.isRegularFile(file)) {
			try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				read(reader, values);
			} catch (Exception e) {
				LOGGER.warn("Couldn't read {}", file, e);
			}
		}
		return new TitleLinks(values[0], values[1], values[2]);
	}

	private static void read(Reader reader, String[] values) {
		// A root that isn't an object throws before any field changes, so a broken config keeps
		// the shipped values.
		JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
		String[] keys = {"discord", "website", "version_check"};
		for (int i = 0; i < keys.length; i++) {
			// Skips JSON null, objects and arrays as well as absent keys.
			if (!root.has(keys[i]) || !root.get(keys[i]).isJsonPrimitive()) continue;
			String value = root.get(keys[i]).getAsString().trim();
			// Matched case-insensitively, so "None" and "NONE" clear the field too.
			if (value.equalsIgnoreCase("none")) values[i] = "";
			else if (!value.isEmpty()) values[i] = value;
		}
	}
}
