package com.pelvanor.tempest.client.title;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.minecraft.SharedConstants;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "A new Pelvanor: Tempest is out" — checked async off the title screen.
 * Everything here is best-effort: no network, a timeout, a 404 all end the
 * check with a log line.
 *
 * <p>{@code version_check} in {@code pelvanor_tempest-title.json} picks the
 * source — {@code modrinth:<slug>}, {@code github:<owner>/<repo>},
 * {@code json:<url>} or a bare http(s) URL — and other mods can add prefixes
 * with {@link #register}. A blank value disables the check.
 */
public final class VersionCheck {

	private static final Logger LOGGER = LoggerFactory.getLogger("pelvanor_tempest/version_check");
	private static final Duration TIMEOUT = Duration.ofSeconds(6);

	/** The release a source names: its version string and a page to send the player to. */
	public record Release(String version, String url) {}

	/**
	 * Resolves a source's latest release. {@code arg} is whatever follows the
	 * prefix in the config value. Runs on a background thread and may throw.
	 */
	@FunctionalInterface
	public interface Source {
		@Nullable Release latest(String arg, HttpClient http) throws Exception;
	}

	/**
	 * Prefixes are matched exactly, case-sensitively, against the text before the first colon.
	 */
	private static final Map<String, Source> SOURCES = new LinkedHashMap<>();

	static {
		register("modrinth", VersionCheck::modrinth);
		register("github", VersionCheck::github);
		register("json", VersionCheck::json);
	}

	private static volatile @Nullable Release newer;
	private static volatile boolean started;

	private VersionCheck() {}

	/** Adds (or replaces) a source prefix, for the pack and for other mods. */
	public static void register(String prefix, Source source) {
		SOURCES.put(prefix, source);
	}

	/** This mod's version from its metadata, or "?" when the mod isn't found. */
	public static String currentVersion() {
		return FabricLoader.getInstance().getModContainer("pelvanor_tempest")
			.map(c -> c.getMetadata().getVersion().getFriendlyString())
			.orElse("?");
	}

	/** The newer release, once the check finds one. */
	public static @Nullable Release newer() {
		return newer;
	}

	/** Test hook: fake up a result. */
	public static void setTestResult(@Nullable Release release) {
		newer = release;
	}

	/**
	 * Kicks off the once-per-session check (no-op after the first call, and no-op
	 * when {@code version_check} is unset or unusable).
	 */
	public static void startOnce() {
		if (started) return;
		// Set before the spec is checked, so an unusable spec is not retried this session.
		started = true;
		String spec = TitleLinks.get().versionCheck();
		if (spec == null || spec.isBlank()) return;
		String prefix, arg;
		if (spec.startsWith("https://") || spec.startsWith("http://")) {
			prefix = "json";
			arg = spec;
		} else {
			int colon = spec.indexOf(':');
			if (colon < 0) {
				LOGGER.warn("Version check source '{}' has no prefix (modrinth:, github:, json:)", spec);
				return;
			}
			prefix = spec.substring(0, colon);
			arg = spec.substring(colon + 1);
		}
		Source source = SOURCES.get(prefix);
		if (source == null) {
			LOGGER.warn("Unknown version check source '{}'", prefix);
			return;
		}
		// Read here, before the background task starts.
		String current = currentVersion();

		// Runs on the common pool. Any exception, including a missing JSON field, is logged below
		// and leaves newer unset.
		CompletableFuture.runAsync(() -> {
			// HttpClient is AutoCloseable, so it is closed when the check ends.
			try (HttpClient http = HttpClient.newBuilder()
					.connectTimeout(TIMEOUT)
					.followRedirects(HttpClient.Redirect.NORMAL)
					.build()) {
				Release latest = source.latest(arg, http);
				if (latest != null && isNewer(latest.version(), current)) {
					newer = latest;
					LOGGER.info("A newer Pelvanor: Tempest is out: {} (this is {})", latest.version(), current);
				}
			} catch (Exception e) {
				LOGGER.info("Version check failed: {}", e.toString());
			}
		});
	}

	/**
	 * Is {@code latest} newer than {@code current}? Both are parsed as Fabric
	 * versions after stripping a leading {@code v} (the GitHub tag style);
	 * anything unparseable falls back to "different string means newer".
	 */
	static boolean isNewer(String latest, String current) {
		String a = strip(latest), b = strip(current);
		try {
			// Example: "v1.2.0" against "1.1.5" strips to 1.2.0 and 1.1.5, which gives true.
			return Version.parse(a).compareTo(Version.parse(b)) > 0;
		} catch (VersionParsingException e) {
			// If either side fails to parse, any difference counts as newer, including an older
			// release.
			return !a.equals(b);
		}
	}

	private static String strip(String v) {
		v = v.trim();
		// Strips only one leading v or V.
		return v.startsWith("v") || v.startsWith("V") ? v.substring(1) : v;
	}

	// --- Sources --------------------------------------------------------------

	private static JsonElement getJson(HttpClient http, String url) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url))
			.timeout(TIMEOUT)
			.header("User-Agent", "pelvanor_tempest/" + currentVersion() + " (title screen version check)")
			.header("Accept", "application/json")
			.GET()
			.build();
		HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
		// Any status outside 200 to 299 throws: 404 / 100 = 4.
		if (response.statusCode() / 100 != 2)
			throw new IllegalStateException("HTTP " + response.statusCode() + " from " + url);
		return JsonParser.parseString(response.body());
	}

	private static @Nullable Release modrinth(String project, HttpClient http) throws Exception {
		// Scope the lookup to this pack's loader and MC version, otherwise another
		// MC version's latest could name a release this pack can't install. Query
		// values must be JSON and then URL-encoded.
		String mc = SharedConstants.getCurrentVersion().name();
		// The values become, for example, loaders=%5B%22fabric%22%5D.
		String query = "loaders=" + URLEncoder.encode("[\"fabric\"]", StandardCharsets.UTF_8)
			+ "&game_versions=" + URLEncoder.encode("[\"" + mc + "\"]", StandardCharsets.UTF_8);
		String slug = URLEncoder.encode(project.trim(), StandardCharsets.UTF_8);
		JsonArray versions = getJson(http, "https://api.modrinth.com/v2/project/" + slug
			+ "/version?" + query).getAsJsonArray();
		if (versions.isEmpty()) return null;
		// The first element of the returned array is taken as the latest.
		JsonObject latest = versions.get(0).getAsJsonObject();
		return new Release(latest.get("version_number").getAsString(),
			"https://modrinth.com/mod/" + slug + "/version/" + latest.get("id").getAsString());
	}

	private static @Nullable Release github(String repo, HttpClient http) throws Exception {
		// The repo is trimmed but not URL-encoded, because the slash in owner/repo must stay in
		// the path.
		JsonObject latest = getJson(http, "https://api.github.com/repos/" + repo.trim()
			+ "/releases/latest").getAsJsonObject();
		return new Release(latest.get("tag_name").getAsString(), latest.get("html_url").getAsString());
	}

	private static @Nullable Release json(String url, HttpClient http) throws Exception {
		JsonObject root = getJson(http, url.trim()).getAsJsonObject();
		// A document without "version" means no result, not a failure.
		if (!root.has("version")) return null;
		// "url" is optional; without it the release carries an empty page.
		String page = root.has("url") ? root.get("url").getAsString() : "";
		return new Release(root.get("version").getAsString(), page);
	}
}
