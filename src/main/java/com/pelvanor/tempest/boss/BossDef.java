/*
 * Turns one boss's JSON into an immutable record that describes its phases, arena, scaling, damage
 * rules, loot and first-kill reward. parse adds every problem it finds to the caller's list and
 * returns a def only when that list is empty. The nested records hold the rules in use during the
 * fight: Trigger.met decides when a phase moves on, and rule picks the damage rule for a hit.
 * Phase lookups clamp their index, which relies on parse never building a def with no phases.
 */
package com.pelvanor.tempest.boss;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvanor.tempest.skill.Skill;
import com.pelvanor.tempest.skill.SkillDamageSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jspecify.annotations.Nullable;

/** A boss, as data, parsed from JSON. */
public record BossDef(
        Identifier id,
        /** Lang key for the name. */
        String name,
        String subtitle,
        /** One of DANGER, or "" where unclassified. */
        String danger,
        /** Lowercased on parse, or "" where unclassified. */
        String dangerLevel,
        String ep,
        float health,
        List<Phase> phases,
        /** The intro cutscene, or null for none. */
        @Nullable Identifier intro,
        /** How long the boss waits for its intro, in ticks. */
        int introTicks,
        double introRadius,
        double arenaRadius,
        int resetAfter,
        double leaveMargin,
        double healthPerPlayer,
        double maxMultiplier,
        int addsPerPlayer,
        List<DamageRule> damage,
        @Nullable ResourceKey<LootTable> loot,
        double minShare,
        @Nullable Identifier advancement,
        String firstKillVoice,
        int staggerTicks,
        boolean breaksBlocks,
        String music) {

    /**
     * damageTaken and damageWhileAdds default to 1 in parse, and invulnerableWhileAdds defaults to
     * false.
     */
    public record Phase(
            String id,
            List<Trigger> next,
            float damageTaken,
            float damageWhileAdds,
            boolean invulnerableWhileAdds,
            String voice) {}

    /**
     * trigger sets only the field that its kind reads. The other fields stay 0 or "".
     */
    public record Trigger(Kind kind, float health, int ticks, String event) {
        public enum Kind { HEALTH_BELOW, ADDS_DEAD, AFTER_TICKS, EVENT }

        /**
         * HEALTH_BELOW is strict, so health_below 0.5 is not met at a share of exactly 0.5. EVENT
         * compares through event.equals, so a null raised never matches.
         */
        public boolean met(float healthShare, boolean addsDead, int ticksInPhase, @Nullable String raised) {
            return switch (kind) {
                case HEALTH_BELOW -> healthShare < health;
                case ADDS_DEAD -> addsDead;
                case AFTER_TICKS -> ticksInPhase >= ticks;
                case EVENT -> event.equals(raised);
            };
        }
    }

    public record DamageRule(String id, List<ResourceKey<DamageType>> types, List<TagKey<DamageType>> tags,
                             List<Skill> skills, float factor) {
        /**
         * A rule matches when any one check passes. The skill list is checked first, then the
         * exact damage types, then the tags.
         */
        public boolean matches(DamageSource source) {
            if (source instanceof SkillDamageSource s && skills.contains(s.skill)) return true;
            for (ResourceKey<DamageType> t : types) if (source.is(t)) return true;
            for (TagKey<DamageType> t : tags) if (source.is(t)) return true;
            return false;
        }
    }

    /** The first rule a piece of damage matches, or null if it matches none. */
    public @Nullable DamageRule rule(DamageSource source) {
        // Rules are tried in JSON order, so a broad tag rule placed before a narrower one takes
        // every hit they share.
        for (DamageRule r : damage) if (r.matches(source)) return r;
        return null;
    }

    /**
     * Out-of-range indexes are clamped: -1 gives the first phase and 7 on a three-phase boss gives
     * the last. An empty phase list would make Math.clamp throw, which parse prevents.
     */
    public Phase phase(int index) { return phases.get(Math.clamp(index, 0, phases.size() - 1)); }
    /** Lang key for the phase at the given index. */
    public String phaseKey(int index) {
        // For example, id pelvanor_tempest:orc_lord with phase id rage gives
        // boss.pelvanor_tempest.orc_lord.phase.rage.
        return "boss." + id.getNamespace() + "." + id.getPath() + ".phase." + phase(index).id();
    }

    /**
     * The only top-level keys allowed. "comment" lets the JSON carry notes, and any other key is
     * reported as an unknown field.
     */
    private static final List<String> TOP = List.of(
            "comment", "name", "subtitle", "danger", "danger_level", "ep", "health", "phases", "intro",
            "arena", "scaling", "damage", "loot", "first_kill", "stagger_ticks", "breaks_blocks", "music");

    /** The danger classes a boss may have. */
    static final List<String> DANGER = List.of("E", "D", "C", "B", "B+", "A-", "A", "Special A", "S", "Special S", "Million");

    /**
     * Parsing continues after a problem so that one pass reports them all. It returns null if the
     * list holds any entry, including entries the caller had added before the call. Values of the
     * wrong JSON type, such as an array where an object is read, throw from Gson instead of being
     * reported.
     */
    public static @Nullable BossDef parse(Identifier id, JsonObject json, List<String> problems) {
        for (String k : json.keySet()) if (!TOP.contains(k)) problems.add(k + ": unknown field");

        // With no name, the lang key is built from the id, for example
        // entity.pelvanor_tempest.orc_lord.
        String name = str(json, "name", "entity." + id.getNamespace() + "." + id.getPath());
        String subtitle = str(json, "subtitle", "");
        String danger = str(json, "danger", "");
        if (!danger.isEmpty() && !DANGER.contains(danger)) problems.add("danger: '" + danger + "' is not a danger class " + DANGER);
        String level = str(json, "danger_level", "");
        String ep = str(json, "ep", "");
        float health = json.has("health") ? json.get("health").getAsFloat() : 0;
        // Written as !(health > 0) so that 0, negative numbers and NaN are all reported.
        if (!(health > 0)) problems.add("health: missing or not above 0");

        List<Phase> phases = new ArrayList<>();
        // A "phases" value that is missing or not an array counts as empty and is reported.
        JsonArray ph = json.has("phases") && json.get("phases").isJsonArray() ? json.getAsJsonArray("phases") : new JsonArray();
        if (ph.isEmpty()) problems.add("phases: at least one phase is needed");
        for (int i = 0; i < ph.size(); i++) {
            String where = "phases[" + i + "]";
            JsonObject o = ph.get(i).getAsJsonObject();
            for (String k : o.keySet()) if (!List.of("comment", "id", "next", "damage_taken", "damage_while_adds", "invulnerable_while_adds", "voice").contains(k))
                problems.add(where + "." + k + ": unknown field");
            List<Trigger> next = new ArrayList<>();
            if (o.has("next")) for (JsonElement t : o.getAsJsonArray("next")) {
                Trigger tr = trigger(t.getAsJsonObject(), where + ".next", problems);
                if (tr != null) next.add(tr);
            }
            // A trigger that failed to parse does not count here. Only the last phase may have no
            // way to move on.
            if (next.isEmpty() && i < ph.size() - 1) problems.add(where + ".next: a phase before the last needs a trigger");
            // A phase without an id is named by its index, for example phases[2] becomes "phase2".
            phases.add(new Phase(str(o, "id", "phase" + i), List.copyOf(next),
                    fl(o, "damage_taken", 1), fl(o, "damage_while_adds", 1),
                    o.has("invulnerable_while_adds") && o.get("invulnerable_while_adds").getAsBoolean(),
                    str(o, "voice", "")));
        }

        Identifier intro = null;
        int introTicks = 0;
        // These defaults apply when there is no intro. introTicks stays 0 and the radius is 48
        // blocks.
        double introRadius = 48;
        if (json.has("intro")) {
            JsonObject o = json.getAsJsonObject("intro");
            intro = Identifier.tryParse(str(o, "cutscene", ""));
            if (intro == null) problems.add("intro.cutscene: not an id");
            introTicks = o.has("ticks") ? o.get("ticks").getAsInt() : 0;
            // Once an intro is given, its ticks must be above 0. A missing "ticks" gives 0 and is
            // reported.
            if (introTicks <= 0) problems.add("intro.ticks: how long the boss waits for its intro (ticks, above 0)");
            introRadius = o.has("radius") ? o.get("radius").getAsDouble() : 48;
        }

        // A missing arena object becomes an empty one, so the defaults apply: radius 32,
        // reset_after 600 and leave_margin 16.
        JsonObject arena = json.has("arena") ? json.getAsJsonObject("arena") : new JsonObject();
        double radius = arena.has("radius") ? arena.get("radius").getAsDouble() : 32;
        int reset = arena.has("reset_after") ? arena.get("reset_after").getAsInt() : 600;
        double margin = arena.has("leave_margin") ? arena.get("leave_margin").getAsDouble() : 16;

        // The scaling defaults are 0.6 health per player, a maximum multiplier of 4 and 1 add per
        // player.
        JsonObject scaling = json.has("scaling") ? json.getAsJsonObject("scaling") : new JsonObject();
        double perPlayer = scaling.has("health_per_player") ? scaling.get("health_per_player").getAsDouble() : 0.6;
        double maxMult = scaling.has("max_multiplier") ? scaling.get("max_multiplier").getAsDouble() : 4;
        int addsPer = scaling.has("adds_per_player") ? scaling.get("adds_per_player").getAsInt() : 1;

        // Rules keep JSON order, which rule relies on. An unnamed rule is called "rule" plus its
        // index, so the third unnamed rule is rule2, while problem messages show "?" for it.
        List<DamageRule> damage = new ArrayList<>();
        if (json.has("damage")) for (JsonElement e : json.getAsJsonArray("damage")) {
            JsonObject o = e.getAsJsonObject();
            List<ResourceKey<DamageType>> types = new ArrayList<>();
            List<TagKey<DamageType>> tags = new ArrayList<>();
            List<Skill> skills = new ArrayList<>();
            if (o.has("types")) for (JsonElement t : o.getAsJsonArray("types")) {
                String s = t.getAsString();
                // A leading "#" marks a damage-type tag: "#ns:path" becomes a tag key, and
                // "ns:path" becomes an exact type key.
                Identifier tid = Identifier.tryParse(s.startsWith("#") ? s.substring(1) : s);
                if (tid == null) { problems.add("damage." + str(o, "id", "?") + ".types: '" + s + "' is not an id"); continue; }
                if (s.startsWith("#")) tags.add(TagKey.create(Registries.DAMAGE_TYPE, tid));
                else types.add(ResourceKey.create(Registries.DAMAGE_TYPE, tid));
            }
            if (o.has("skills")) for (JsonElement t : o.getAsJsonArray("skills")) {
                // Unknown skill ids are reported and skipped, so the remaining skills of the rule
                // are still checked.
                Skill skill = Skill.byId(t.getAsString());
                if (skill == null) { problems.add("damage." + str(o, "id", "?") + ".skills: no skill '" + t.getAsString() + "'"); continue; }
                skills.add(skill);
            }
            damage.add(new DamageRule(str(o, "id", "rule" + damage.size()), List.copyOf(types), List.copyOf(tags),
                    List.copyOf(skills), fl(o, "factor", 1)));
        }

        ResourceKey<LootTable> loot = null;
        // minShare is 0.05 unless loot.min_share sets it, even when there is no loot section.
        double minShare = 0.05;
        if (json.has("loot")) {
            JsonObject o = json.getAsJsonObject("loot");
            Identifier t = Identifier.tryParse(str(o, "table", ""));
            if (t == null) problems.add("loot.table: not an id");
            else loot = ResourceKey.create(Registries.LOOT_TABLE, t);
            if (o.has("min_share")) minShare = o.get("min_share").getAsDouble();
        }

        Identifier adv = null;
        String voice = "";
        // first_kill is optional. Without it there is no advancement and the voice is "".
        if (json.has("first_kill")) {
            JsonObject o = json.getAsJsonObject("first_kill");
            if (o.has("advancement")) {
                adv = Identifier.tryParse(o.get("advancement").getAsString());
                if (adv == null) problems.add("first_kill.advancement: not an id");
            }
            voice = str(o, "voice", "");
        }

        int stagger = json.has("stagger_ticks") ? json.get("stagger_ticks").getAsInt() : 0;
        // Blocks are broken unless breaks_blocks is present and false. Music defaults to
        // "boss_battle" and stagger to 0 ticks.
        boolean breaks = !json.has("breaks_blocks") || json.get("breaks_blocks").getAsBoolean();
        String music = str(json, "music", "boss_battle");

        if (!problems.isEmpty()) return null;
        // dangerLevel is lowercased with Locale.ROOT, so the server's locale cannot change the
        // result.
        return new BossDef(id, name, subtitle, danger, level.toLowerCase(Locale.ROOT), ep, health,
                List.copyOf(phases), intro, introTicks, introRadius, radius, reset, margin, perPlayer,
                maxMult, addsPer, List.copyOf(damage), loot, minShare, adv, voice, stagger,
                breaks, music);
    }

    /**
     * Keys are tested in a fixed order and the first one present wins, so an object holding both
     * health_below and after_ticks becomes HEALTH_BELOW.
     */
    private static @Nullable Trigger trigger(JsonObject o, String where, List<String> problems) {
        if (o.has("health_below"))
            return new Trigger(Trigger.Kind.HEALTH_BELOW, o.get("health_below").getAsFloat(), 0, "");
        if (o.has("adds_dead")) return new Trigger(Trigger.Kind.ADDS_DEAD, 0, 0, "");
        if (o.has("after_ticks"))
            return new Trigger(Trigger.Kind.AFTER_TICKS, 0, o.get("after_ticks").getAsInt(), "");
        if (o.has("event")) return new Trigger(Trigger.Kind.EVENT, 0, 0, o.get("event").getAsString());
        problems.add(where + ": a trigger is one of health_below, adds_dead, after_ticks, event");
        return null;
    }

    /**
     * Objects, arrays and JSON null are not primitives, so they fall back to the default rather
     * than throwing.
     */
    private static String str(JsonObject o, String k, String def) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : def;
    }

    /**
     * Unlike str, there is no type check, so a value that Gson cannot read as a float throws.
     */
    private static float fl(JsonObject o, String k, float def) {
        return o.has(k) ? o.get(k).getAsFloat() : def;
    }
}
