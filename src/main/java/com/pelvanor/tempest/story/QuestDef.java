package com.pelvanor.tempest.story;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A quest with named objectives and effects run on completion.
 * <pre>
 * { "title": "A Village in Trouble",
 *   "description": "The goblins have heard rumours about the forest.",
 *   "giver": "goblin_elder",
 *   "objectives": [ { "id": "find_rimuru", "text": "Find Rimuru" } ],
 *   "auto_complete": true,
 *   "on_complete": [ ... ] }
 * </pre>
 * Text reaches the screen through translatable components with keys derived from the quest id,
 * each with the literal text as its fallback:
 *
 * <ul>
 *   <li>{@code quest.<namespace>.<path>.title}
 *   <li>{@code quest.<namespace>.<path>.objective.<id>}
 * </ul>
 */
public record QuestDef(
	Identifier id,
	String title,
	String description,
	@Nullable String giver,
	List<Objective> objectives,
	/** Complete once every objective is done. Default true. */
	boolean autoComplete,
	List<StoryHooks.Effect> onComplete
) {

	/** {@code id} becomes a lang-key suffix, so it uses {@code a-z 0-9 _} only. */
	public record Objective(String id, String text) {
	}

	private static final Set<String> FIELDS =
		Set.of("title", "description", "giver", "objectives", "auto_complete", "on_complete", "comment");
	private static final Set<String> OBJECTIVE_FIELDS = Set.of("id", "text", "comment");

	/** Lang-key root for a quest's translated strings. */
	public static String key(Identifier id) {
		return "quest." + id.getNamespace() + "." + id.getPath().replace('/', '.');
	}

	/**
	 * Objectives that fail to parse are skipped, but their errors still make the whole quest fail
	 * through p.ok() at the end.
	 */
	public static @Nullable QuestDef parse(Identifier id, JsonObject json, Problems p) {
		p.onlyFields(json, "", FIELDS);
		String title = p.string(json, "", "title", true);
		String description = p.string(json, "", "description", false);
		String giver = p.string(json, "", "giver", false);

		JsonArray objJson = p.array(json, "", "objectives", false);
		List<Objective> objectives = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < objJson.size(); i++) {
			String at = "objectives[" + i + "]";
			JsonObject o = p.asObject(objJson.get(i), at);
			if (o == null) {
				continue;
			}
			p.onlyFields(o, at, OBJECTIVE_FIELDS);
			String oid = p.string(o, at, "id", true);
			String text = p.string(o, at, "text", true);
			// An objective missing id or text is reported and left out. A bad or duplicate id is
			// reported, but the objective is still added.
			if (oid == null || text == null) {
				continue;
			}
			if (!oid.matches("[a-z0-9_]+")) {
				p.error(at + ".id", "objective ids use only a-z, 0-9 and _");
			}
			if (!ids.add(oid)) {
				p.error(at + ".id", "two objectives share the id '" + oid + "'");
			}
			objectives.add(new Objective(oid, text));
		}

		// auto_complete defaults to true when it is absent.
		boolean auto = p.bool(json, "", "auto_complete", true);
		List<StoryHooks.Effect> onComplete =
			StoryHooks.effects(p.array(json, "", "on_complete", false), "on_complete", p);

		if (!p.ok() || title == null) {
			return null;
		}
		// A missing description becomes "", so the record never holds null there. giver stays
		// nullable.
		return new QuestDef(id, title, description == null ? "" : description, giver, List.copyOf(objectives), auto, onComplete);
	}

	/** Whether {@code objective} is one this quest declares. */
	public boolean hasObjective(String objective) {
		for (Objective o : objectives) {
			// Ids are compared exactly, so "Find_rimuru" does not match "find_rimuru".
			if (o.id.equals(objective)) {
				return true;
			}
		}
		return false;
	}
}
