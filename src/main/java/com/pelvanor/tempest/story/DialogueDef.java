package com.pelvanor.tempest.story;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A conversation tree, wired node-to-node ({@code next} / {@code choices[].next}).
 *
 * <pre>
 * {
 *   "speaker": "goblin_elder",
 *   "portrait": "pelvanor_tempest:textures/gui/portrait/goblin_elder.png",
 *   "start": "greeting",
 *   "nodes": {
 *     "greeting": {
 *       "text": "Welcome to Tempest.",
 *       "choices": [
 *         { "text": "Where is Rimuru?", "next": "answer" },
 *         { "text": "See the elder" },
 *         { "text": "Farewell" }
 *       ]
 *     },
 *     "answer": { "text": "He left for the woods.", "next": "greeting" }
 *   }
 * }
 * </pre>
 *
 * Choice labels get the lang key {@code dialogue.<ns>.<path>.<node>.choice.<id>}.
 *
 * A node with no {@code text} is a branch: it tries its {@code branch} entries in order. A line
 * without {@code next} ends the dialogue.
 */
public record DialogueDef(
	Identifier id,
	String speaker,
	@Nullable Identifier portrait,
	String start,
	/** How far from the speaker the dialogue may go on, in blocks. */
	int maxDistance,
	Map<String, Node> nodes
) {

	public record Node(
		String id,
		@Nullable String speaker,
		@Nullable Identifier portrait,
		/** Null = branch node: emits no line, just routes. */
		@Nullable String text,
		List<StoryHooks.Effect> effects,
		/** For text nodes: where the line continues. */
		@Nullable String next,
		List<Choice> choices,
		List<Branch> branch
	) {
		public boolean isBranch() {
			return text == null;
		}
	}

	public record Choice(
		/** The lang key of the choice's label. */
		String key,
		String text,
		StoryHooks.Condition condition,
		List<StoryHooks.Effect> effects,
		@Nullable String next
	) {
	}

	/** A conditional jump. Branch nodes try their entries in order and take the first whose `if` holds. */
	public record Branch(StoryHooks.Condition condition, String next) {
	}

	private static final Set<String> FIELDS =
		Set.of("speaker", "portrait", "start", "max_distance", "nodes", "comment");
	private static final Set<String> NODE_FIELDS =
		Set.of("speaker", "portrait", "text", "effects", "next", "choices", "branch", "comment");
	private static final Set<String> CHOICE_FIELDS = Set.of("id", "text", "if", "effects", "next", "comment");
	private static final Set<String> BRANCH_FIELDS = Set.of("if", "next", "comment");

	/** Lang-key root: `dialogue.<ns>.<path/with/dots>`. */
	public static String key(Identifier id) {
		return "dialogue." + id.getNamespace() + "." + id.getPath().replace('/', '.');
	}

	/**
	 * Every problem found is reported to p before giving up, so one pass lists them all. The
	 * result is null if p holds any error, including errors recorded before this call.
	 */
	public static @Nullable DialogueDef parse(Identifier id, JsonObject json, Problems p) {
		p.onlyFields(json, "", FIELDS);
		String base = key(id);
		String speaker = p.string(json, "", "speaker", true);
		Identifier portrait = texture(p, json, "", "portrait");
		String start = p.string(json, "", "start", false);
		// max_distance defaults to 8. A value that is not a whole number, or lies outside 0..64,
		// is reported and replaced by 8.
		int maxDistance = p.integer(json, "", "max_distance", 8, 0, 64);

		JsonObject nodesJson = p.object(json, "", "nodes", true);
		if (nodesJson == null) {
			return null;
		}
		if (nodesJson.isEmpty()) {
			p.error("nodes", "has no nodes");
		}

		Map<String, Node> nodes = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> entry : nodesJson.entrySet()) {
			String name = entry.getKey();
			String where = "nodes." + name;
			// A badly named node is reported but still kept, so references to it are not also
			// reported as missing.
			if (!name.matches("[a-z0-9_]+")) {
				p.error(where, "node names use only a-z, 0-9 and _ (they become lang keys)");
			}
			JsonObject n = p.asObject(entry.getValue(), where);
			if (n != null) {
				nodes.put(name, node(base, name, n, where, p));
			}
		}
		// The LinkedHashMap keeps file order, so "first" means the first node written in the file.
		if (start == null && !nodes.isEmpty()) {
			// Without a start, the first node opens the dialogue.
			start = nodes.keySet().iterator().next();
		}
		// Skipped when there are no nodes, because "has no nodes" has already been reported.
		if (start != null && !nodes.isEmpty() && !nodes.containsKey(start)) {
			p.error("start", "no node called '" + start + "'");
		}

		// References are checked only after every node is read, so a node may point at one defined
		// later in the file.
		for (Node n : nodes.values()) {
			String where = "nodes." + n.id;
			if (n.next != null && !nodes.containsKey(n.next)) {
				p.error(where + ".next", "no node called '" + n.next + "'");
			}
			for (int i = 0; i < n.choices.size(); i++) {
				String next = n.choices.get(i).next;
				if (next != null && !nodes.containsKey(next)) {
					p.error(where + ".choices[" + i + "].next", "no node called '" + next + "'");
				}
			}
			for (int i = 0; i < n.branch.size(); i++) {
				String next = n.branch.get(i).next;
				if (!nodes.containsKey(next)) {
					p.error(where + ".branch[" + i + "].next", "no node called '" + next + "'");
				}
			}
		}

		// Nodes that nothing leads to from the start are warned about.
		if (start != null && nodes.containsKey(start)) {
			// Depth-first walk over next, choice and branch targets. Names with no node are
			// skipped here because they were already reported above.
			Set<String> seen = new HashSet<>();
			Deque<String> todo = new ArrayDeque<>(List.of(start));
			while (!todo.isEmpty()) {
				Node n = nodes.get(todo.pop());
				// seen.add is false for a node already visited, which stops cycles such as answer
				// -> greeting -> answer from looping.
				if (n == null || !seen.add(n.id)) {
					continue;
				}
				if (n.next != null) {
					todo.push(n.next);
				}
				for (Choice c : n.choices) {
					if (c.next != null) {
						todo.push(c.next);
					}
				}
				for (Branch b : n.branch) {
					todo.push(b.next);
				}
			}
			for (String name : nodes.keySet()) {
				if (!seen.contains(name)) {
					p.warn("nodes." + name, "nothing leads here from '" + start + "'");
				}
			}
		}

		// A missing speaker or start has already been reported as an error. This check keeps the
		// record's non-null fields non-null.
		if (!p.ok() || speaker == null || start == null) {
			return null;
		}
		// Map.copyOf makes the stored map unmodifiable. Its iteration order is unspecified, unlike
		// the LinkedHashMap used while parsing.
		return new DialogueDef(id, speaker, portrait, start, maxDistance, Map.copyOf(nodes));
	}

	/**
	 * Checks one node on its own. Whether its targets exist is checked in parse once all names are
	 * known.
	 */
	private static Node node(String base, String name, JsonObject n, String where, Problems p) {
		p.onlyFields(n, where, NODE_FIELDS);
		String text = p.string(n, where, "text", false);
		JsonArray branchJson = p.array(n, where, "branch", false);
		JsonArray choicesJson = p.array(n, where, "choices", false);
		String next = p.string(n, where, "next", false);
		List<StoryHooks.Effect> effects = StoryHooks.effects(p.array(n, where, "effects", false), where + ".effects", p);

		List<Branch> branch = new ArrayList<>();
		// A node is either a line (text) or a branch, never both. A branch needs at least one
		// entry and takes no choices or next.
		if (text == null) {
			if (branchJson.isEmpty()) {
				p.error(where, "needs \"text\" (a line) or \"branch\" (a choice of next node by conditions)");
			}
			if (!choicesJson.isEmpty() || next != null) {
				p.error(where, "a branch node has no text, so it can't have choices or next");
			}
			for (int i = 0; i < branchJson.size(); i++) {
				String at = where + ".branch[" + i + "]";
				JsonObject b = p.asObject(branchJson.get(i), at);
				if (b != null) {
					p.onlyFields(b, at, BRANCH_FIELDS);
					StoryHooks.Condition c = StoryHooks.conditions(p.array(b, at, "if", false), at + ".if", p);
					String to = p.string(b, at, "next", true);
					// An entry without next is reported and dropped, and the remaining entries
					// keep their order.
					if (to != null) {
						branch.add(new Branch(c, to));
					}
					// Only entries before the last are checked. A last entry without "if" is the
					// fallback.
					if (i < branchJson.size() - 1 && !b.has("if")) {
						p.warn(at, "has no \"if\", so the entries after it are never used");
					}
				}
			}
			if (!branchJson.isEmpty()
				&& branchJson.get(branchJson.size() - 1) instanceof JsonObject last
				&& last.has("if")) {
				// Legal, but without a fallback entry the dialogue ends when nothing matches.
				p.warn(where + ".branch", "the last entry has an \"if\": when nothing matches, the dialogue ends");
			}
		} else if (!branchJson.isEmpty()) {
			p.error(where, "has both \"text\" and \"branch\": a node is either a line or a branch");
		}

		// A line goes on either through next or through its choices. With choices, each choice
		// carries its own next.
		if (next != null && !choicesJson.isEmpty()) {
			p.error(where, "has both \"next\" and \"choices\": give each choice its own next");
		}
		List<Choice> choices = new ArrayList<>();
		Set<String> choiceIds = new HashSet<>();
		for (int i = 0; i < choicesJson.size(); i++) {
			String at = where + ".choices[" + i + "]";
			JsonObject c = p.asObject(choicesJson.get(i), at);
			if (c == null) {
				continue;
			}
			p.onlyFields(c, at, CHOICE_FIELDS);
			String cid = p.string(c, at, "id", false);
			// An unnamed choice takes its position as id, so the third choice gets "2" and the key
			// dialogue.<ns>.<path>.greeting.choice.2. An explicit id "2" on another choice then
			// clashes and is reported as a duplicate.
			if (cid == null) {
				cid = Integer.toString(i);
			} else if (!cid.matches("[a-z0-9_]+")) {
				p.error(at + ".id", "choice ids use only a-z, 0-9 and _");
			}
			if (!choiceIds.add(cid)) {
				p.error(at + ".id", "two choices of this node share the id '" + cid + "'");
			}
			String ctext = p.string(c, at, "text", true);
			StoryHooks.Condition cond = StoryHooks.conditions(p.array(c, at, "if", false), at + ".if", p);
			List<StoryHooks.Effect> ceffects = StoryHooks.effects(p.array(c, at, "effects", false), at + ".effects", p);
			String cnext = p.string(c, at, "next", false);
			// A choice without text is reported and left out, so each later choice moves up one
			// button.
			if (ctext != null) {
				choices.add(new Choice(base + "." + name + ".choice." + cid, ctext, cond, ceffects, cnext));
			}
		}
		// This counts the choices actually kept, not the entries in the file.
		if (choices.size() > 9) {
			// Keys 1-9 index the buttons; a 10th would have no key to press.
			p.error(where + ".choices", "at most 9 choices (keys 1-9 pick them), found " + choices.size());
		}

		return new Node(
			name,
			p.string(n, where, "speaker", false),
			texture(p, n, where, "portrait"),
			text,
			effects,
			next,
			List.copyOf(choices),
			List.copyOf(branch)
		);
	}

	private static @Nullable Identifier texture(Problems p, JsonObject json, String where, String key) {
		String s = p.string(json, where, key, false);
		if (s == null) {
			return null;
		}
		Identifier id = StoryData.parseId(s);
		if (id == null) {
			p.error(Problems.join(where, key), "'" + s + "' is not a valid resource id");
		} else if (!id.getPath().endsWith(".png")) {
			p.error(Problems.join(where, key), "should be a .png path such as " + "pelvanor_tempest:textures/gui/portrait/goblin_elder.png");
		}
		return id;
	}
}
