/*
 * Collects the error and warning messages for one data file, plus the references it declares, each
 * message prefixed with the file name and a dotted field path. The typed readers (string, integer,
 * bool, object, array, asObject) each read one field. When a field is missing or of the wrong
 * type, they record the problem and return null, a fallback or an empty array, so a parser can
 * keep going and report everything in one pass. A caller reads the whole file first and then
 * checks ok(), which turns false once any error has been recorded. Warnings never affect ok().
 */
package com.pelvanor.tempest.story;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Collects the errors, warnings and references found while reading one data file, each message
 * pointing at the file and the field it is about.
 */
public final class Problems {

	/** One declared reference to another story entry. */
	public record Ref(StoryData.Kind kind, String id, String where, boolean required) {
	}

	private final String file;
	private final List<String> errors = new ArrayList<>();
	private final List<String> warnings = new ArrayList<>();
	private final List<Ref> refs = new ArrayList<>();

	public Problems(String file) {
		this.file = file;
	}

	public String file() {
		return file;
	}

	public void error(String where, String message) {
		errors.add(file + ": " + where + ": " + message);
	}

	public void warn(String where, String message) {
		warnings.add(file + ": " + where + ": " + message);
	}

	public void ref(StoryData.Kind kind, String id, String where, boolean required) {
		refs.add(new Ref(kind, id, where, required));
	}

	/**
	 * Returns the internal list itself, so errors added after this call also show up in it.
	 */
	public List<String> errors() {
		return errors;
	}

	public List<String> warnings() {
		return warnings;
	}

	public List<Ref> refs() {
		return refs;
	}

	public boolean ok() {
		return errors.isEmpty();
	}

	/** Unknown fields are warnings rather than errors. */
	public void onlyFields(JsonObject obj, String where, Set<String> known) {
		// The known names are sorted in the message, so the hint reads the same every time
		// whatever the set's iteration order.
		for (String key : obj.keySet()) {
			if (!known.contains(key)) {
				warn(join(where, key), "unknown field (known: " + String.join(", ", known.stream().sorted().toList()) + ")");
			}
		}
	}

	/**
	 * A missing field only counts as an error when it is required. A blank required value is
	 * reported but still returned, so the caller gets a non-null string while ok() is already
	 * false.
	 */
	public @Nullable String string(JsonObject obj, String where, String key, boolean required) {
		JsonElement e = obj.get(key);
		if (e == null || e.isJsonNull()) {
			if (required) {
				error(join(where, key), "missing (a text value is needed)");
			}
			return null;
		}
		if (!(e instanceof JsonPrimitive p) || !p.isString()) {
			error(join(where, key), "should be text in quotes, found " + describe(e));
			return null;
		}
		String s = p.getAsString();
		if (required && s.isBlank()) {
			error(join(where, key), "is empty");
		}
		return s;
	}

	/**
	 * Out-of-range and fractional values are not clamped or rounded: they are reported and
	 * replaced by the fallback. For example, with range 0..64 and fallback 8, a value of 70
	 * records an error and returns 8. A value of 8.0 passes the whole-number check and returns 8.
	 */
	public int integer(JsonObject obj, String where, String key, int fallback, int min, int max) {
		JsonElement e = obj.get(key);
		if (e == null || e.isJsonNull()) {
			return fallback;
		}
		if (!(e instanceof JsonPrimitive p) || !p.isNumber()) {
			error(join(where, key), "should be a number, found " + describe(e));
			return fallback;
		}
		double d = p.getAsDouble();
		if (d != Math.rint(d)) {
			error(join(where, key), "should be a whole number, found " + d);
			return fallback;
		}
		if (d < min || d > max) {
			error(join(where, key), "should be between " + min + " and " + max + ", found " + (long) d);
			return fallback;
		}
		return (int) d;
	}

	public boolean bool(JsonObject obj, String where, String key, boolean fallback) {
		JsonElement e = obj.get(key);
		if (e == null || e.isJsonNull()) {
			return fallback;
		}
		if (!(e instanceof JsonPrimitive p) || !p.isBoolean()) {
			error(join(where, key), "should be true or false, found " + describe(e));
			return fallback;
		}
		return p.getAsBoolean();
	}

	public @Nullable JsonObject object(JsonObject obj, String where, String key, boolean required) {
		JsonElement e = obj.get(key);
		if (e == null || e.isJsonNull()) {
			if (required) {
				error(join(where, key), "missing (an object { ... } is needed)");
			}
			return null;
		}
		if (!e.isJsonObject()) {
			error(join(where, key), "should be an object { ... }, found " + describe(e));
			return null;
		}
		return e.getAsJsonObject();
	}

	/**
	 * Never returns null: a missing or wrongly typed field gives a fresh empty array, so callers
	 * can loop over the result or call isEmpty() without a null check.
	 */
	public JsonArray array(JsonObject obj, String where, String key, boolean required) {
		JsonElement e = obj.get(key);
		if (e == null || e.isJsonNull()) {
			if (required) {
				error(join(where, key), "missing (a list [ ... ] is needed)");
			}
			return new JsonArray();
		}
		if (!e.isJsonArray()) {
			error(join(where, key), "should be a list [ ... ], found " + describe(e));
			return new JsonArray();
		}
		return e.getAsJsonArray();
	}

	/** A list element that should itself be an object: report it and hand back null to skip it. */
	public @Nullable JsonObject asObject(JsonElement e, String where) {
		// Also accepts a null element, which describe() reports as "nothing".
		if (e != null && e.isJsonObject()) {
			return e.getAsJsonObject();
		}
		error(where, "should be an object { ... }, found " + describe(e));
		return null;
	}

	/**
	 * An empty path means a top-level field. join("", "speaker") gives "speaker", and
	 * join("nodes.greeting", "text") gives "nodes.greeting.text".
	 */
	public static String join(String where, String key) {
		return where.isEmpty() ? key : where + "." + key;
	}

	public static String describe(@Nullable JsonElement e) {
		if (e == null || e.isJsonNull()) {
			return "nothing";
		}
		if (e.isJsonObject()) {
			return "an object";
		}
		if (e.isJsonArray()) {
			return "a list";
		}
		JsonPrimitive p = e.getAsJsonPrimitive();
		if (p.isBoolean()) {
			return "true/false";
		}
		if (p.isNumber()) {
			return "the number " + p.getAsString();
		}
		return "the text \"" + p.getAsString() + "\"";
	}
}
