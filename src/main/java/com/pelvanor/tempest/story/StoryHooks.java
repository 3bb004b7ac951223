/*
 * Registries that turn JSON objects into player tests (conditions) and dialogue actions (effects),
 * keyed by each object's "type" string and reporting every problem to a Problems sink under a path
 * such as where + "[i]". conditions() folds an array into a single AND test, and condition() looks
 * up one factory and applies the optional "not" field. effects() builds an immutable list that
 * run() applies in order to one shared Context, which collects requests to end the dialogue, open
 * another one, or act after closing. The built-in types are registered by the static initializer
 * when the class is first loaded.
 */
package com.pelvanor.tempest.story;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * The Condition/Effect registries. The built-in cutscene effect only calls the server-only CutsceneBridge from
 * inside a lambda that runs when the effect fires.
 */
public final class StoryHooks {
    /**
     * Not instantiable; everything here is static.
     */
    private StoryHooks() {}

    @FunctionalInterface
    public interface Condition {
        boolean test(ServerPlayer player);
    }

    @FunctionalInterface
    public interface Effect {
        void apply(Context context);
    }

    /** Mutable sink handed to effects: the dialogue they ran in asking to open another node/dialogue, close, or
     *  run something AFTER the screen closes. Server-only. */
    public static final class Context {
        /**
         * The player whose story state the effects read and change.
         */
        public final ServerPlayer player;
        /**
         * Package-private request fields, so only code in this package can read them back after
         * run.
         */
        boolean endDialogue;
        /**
         * Only the last openDialogue call is kept, because each call overwrites both this and
         * openNode.
         */
        @Nullable Identifier openDialogue;
        @Nullable String openNode;
        /**
         * Actions are kept in the order they were queued.
         */
        final List<Runnable> afterClose = new ArrayList<>();

        public Context(ServerPlayer player) {
            this.player = player;
        }

        public void endDialogue() {
            endDialogue = true;
        }

        /** Close the dialogue first, then run this (e.g. play a cutscene). Implies endDialogue. */
        public void afterClose(Runnable action) {
            // Queuing an action also requests closing, so the dialogue screen is shut before the
            // action is meant to happen.
            endDialogue = true;
            afterClose.add(action);
        }

        /**
         * Does not set endDialogue; node may be null.
         */
        public void openDialogue(Identifier dialogue, @Nullable String node) {
            openDialogue = dialogue;
            openNode = node;
        }
    }

    @FunctionalInterface
    public interface ConditionFactory {
        @Nullable Condition parse(JsonObject json, String where, Problems problems);
    }

    @FunctionalInterface
    public interface EffectFactory {
        @Nullable Effect parse(JsonObject json, String where, Problems problems);
    }

    /**
     * TreeMap keeps keys sorted, so the "known:" list in unknown-type errors comes out
     * alphabetical.
     */
    private static final Map<String, ConditionFactory> CONDITIONS = new TreeMap<>();
    private static final Map<String, EffectFactory> EFFECTS = new TreeMap<>();

    /** Other mods register their own types the same way (the built-ins are registered first, when this class
     *  loads). Re-registering a type replaces it. */
    public static void condition(String type, ConditionFactory factory) {
        // The static initializer uses this too, so a later call with a built-in name such as
        // "flag" overrides the built-in.
        CONDITIONS.put(type, factory);
    }

    public static void effect(String type, EffectFactory factory) {
        EFFECTS.put(type, factory);
    }

    /** An array of conditions = their AND (an empty array passes — "no requirements"). */
    public static Condition conditions(JsonArray array, String where, Problems problems) {
        // Entries that are not objects or fail to parse are reported and skipped, not fatal.
        List<Condition> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            String at = where + "[" + i + "]";
            JsonObject json = problems.asObject(array.get(i), at);
            if (json == null) continue;
            Condition c = condition(json, at, problems);
            if (c != null) list.add(c);
        }
        // Because bad entries are dropped, an array like [{"type":"nope"}] reports an error and
        // then passes every player.
        if (list.isEmpty()) return player -> true;
        // A lone condition is returned unwrapped.
        if (list.size() == 1) return list.getFirst();
        return player -> {
            // Stops at the first false, so later conditions are not evaluated.
            for (Condition c : list) if (!c.test(player)) return false;
            return true;
        };
    }

    /** One condition; null (already reported) if unusable. */
    public static @Nullable Condition condition(JsonObject json, String where, Problems problems) {
        String type = problems.string(json, where, "type", true);
        // Nothing more to check without a type.
        if (type == null) return null;
        ConditionFactory factory = CONDITIONS.get(type);
        if (factory == null) {
            problems.error(Problems.join(where, "type"),
                    "no condition called '" + type + "' (known: " + String.join(", ", CONDITIONS.keySet()) + ")");
            return null;
        }
        // The factory sees the whole object, including "type" and "not", which is why each
        // built-in lists both among its allowed fields.
        Condition c = factory.parse(json, where, problems);
        if (c == null) return null;
        // Negation wraps whatever the factory returned, so every condition type supports "not"
        // without handling it itself; it defaults to false.
        if (problems.bool(json, where, "not", false)) {
            Condition inner = c;
            return player -> !inner.test(player);
        }
        return c;
    }

    /**
     * Same per-entry skipping as conditions, but the result is a list, not a combined test,
     * because effects run one after another.
     */
    public static List<Effect> effects(JsonArray array, String where, Problems problems) {
        List<Effect> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            String at = where + "[" + i + "]";
            JsonObject json = problems.asObject(array.get(i), at);
            if (json == null) continue;
            String type = problems.string(json, at, "type", true);
            if (type == null) continue;
            EffectFactory factory = EFFECTS.get(type);
            if (factory == null) {
                problems.error(Problems.join(at, "type"),
                        "no effect called '" + type + "' (known: " + String.join(", ", EFFECTS.keySet()) + ")");
                continue;
            }
            Effect e = factory.parse(json, at, problems);
            if (e != null) list.add(e);
        }
        // Immutable copy, so callers cannot change a parsed effect list.
        return List.copyOf(list);
    }

    public static void run(List<Effect> effects, Context context) {
        // All effects share one Context; with two open_dialogue effects in a list, the second
        // one's target is what remains.
        for (Effect e : effects) e.apply(context);
    }

    // ---- built-in vocabulary ----

    static {
        condition("flag", (json, where, p) -> {
            p.onlyFields(json, where, Set.of("type", "not", "flag"));
            String flag = p.string(json, where, "flag", true);
            // The flag name is captured at parse time; the test reads the player's current flags
            // each time it runs.
            return flag == null ? null : player -> StoryState.hasFlag(player, flag);
        });
        condition("quest", (json, where, p) -> {
            p.onlyFields(json, where, Set.of("type", "not", "quest", "status"));
            Identifier quest = StoryData.ref(p, json, where, "quest", StoryData.Kind.QUEST, true);
            String status = p.string(json, where, "status", true);
            // Only these three strings are accepted, because the test compares
            // QuestLog.status(...) to the string with equals.
            if (status != null && !List.of("none", "active", "done").contains(status)) {
                p.error(Problems.join(where, "status"), "should be none, active or done, found '" + status + "'");
                return null;
            }
            // If either the quest reference or the status is unusable, the whole condition is
            // dropped.
            return quest == null || status == null ? null : player -> QuestLog.status(player, quest).equals(status);
        });
        condition("objective", (json, where, p) -> {
            p.onlyFields(json, where, Set.of("type", "not", "quest", "objective"));
            Identifier quest = StoryData.ref(p, json, where, "quest", StoryData.Kind.QUEST, true);
            String objective = p.string(json, where, "objective", true);
            return quest == null || objective == null ? null
                    : player -> QuestLog.objectiveDone(player, quest, objective);
        });
        condition("species", (json, where, p) -> {
            p.onlyFields(json, where, Set.of("type", "not", "species"));
            String id = p.string(json, where, "species", true);
            if (id == null) return null;
            Species species = null;
            // Linear scan over all Species values, matching on their id field.
            for (Species s : Species.values()) if (s.id.equals(id)) species = s;
            if (species == null) {
                p.error(Problems.join(where, "species"), "no race called '" + id + "'");
                return null;
            }
            // Copied into an effectively final local so the lambda can capture it.
            Species wanted = species;
            return player -> Reincarnation.species(player) == wanted;
        });
        condition("all", (json, where, p) -> {
            p.onlyFields(json, where, Set.of("type", "not", "of"));
            // Delegates to conditions(), so an empty or fully invalid "of" array passes every
            // player.
            return conditions(p.array(json, where, "of", true), Problems.join(where, "of"), p);
        });
        condition("any", (json, where, p) -> {
            p.onlyFields(json, where, Set.of("type", "not", "of"));
            JsonArray of = p.array(json, where, "of", true);
            List<Condition> list = new ArrayList<>();
            // Unlike "all", an empty or fully invalid "of" makes this fail for every player, since
            // the loop finds nothing true.
            for (int i = 0; i < of.size(); i++) {
                String at = Problems.join(where, "of") + "[" + i + "]";
                JsonObject o = p.asObject(of.get(i), at);
                // Non-object entries are reported by asObject and skipped.
                Condition c = o == null ? null : condition(o, at, p);
                if (c != null) list.add(c);
            }
            // Stops at the first condition that passes.
            return player -> {
                for (Condition c : list) if (c.test(player)) return true;
                return false;
            };
        });

        effect("set_flag", (json, where, p) -> {
            p.onlyFields(json, where, Set.of("type", "flag"));
            String flag = p.string(json, where, "flag", true);
            // StoryState.setFlag does no attachment write when the flag already has the requested
            // value.
            return flag == null ? null : ctx -> StoryState.setFlag(ctx.player, flag, true);
        });
        effect("clear_flag", (json, where, p) -> {
            p.onlyFields(json, where, Set.of("type", "flag"));
            String flag = p.string(json, where, "flag", true);
            // Same as set_flag with false, which removes the name from the player's flag list.
            return flag == null ? null : ctx -> StoryState.setFlag(ctx.player, flag, false);
        });
        effect("start_quest", (json, where, p) -> {
            p.onlyFields(json, where, Set.of("type", "quest"));
            Identifier quest = StoryData.ref(p, json, where, "quest", StoryData.Kind.QUEST, true);
            // Starting, objective and completion changes are all delegated to QuestLog, which
            // holds the quest rules.
            return quest == null ? null : ctx -> QuestLog.start(ctx.player, quest);
        });
        effect("complete_objective", (json, where, p) -> {
            p.onlyFields(json, where, Set.of("type", "quest", "objective"));
            Identifier quest = StoryData.ref(p, json, where, "quest", StoryData.Kind.QUEST, true);
            String objective = p.string(json, where, "objective", true);
            return quest == null || objective == null ? null
                    : ctx -> QuestLog.completeObjective(ctx.player, quest, objective);
        });
        effect("complete_quest", (json, where, p) -> {
            p.onlyFields(json, where, Set.of("type", "quest"));
            Identifier quest = StoryData.ref(p, json, where, "quest", StoryData.Kind.QUEST, true);
            return quest == null ? null : ctx -> QuestLog.complete(ctx.player, quest);
        });
        effect("open_dialogue", (json, where, p) -> {
            p.onlyFields(json, where, Set.of("type", "dialogue", "node"));
            Identifier dialogue = StoryData.ref(p, json, where, "dialogue", StoryData.Kind.DIALOGUE, true);
            // "node" is optional; a null node is passed through to openDialogue unchanged.
            String node = p.string(json, where, "node", false);
            return dialogue == null ? null : ctx -> ctx.openDialogue(dialogue, node);
        });
        effect("end_dialogue", (json, where, p) -> {
            p.onlyFields(json, where, Set.of("type"));
            // A method reference fits Effect because Context.endDialogue takes no arguments beyond
            // the receiver.
            return Context::endDialogue;
        });
        effect("cutscene", (json, where, p) -> {
            p.onlyFields(json, where, Set.of("type", "id"));
            // The reference is looked up with a false last argument, unlike the quest and dialogue
            // references above.
            Identifier cutscene = StoryData.ref(p, json, where, "id", StoryData.Kind.CUTSCENE, false);
            if (cutscene == null) return null; // unusable cutscene reference: no effect
            // played only after the dialogue has closed
            return ctx -> ctx.afterClose(() -> CutsceneBridge.play(ctx.player, cutscene));
        });
    }

    /** Loading this class registers the built-ins. */
    static void bootstrap() {}
}
