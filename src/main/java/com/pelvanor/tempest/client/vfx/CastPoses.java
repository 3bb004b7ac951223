package com.pelvanor.tempest.client.vfx;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelvanor.tempest.client.species.SpeciesClips;
import com.pelvanor.tempest.client.species.StatureSolver;
import com.pelvanor.tempest.skill.Skill;

import java.util.EnumMap;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Per-skill body language: when a skill fires, a short pose is blended onto
 * the humanoid model in third person and a matching shift is applied to the
 * first-person hand, both easing in and out over the cast.
 *
 * <p>Each skill maps to one of the reusable {@link Style}s, or to an
 * animation clip named by its archetype when one is available.
 *
 * <p>One active cast per entity; a new cast replaces the old. Timed off the
 * client tick.
 */
public final class CastPoses {
    private CastPoses() {}

    /** Render-state key carrying the cast snapshot for the third-person render. */
    public static final RenderStateDataKey<Active> KEY =
            RenderStateDataKey.create(() -> "pelvanor_tempest:cast_pose");

    public enum Style {
        PRAY, RAISE, THRUST, THRUST_BOTH, POINT_UP, SWEEP,
        STOMP, ROAR, HOWL, CLAW, BOW, THROW, SPREAD,
        SUMMON, DASH, SPIN, BITE, FLAP, CROSS, SENSE, SMITH, BREATH,
        /** Wind-up and punch; Void Fist punches twice. */
        PUNCH,
        /** Both fists raised overhead, then slammed down. */
        SLAM,
        /** Arms swept back with a forward lean. */
        LASH,
        /** Sink into the ground and surface again; the depth comes from {@link #sinkDepth}. */
        SINK,
        /** Spinning side kick. */
        KICK,
        /** Roar wind-up merging into a two-hand thrust. */
        ROAR_THRUST
    }

    public record Active(Skill skill, Style style, float progress, float time) {}

    private record Anim(Skill skill, Style style, long start, int ticks) {}

    private static final java.util.Map<Integer, Anim> ANIMS = new java.util.HashMap<>();
    /**
     * Counts client ticks. Only tick() advances it, and casts are timed from it.
     */
    private static long now;

    /** Debug override: forced progress while &gt;= 0, else -1. */
    public static volatile float debugProgress = -1f;

    /** Begin a cast animation. */
    static void start(int entityId, int skillOrdinal, int ticks) {
        Skill[] all = Skill.values();
        // A negative entity id or an out-of-range skill ordinal is dropped without effect.
        if (entityId < 0 || skillOrdinal < 0 || skillOrdinal >= all.length) return;
        Skill skill = all[skillOrdinal];
        // A cast lasts at least 6 ticks. This also keeps time / a.ticks in active() from dividing
        // by zero. put() replaces any cast already playing on the entity.
        ANIMS.put(entityId, new Anim(skill, style(skill), now, Math.max(6, ticks)));
    }

    /** Advance one client tick. */
    static void tick() {
        ++now;
        // While the debug override is active, nothing expires, so the forced pose stays on screen.
        // Otherwise a cast started at now = 100 with 20 ticks is removed when now reaches 121.
        if (debugProgress < 0f) ANIMS.values().removeIf(a -> now - a.start > a.ticks);
    }

    /** Debug-GUI entry point: play a cast on this entity right now. */
    public static void debugStart(int entityId, Skill skill, int ticks) {
        start(entityId, skill.ordinal(), ticks);
    }

    /**
     * Drops every playing cast; the archetype and shared-pack caches stay.
     */
    static void clear() { ANIMS.clear(); }

    // ─── clip archetypes ───────────────────────────────

    /**
     * Which animation clip (archetype name, e.g. {@code "slash"}) plays for a
     * skill. Defaults via {@link #defaultArchetype}; overridable per skill via
     * {@code animations/cast_map.json} in the mod's resources
     * ({@code {"skills":{"<skill id>":"<clip>"}}}).
     */
    public static String archetype(Skill skill) {
        // The map is built once and kept. Nothing here resets archetypes, and clear() leaves it
        // alone, so cast_map.json is read at most once.
        var map = archetypes;
        if (map == null) {
            EnumMap<Skill, String> m = new EnumMap<>(Skill.class);
            for (Skill s : Skill.values()) m.put(s, defaultArchetype(s));
            // Overrides are written over the defaults. If reading fails, every skill not yet
            // overridden keeps its default.
            readMap(m); // read once, then cached
            archetypes = map = m;
        }
        return map.get(skill);
    }

    /** Built-in fallback: a few skills by name, the rest by their motion style. */
    static String defaultArchetype(Skill skill) {
        return switch (skill) {
            case BLACK_FLAME, HELL_FLARE, GRAVITY_COLLAPSE, CURSE_BIND, TEMPTATION,
                 BLOOD_RAY, BEELZEBUB, STARVED, CHAOS_EATER, MIASMA -> "curse";
            case DISINTEGRATION, LABYRINTH_PRISON, ELEMENTAL_BARRAGE, FAIRY_DUST -> "ultimate";
            // This inner switch is an expression with no default, so every Style must have a case
            // here. A new Style will not compile until one is added.
            default -> switch (style(skill)) {
                case PRAY -> "pray";
                case RAISE -> "ultimate";
                case THRUST, THRUST_BOTH -> "beam";
                case POINT_UP -> "point";
                case SWEEP -> "slash";
                case STOMP, SLAM -> "slam";
                case ROAR, HOWL, BREATH, ROAR_THRUST -> "roar";
                case CLAW, BITE -> "claw";
                case BOW -> "bow";
                case THROW -> "throw";
                case SPREAD -> "ultimate";
                case SUMMON -> "summon";
                case DASH -> "dash";
                case SPIN -> "spin";
                case FLAP -> "flap";
                case CROSS -> "aura";
                case SENSE -> "sense";
                case SMITH -> "smith";
                case PUNCH -> "punch";
                case LASH -> "lash";
                case SINK -> "sink";
                case KICK -> "kick";
            };
        };
    }

    /**
     * Which clip a cast should play: the species' own take on the archetype,
     * else its cast style's shared pack, else the common {@code _cast} pack;
     * retried with the built-in archetype when an override names a missing
     * clip. Null when none has it (the caller then uses the procedural
     * {@link #style} pose).
     */
    public static SpeciesClips.@Nullable Clip clip(Active a, @Nullable SpeciesClips form) {
        String name = archetype(a.skill());
        var clip = find(name, form);
        if (clip == null) {
            String def = defaultArchetype(a.skill());
            // The retry only happens when the override differs from the built-in name, so the same
            // lookup is never done twice.
            if (!def.equals(name)) clip = find(name = def, form);
        }
        return clip;
    }

    /**
     * Lookup order is the species' own clip, then the shared pack for its cast style, then the
     * common pack. A null form skips straight to the common pack.
     */
    private static SpeciesClips.@Nullable Clip find(String name, @Nullable SpeciesClips form) {
        if (form != null) {
            var own = form.cast(name);
            if (own != null) return own;
            String style = form.castStyle();
            if (style != null) {
                var flavour = shared(style).cast(name);
                if (flavour != null) return flavour;
            }
        }
        return shared("").cast(name);
    }

    /** Smooth in/out envelope: swells in quickly, holds, eases back out. */
    public static float weight(Active a) { return weight(a.progress()); }

    /** The envelope over a raw progress. */
    public static float weight(float p) {
        // The envelope rises over the first 8% of progress and falls over the last 16%, with each
        // side smoothstepped. Example: p = 0.04 gives 0.5, p = 0.5 gives 1, and p = 0.96 gives out
        // = 0.25, which smoothsteps to about 0.156.
        float in  = Draw.clamp01(p / 0.08f);
        float out = Draw.clamp01((1f - p) / 0.16f);
        in  = in * in * (3f - 2f * in);
        out = out * out * (3f - 2f * out);
        return Math.min(in, out);
    }

    private static final java.util.Map<String, SpeciesClips> SHARED = new java.util.HashMap<>();

    /** Shared pack by style key: {@code ""} loads {@code _cast}, anything else
     * {@code _cast_<style>}; cached after the first load. */
    private static SpeciesClips shared(String style) {
        var c = SHARED.get(style);
        if (c == null) {
            // The empty key loads "_cast"; any other key loads "_cast_" followed by the style.
            c = SpeciesClips.loadFixed(style.isEmpty() ? "_cast" : "_cast_" + style);
            SHARED.put(style, c);
        }
        return c;
    }

    /** Lazily built skill → archetype name map. */
    private static java.util.@Nullable Map<Skill, String> archetypes;

    private static void readMap(java.util.Map<Skill, String> out) {
        var id = com.pelvanor.tempest.PelvanorTempest.id("animations/cast_map.json");
        try {
            var res = net.minecraft.client.Minecraft.getInstance()
                    .getResourceManager().getResource(id);
            if (res.isEmpty()) return;
            try (var reader = res.get().openAsReader()) {
                JsonObject root = com.google.gson.JsonParser
                        .parseReader(reader).getAsJsonObject();
                // Both {"skills":{...}} and a flat object of skill id to clip name are accepted.
                JsonObject skills = root.has("skills")
                        ? root.getAsJsonObject("skills") : root;
                for (var e : skills.entrySet()) {
                    // UNKNOWN id → skip THAT entry, keep the rest
                    for (Skill s : Skill.values()) {
                        // Only primitive values are taken; arrays and objects are skipped. Each
                        // entry is matched by scanning every skill id.
                        if (s.id.equals(e.getKey()) && e.getValue().isJsonPrimitive())
                            out.put(s, e.getValue().getAsString());
                    }
                }
            }
        } catch (Exception ignored) {
            // no override json (or malformed) → built-in defaults for what's left
        }
    }

    /** The live cast pose for an entity, or null when none is playing. */
    public static @Nullable Active active(int entityId, float partialTick) {
        Anim a = ANIMS.get(entityId);
        if (a == null) return null;
        float debug = debugProgress;
        // Progress is capped at 1, but time is not. Example: debug 0.5 on a 20-tick cast gives
        // time 10.
        if (debug >= 0f) return new Active(a.skill, a.style, Math.min(1f, debug), debug * a.ticks);
        // partialTick gives sub-tick time. Example: start 100, now 110, partialTick 0.5, ticks 20
        // gives time 10.5 and progress 0.525.
        float time = (now - a.start) + partialTick;
        // This returns null as soon as the cast's time is used up, even before tick() removes the
        // entry.
        if (time > a.ticks) return null;
        return new Active(a.skill, a.style, Draw.clamp01(time / a.ticks), time);
    }

    // ─── styles ─────────────────────────────────────────────────────────

    static Style style(Skill s) {
        return switch (s) {
            case HEAL -> Style.PRAY;
            case HOLY_FIELD, DEATH_STORM, SKY_TEMPEST, BLOOD_MOON, BLESSING, LABYRINTH -> Style.RAISE;
            case BLACK_FLAME, HELL_FLARE, GRAVITY_COLLAPSE -> Style.THRUST;
            case TEMPTATION, STICKY_THREAD, FOX_FIRE, WASP_SWARM, ENTANGLE -> Style.THRUST;
            case CURSE_BIND, BLOOD_RAY -> Style.THRUST;
            case BEELZEBUB, STARVED, CHAOS_EATER, MIASMA, ELEMENTAL_BARRAGE, FAIRY_DUST -> Style.SPREAD;
            case DISINTEGRATION, LABYRINTH_PRISON -> Style.SPREAD;

            case WATER_BLADE, FEATHER_STORM, AERIAL_BLADE, OBORO -> Style.SWEEP;
            case TIDAL_WAVE, NUCLEAR_CANNON -> Style.THRUST_BOTH;
            case ARROW_STORM, BLACK_LIGHTNING, HERO_MAJESTY -> Style.POINT_UP;

            case EARTHSHAKER -> Style.STOMP;

            case BERSERK, DRAGON_FEAR, BEASTIFICATION, TITAN_FORM, ULTRASOUND -> Style.ROAR;
            case ORE_SENSE, MAGIC_SENSE -> Style.SENSE;
            case MASTER_SMITH -> Style.SMITH;
            case DRAGON_BREATH -> Style.BREATH;
            case COERCION -> Style.HOWL;

            case BEAST_CLAW -> Style.KICK;
            case SPIRIT_ARROW -> Style.BOW;
            case HURL -> Style.THROW;
            case RAISE_DEAD, DEATH_PALADIN, TAIL_BEASTS, GOBLIN_RIDER -> Style.SUMMON;
            case DEATH_STREAK -> Style.RAISE;
            case MELT_SLASH, INVISIBLE_BLADE, THUNDER_HEAVEN_EARTH, ROSA_ESPADA -> Style.SWEEP;
            case STORM_DRAGON -> Style.SUMMON;
            case UNIVERSAL_BARRIER, BODY_DOUBLE, HARDENING -> Style.CROSS;
            case MEAT_CRUSHER -> Style.SLAM;
            case LION_ROAR -> Style.ROAR_THRUST;
            case DRAGON_BODY -> Style.ROAR;
            case DRACONIC_BLAST, ROARING_LION_PUNCH, VOID_FIST -> Style.PUNCH;
            case MENTAL_CRUSH -> Style.SENSE;
            case NINE_TAIL_STRIKE -> Style.LASH;
            case SHADOW_MOTION -> Style.SINK;
            case WIND_CHAKRAM -> Style.THROW;
            case GARUDA_CLAW -> Style.CLAW;
            case MAELSTROM_BUSTER -> Style.SPIN;
            case DRAGON_DIVE, WIND_STEP, VENOM_STING, SPATIAL_MOTION -> Style.DASH;
            case VORTEX_CRASH -> Style.SPIN;
            case PREDATOR, BLOOD_DRAIN -> Style.BITE;
            case GALE -> Style.FLAP;
            case STEALTH, IRON_WALL, MIST_FORM, MIRAGE, BODY_ARMOR -> Style.CROSS;
            // passive buffs and senses
            case THOUGHT_ACCELERATION, SELF_REGENERATION, MALICE_PERCEPTION, STRENGTHEN, CORROSION,
                 ARMOR_FUSION, SCALE_ARMOR, ULTRA_SENSE, DRAGON_SCALES, MAGIC_RESISTANCE,
                 HEAT_SOURCE_PERCEPTION, ULTRA_SMELL, PACK_BOND, TALON_HANDS, PARALLEL_THOUGHT,
                 BEAST_DOMINATION, EXOSKELETON -> Style.SENSE;
            // Any skill not listed here gets the THRUST pose.
            default -> Style.THRUST;
        };
    }

    // ─── poses ──────────────────────────────────────────────────────────

    /** A target pose: part rotations in radians, or {@code NaN} = leave alone. */
    private static final class Target {
        /**
         * NaN on an axis makes blend() skip it, so that axis keeps the rotation the model already
         * has.
         */
        final float[] right = nan(), left = nan(), head = nan(), body = nan(),
                rightLeg = nan(), leftLeg = nan();
        private static float[] nan() { return new float[] {Float.NaN, Float.NaN, Float.NaN}; }
    }

    private static void set(float[] part, float x, float y, float z) {
        part[0] = x; part[1] = y; part[2] = z;
    }

    /**
     * Apply the cast to the third-person humanoid model: the archetype clip
     * when one exists, else the procedural style pose. Skipped for entities
     * on a custom rig.
     */
    public static void apply(HumanoidModel<?> model, HumanoidRenderState state, Active a) {
        if (StatureSolver.rigOf(state) != null) {
            // a custom rig plays its own cast
            return;
        }
        SpeciesClips.Clip clip = clip(a, null);
        if (clip == null) {
            // no clip: procedural style pose
            apply(model, a);
            return;
        }
        float w = weight(a);
        if (w > 0f) StatureSolver.castOnVanilla(model, clip, a.progress(), w);
    }

    public static void apply(HumanoidModel<?> model, Active a) {
        float p = a.progress();
        float w = Draw.window(p, 0f, 0.14f, 0.80f, 1f);
        if (w <= 0f) return;

        Target t = new Target();
        pose(a.style(), a.skill(), p, a.time(), t);
        // The yaw is read before blending, so the difference afterwards is only the twist this
        // pose adds.
        float bodyYaw = model.body.yRot; // to measure the torso turn this pose adds

        blend(model.rightArm, t.right, w);
        blend(model.leftArm,  t.left,  w);
        blend(model.head,     t.head,  w);
        blend(model.body,     t.body,  w);
        blend(model.rightLeg, t.rightLeg, w);
        blend(model.leftLeg,  t.leftLeg,  w);
        // The arms hang from pivots set off from the torso. Twisting the body without moving those
        // pivots would leave the shoulders behind.
        if (a.style() == Style.PUNCH) {
            // carry the arm pivots round with the torso twist
            float turn = model.body.yRot - bodyYaw;
            swingAbout(model.rightArm, turn);
            swingAbout(model.leftArm, turn);
        }
    }

    private static void blend(ModelPart part, float[] target, float w) {
        // Each set axis is lerped from its current rotation toward the target by w; w = 1 gives
        // exactly the target.
        if (!Float.isNaN(target[0])) part.xRot = Mth.lerp(w, part.xRot, target[0]);
        if (!Float.isNaN(target[1])) part.yRot = Mth.lerp(w, part.yRot, target[1]);
        if (!Float.isNaN(target[2])) part.zRot = Mth.lerp(w, part.zRot, target[2]);
    }

    /** Yaw the part's PIVOT about the body — carries its bone with it. */
    private static void swingAbout(ModelPart part, float turn) {
        // A zero turn leaves the pivot where it is, so the trig is skipped.
        if (turn == 0f) return;
        float c = Mth.cos(turn), s = Mth.sin(turn);
        float x = part.x, z = part.z;
        // This rotates the pivot's (x, z) about the vertical axis. Example: pivot x = -5, z = 0
        // with turn 0.3 becomes x of about -4.78 and z of about 1.48.
        part.x = x * c + z * s;
        part.z = z * c - x * s;
    }

    /**
     * Extra whole-body transform for the cast (hop, lean, spin, sink).
     * Skipped while a clip plays, except for the styles a clip cannot express.
     */
    public static void rotate(PoseStack pose, Active a) {
        float p = a.progress();
        float w = Draw.window(p, 0f, 0.14f, 0.80f, 1f);
        Style style = a.style();
        // a clip owns the body transform, except spins, kicks and sinking
        if (clip(a, null) != null && style != Style.SPIN && style != Style.KICK && style != Style.SINK) return;
        switch (style) {
            // The hop is not scaled by w, so its height follows the ramp alone, up to 0.12.
            case STOMP -> pose.translate(0f, 0.12f * Draw.hump(Draw.ramp(p, 0.1f, 0.5f)), 0f);
            case ROAR, HOWL, ROAR_THRUST -> pose.rotateDegrees(Axis.XP, -10f * w * Draw.ramp(p, 0.15f, 0.35f));
            case DASH, BITE, BREATH -> pose.rotateDegrees(Axis.XP, -22f * w);
            // The spin is not scaled by w. 720 degrees is two whole turns, so the body faces where
            // it began if the ease ends at 1.
            case SPIN -> pose.rotateDegrees(Axis.YP, -720f * Draw.easeInOut(p));
            case PUNCH -> pose.rotateDegrees(Axis.XP, -6f * w * punchOut(a.skill(), p));

            // Before the strike the lean is 6 degrees times the raise; as slamDown goes from 0 to
            // 1 it moves to -15 degrees. The result is scaled by w.
            case SLAM -> pose.rotateDegrees(Axis.XP, w * Mth.lerp(slamDown(p), 6f * slamUp(p), -15f));
            case LASH -> pose.rotateDegrees(Axis.XP, -20f * w * Draw.easeOut(Draw.ramp(p, 0f, 0.25f)));
            // creep down, then surface
            case SINK -> pose.translate(0f, -sinkDepth(a), 0f);
            case KICK -> {
                // The body makes one full turn between 0.06 and 0.42 of progress, with the tilt
                // rising and falling over roughly the same span.
                pose.rotateDegrees(Axis.YP, 360f * Draw.easeInOut(Draw.ramp(p, 0.06f, 0.42f)));
                pose.rotateDegrees(Axis.ZP, 18f * Draw.hump(Draw.ramp(p, 0.04f, 0.5f)));
            }
            default -> {}
        }
    }

    /** The slam's raise, 0 → 1. */
    private static float slamUp(float p) {
        return Draw.easeOut(Draw.ramp(p, 0f, 0.3f));
    }

    /** The slam's strike down, 0 → 1. */
    private static float slamDown(float p) {
        return Draw.easeIn(Draw.ramp(p, 0.3f, 0.44f));
    }

    /** The sink's down→surface progress shape. */
    private static float sunk(float p) {
        // The two halves switch at p = 0.5: the first eases down, the second eases back up.
        return p < 0.5f ? Draw.easeIn(Draw.ramp(p, 0f, 0.5f))
                        : 1f - Draw.easeOut(Draw.ramp(p, 0.5f, 1f));
    }

    /** How far the body sinks into the ground at this progress; 0 unless a SINK cast is playing. */
    public static float sinkDepth(@Nullable Active a) {
        // The depth is 2 times sunk, so the deepest point is 2 units below, at mid-cast. Any other
        // style, or no cast, gives 0.
        return a != null && a.style() == Style.SINK ? 2f * sunk(a.progress()) : 0f;
    }

    /** The punch wind-up, 0 → 1, shared by pose() and the hand. */
    private static float punchWind(float p) {
        return Draw.easeOut(Draw.ramp(p, 0f, 0.18f));
    }

    /** The arm's SHAPE on the punch track — 0 tucked → 1 extended. */
    private static float punchOut(Skill skill, float p) {
        // Void Fist punches, draws back, then punches again
        float out = Draw.easeIn(Draw.ramp(p, 0.18f, 0.30f));
        // Only Void Fist has the double track. Every other skill punches between 0.18 and 0.30 and
        // holds the arm out.
        if (skill != Skill.VOID_FIST) return out;
        if (p < 0.45f) return out;                               // first punch
        if (p < 0.60f) return 1f - Draw.easeInOut(Draw.ramp(p, 0.45f, 0.60f)); // draw back
        // The second punch runs from 0.60 to 0.70 and is then held out to the end.
        return Draw.easeIn(Draw.ramp(p, 0.60f, 0.70f));          // second punch
    }

    // ─── first-person motion ────────────────────────────────────────────

    /**
     * Shift the held-item render space for a hand in first person;
     * {@code k} = +1 right hand, −1 left. Uses the archetype clip when there
     * is one, else a procedural offset per style.
     */
    public static void firstPerson(PoseStack pose, Active a, int k) {
        SpeciesClips.Clip clip = clip(a, null);
        if (clip != null) {
            // Slot 14 is the main-hand bone. offHand() uses slot 15 with a slide.
            clipFirstPerson(pose, a, clip, k, 14, 0f);
            return;
        }
        float p = a.progress();
        float w = Draw.window(p, 0f, 0.14f, 0.80f, 1f);
        if (w <= 0f) return;
        float x = 0f, y = 0f, z = 0f;
        float pitch = 0f, yaw = 0f, roll = 0f;
        switch (a.style()) {
            case PRAY -> {
                float open = Draw.easeOut(Draw.ramp(p, 0.45f, 0.65f));
                // The hands start crossed toward the centre and end spread outward as open goes
                // from 0 to 1.
                x = -k * 0.22f * (1f - open) + k * 0.08f * open;
                y = 0.14f + 0.20f * open;
                z = 0.04f - 0.12f * open;
            }
            case RAISE -> {
                float up = Draw.easeOutBack(Draw.ramp(p, 0.00f, 0.35f));
                y = 0.36f * up;
                z = -0.12f * up;
                pitch = 25f * up;
            }
            case THRUST -> {
                float back = Draw.hump(Draw.ramp(p, 0.00f, 0.30f));
                float push = Draw.easeOut(Draw.ramp(p, 0.22f, 0.40f));
                x = -k * 0.14f * push;
                y = 0.10f * push - 0.05f * back;
                z = -0.32f * push + 0.12f * back;
                pitch = 12f * push;
            }
            case THRUST_BOTH -> {
                float push = Draw.easeOut(Draw.ramp(p, 0.30f, 0.45f));
                x = -k * 0.30f * push;
                y = 0.12f * push;
                z = -0.28f * push;
            }
            case POINT_UP -> {
                float up = Draw.easeOutBack(Draw.ramp(p, 0.00f, 0.30f));
                float down = Draw.easeInOut(Draw.ramp(p, 0.45f, 0.60f));
                x = -k * 0.05f;
                y = 0.55f * up - 0.40f * down;
                z = -0.10f;
                pitch = 35f * up - 30f * down;
            }
            case SWEEP -> {
                float swing = Draw.easeInOut(Draw.ramp(p, 0.15f, 0.45f));
                x = k * (0.20f - 0.70f * swing);
                y = 0.12f;
                z = -0.15f;
                yaw = k * (35f - 75f * swing);
            }
            case STOMP, ROAR, HOWL -> {
                float r = Draw.easeOut(Draw.ramp(p, 0.10f, 0.30f));
                x = k * 0.10f * r;
                y = -0.22f * r;
                z = 0.10f * r;
            }
            case CLAW -> {
                float up   = Draw.easeOut(Draw.ramp(p, 0.00f, 0.25f));
                float rake = Draw.easeIn(Draw.ramp(p, 0.25f, 0.42f));
                y = 0.35f * up - 0.60f * rake;
                z = -0.25f * rake;
                roll = k * (20f * up - 50f * rake);
            }
            case BOW -> {
                float draw  = Draw.easeOut(Draw.ramp(p, 0.05f, 0.35f));
                float loose = Draw.ramp(p, 0.42f, 0.50f);
                x = -k * 0.12f;
                y = 0.06f;
                z = 0.14f * draw * (1f - loose);
            }
            case THROW -> {
                float back = Draw.easeOut(Draw.ramp(p, 0.00f, 0.30f));
                float hurl = Draw.easeIn(Draw.ramp(p, 0.30f, 0.42f));
                y = 0.10f * back + 0.20f * hurl;
                z = 0.25f * back - 0.50f * hurl;
                pitch = -20f * back + 40f * hurl;
            }
            case SPREAD -> {
                float open = Draw.easeOutBack(Draw.ramp(p, 0.05f, 0.35f));
                x = k * 0.25f * open;
                y = 0.10f * open;
                z = 0.05f * open;
            }
            case SUMMON -> {
                float lift = Draw.easeInOut(Draw.ramp(p, 0.05f, 0.50f));
                x = -k * 0.10f;
                y = 0.35f * lift - 0.10f;
                z = -0.10f * lift;
                pitch = 20f * lift;
            }
            case DASH, BREATH -> {
                float in = Draw.ramp(p, 0.00f, 0.20f);
                y = -0.16f * in;
                z = 0.15f * in;
            }
            case SPIN -> {
                // One full side-to-side sway per cast, whatever the cast's length.
                x = -k * 0.30f * Mth.sin(p * 6.2831855f);
                y = 0.05f;
            }
            case BITE -> {
                float lunge = Draw.easeOut(Draw.ramp(p, 0.10f, 0.35f));
                x = -k * 0.10f * lunge;
                z = -0.25f * lunge;
            }
            case FLAP -> {
                x = k * 0.10f;
                // FLAP and SMITH are timed off ticks, not progress, so the beat rate does not
                // change with cast length.
                y = 0.18f * Mth.sin(a.time() * 0.9f);
            }
            case CROSS -> {
                float snap = Draw.easeOut(Draw.ramp(p, 0.40f, 0.55f));
                x = -k * 0.35f * (1f - snap) + k * 0.18f * snap;
                y = 0.12f;
            }
            case SENSE -> {
                float in = Draw.easeOut(Draw.ramp(p, 0.00f, 0.25f));
                x = -k * 0.05f;
                y = 0.75f * in;
                z = 0.35f * in;
                pitch = -40f * in;
            }
            case SMITH -> {
                float beat = Math.abs(Mth.sin(a.time() * 0.55f));
                y = 0.25f * beat;
                pitch = 30f * beat;
            }
            case PUNCH -> {
                float back = punchWind(p);
                float out = punchOut(a.skill(), p);
                x = -k * 0.12f * out;
                y = 0.06f * out - 0.06f * back * (1f - out);
                z = 0.16f * back * (1f - out) - 0.42f * out;
                pitch = -10f * back * (1f - out) + 6f * out;
            }
            case SLAM -> {
                float up = slamUp(p);
                float down = slamDown(p);
                y = Mth.lerp(down, 0.30f * up, -0.40f);
                z = Mth.lerp(down, 0.10f * up, -0.10f);
                pitch = Mth.lerp(down, 30f * up, -40f);
            }
            case LASH -> {
                float lean = Draw.easeOut(Draw.ramp(p, 0.00f, 0.25f));
                x = k * 0.12f * lean;
                y = -0.30f * lean;
                z = 0.20f * lean;
                pitch = -25f * lean;
            }
            case SINK -> {
                y = -0.70f * sunk(p);
                z = 0.10f * sunk(p);
            }
            case KICK -> {
                float out = Draw.easeOut(Draw.ramp(p, 0.00f, 0.15f));
                x = k * 0.30f * out;
                y = -0.08f * out;
                roll = -k * 25f * out;
            }
            case ROAR_THRUST -> {
                float push = Draw.easeOut(Draw.ramp(p, 0.10f, 0.16f));
                x = -k * 0.30f * push;
                y = 0.12f * push - 0.10f * (1f - push);
                z = -0.30f * push;
            }
            default -> {}
        }
        // The translation and all three rotations are scaled by the same w, so they fade in and
        // out together.
        pose.translate(x * w, y * w, z * w);
        if (pitch != 0f) pose.rotateDegrees(Axis.XP, pitch * w);
        if (yaw != 0f) pose.rotateDegrees(Axis.YP, yaw * w);
        if (roll != 0f) pose.rotateDegrees(Axis.ZP, roll * w);
    }

    /** @return false when the clip has no weight on the hand bone (the hand stays home). */
    private static boolean clipFirstPerson(PoseStack pose, Active a,
                                           SpeciesClips.Clip clip, int k, int slot, float slide) {
        var window = net.minecraft.client.Minecraft.getInstance().getWindow();
        // screen aspect, 16:9 while the window has no height
        float aspect = window.getHeight() > 0
                ? (float) window.getWidth() / window.getHeight() : 16f / 9f;
        return firstPersonHand(pose, clip, a.progress(), k, slot, slide, aspect);
    }

    /**
     * Place the first-person hand from one clip bone ({@code slot}) at
     * progress {@code p}: position and rotation come from the clip, clamped
     * to stay in view. {@code slide} lowers the hand further (used for the
     * off hand). @return false when the bone has no weight (the hand stays home).
     */
    public static boolean firstPersonHand(PoseStack pose, SpeciesClips.Clip clip,
                                          float p, int k, int slot, float slide, float aspect) {
        // ACC is shared static scratch space, so it is zeroed before sampling; otherwise channels
        // from the previous sample would still be in it.
        java.util.Arrays.fill(ACC, 0f);
        clip.addTo(p * clip.length(), 1f, ACC);
        // Each bone takes 7 floats: rotation x, y, z in radians at 0 to 2, position x, y, z at 3
        // to 5, and the bone's weight at 6. ACC holds 112 floats, which is 16 bones, so slot must
        // be 0 to 15; the hands use slots 14 and 15.
        int o = slot * 7;
        if (ACC[o + 6] <= 0f) return false; // bone has no weight → the hand stays home
        float w = weight(p);
        float hx = 0.755f * k, hy = -0.438f, hz = -1.095f;
        // Clip positions are in pixel units; dividing by 16 converts them to blocks. They are also
        // scaled by the envelope.
        float px = ACC[o + 3] * w / 16f, py = ACC[o + 4] * w / 16f, pz = ACC[o + 5] * w / 16f;
        // (a) where the hand is: depth clamped, sideways and vertical offsets clamped as view slopes
        float tz = Mth.clamp(hz + pz, -1.6f, -0.8f), d = -tz;
        // hx already carries k, so the inner k makes the outward direction positive for both hands
        // and mirrors the clip's x for the left hand. The lower bound of -0.15 lets the hand cross
        // the centre only slightly.
        float tx = k * Mth.clamp(k * (hx + k * px) / d, -0.15f, 0.85f) * d;
        float ty = Mth.clamp((hy - py) / d, -0.6f, 0.3f) * d;
        // (b) how it turns: the clip's rotation, clamped
        float pitch = Mth.clamp(ACC[o] * Mth.RAD_TO_DEG * w, -30f, 60f);
        // Yaw and roll are mirrored by k for the left hand; pitch is not.
        float yaw = k * Mth.clamp(ACC[o + 1] * Mth.RAD_TO_DEG * w, -50f, 60f);
        float roll = k * Mth.clamp(ACC[o + 2] * Mth.RAD_TO_DEG * w, -70f, 70f);
        // Ry(yaw) then Rx(pitch) then Rz(roll), matching the pose stack below
        TURN.rotationY(yaw * Mth.DEG_TO_RAD).rotateX(pitch * Mth.DEG_TO_RAD).rotateZ(roll * Mth.DEG_TO_RAD);
        // This is the offset from the hand's home pivot to the top of the hand, rotated by the
        // hand's turn and then placed at the hand's target.
        TURN.transform(TOP.set(0.479f * k - hx, -0.843f - hy, -0.528f - hz));
        float sx = TOP.x + tx, sy = TOP.y + ty, sz = TOP.z + tz;
        // (c) when the top of the hand is in the horizontal view (tan 35° half-width),
        // lower the hand so its top stays under the slope -0.735
        if (sz < -0.05f && k * sx / -sz < 1.05f * aspect * 0.70020753f) {
            // over is how far the top's vertical slope lies above -0.735. The drop is capped so ty
            // / d never goes below -0.6, the lower clamp used for ty above.
            float over = sy / -sz + 0.73521787f;
            if (over > 0f) ty -= Math.min(over * -sz, Math.max(0f, ty / d + 0.6f) * d);
        }
        // slide is subtracted after all clamping, so it can push the hand below the -0.6 slope
        // limit.
        ty -= slide;
        pose.translate(tx, ty, tz);
        pose.rotateDegrees(Axis.YP, yaw);
        pose.rotateDegrees(Axis.XP, pitch);
        pose.rotateDegrees(Axis.ZP, roll);
        // This undoes the home offset, so content drawn at the home position lands at (tx, ty, tz)
        // and turns about that point.
        pose.translate(-hx, -hy, -hz);
        return true;
    }

    /** Scratch buffer for sampled clip channels, 7 per bone. */
    private static final float[] ACC = new float[112];
    private static final Matrix3f TURN = new Matrix3f();
    private static final Vector3f TOP = new Vector3f();

    /** @return false when no clip plays or it has no weight on the off-hand bone. */
    public static boolean offHand(PoseStack pose, Active a, int k) {
        SpeciesClips.Clip clip = clip(a, null);
        // The off hand is lowered by up to 0.7 at the envelope's edges and by nothing at full
        // weight. Example: weight 0.5 gives a slide of 0.35.
        return clip != null && clipFirstPerson(pose, a, clip, k, 15, (1f - weight(a)) * 0.7f);
    }

    /** The styles that get a palm glow. */
    public static boolean glows(Style style) {
        return switch (style) {
            case PRAY, RAISE, THRUST, THRUST_BOTH, POINT_UP, SWEEP, BOW,
                 SPREAD, SUMMON, CROSS, SENSE, ROAR_THRUST -> true;
            default -> false;
        };
    }

    /** Draw a glow, a core and a spinning star in front of the hand in first person. */
    public static void palm(PoseStack pose, SubmitNodeCollector collector, Active a, int k) {
        // The glow uses its own window, which fades out earlier, by 0.70 of progress.
        float w = Draw.window(a.progress(), 0f, 0.10f, 0.70f, 1f);
        if (w <= 0f) return;
        // Only the colour's RGB is kept; alpha is set per layer through Draw.argb.
        int rgb = a.skill().color & 0xFFFFFF;
        float pulse = 0.85f + 0.15f * Mth.sin(a.time() * 0.8f);
        float spin = a.time() * 0.12f;
        // push and pop keep the offset in front of the hand local to the glow.
        pose.pushPose();
        // in front of the hand
        pose.translate(0.42f * k, -0.36f, -0.95f);
        collector.submitCustomGeometry(pose, Tex.GLOW.additive(false),
                (m, vc) -> palmQuad(m, vc, 0.20f * pulse, 0f, Draw.argb(0.55f * w, rgb)));
        // a whiter core and a slow spinning star
        collector.submitCustomGeometry(pose, Tex.GLOW_CORE.additive(false),
                (m, vc) -> palmQuad(m, vc, 0.07f * pulse, 0f, Draw.argb(0.90f * w, Draw.whiter(rgb, 0.5f))));
        // Disintegration gets a smaller star in a fixed colour
        boolean chant = a.skill() == Skill.DISINTEGRATION;
        int starRgb = chant ? 0xFCE39A : Draw.whiter(rgb, 0.30f);
        collector.submitCustomGeometry(pose, Tex.SPARKLE.additive(false),
                (m, vc) -> palmQuad(m, vc, chant ? 0.08f : 0.16f, spin,
                        Draw.argb(0.80f * w, starRgb)));
        pose.popPose();
    }

    /** Square quad of half-size {@code s} in the current space, rotated by
     * {@code rot} about its normal, full-bright. */
    private static void palmQuad(PoseStack.Pose m, VertexConsumer vc, float s, float rot, int argb) {
        // This is the corner (±s, ±s) rotated by rot. Example: the first corner, (-s, -s), becomes
        // (-c + n, -n - c).
        float c = Mth.cos(rot) * s, n = Mth.sin(rot) * s;
        float[][] corners = {
                {-c + n, -n - c, 0f, 1f}, {c + n, n - c, 1f, 1f},
                {c - n, n + c, 1f, 0f}, {-c - n, -n + c, 0f, 0f}};
        for (float[] v : corners) {
            vc.addVertex(m, v[0], v[1], 0f).setColor(argb).setUv(v[2], v[3])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0x00F000F0)
                    .setNormal(m, 0f, 0f, 1f);
        }
    }

    // ─── the keys (part rotations in radians) ────────────────────

    private static void pose(Style style, Skill skill, float p, float time, Target t) {
        // This is a switch statement with no default. A Style without a case leaves every Target
        // axis NaN, so the third-person model is left as it is.
        switch (style) {
            case PRAY -> {
                float open = Draw.easeOut(Draw.ramp(p, 0.45f, 0.65f));
                set(t.right, Mth.lerp(open, -1.15f, -2.5f), Mth.lerp(open, -0.55f, 0f),  Mth.lerp(open,  0.05f,  0.55f));
                set(t.left,  Mth.lerp(open, -1.15f, -2.5f), Mth.lerp(open,  0.55f, 0f),  Mth.lerp(open, -0.05f, -0.55f));
                set(t.head,  Mth.lerp(open,  0.35f, -0.35f), Float.NaN, Float.NaN); // head bowed, then lifted
            }
            case RAISE -> {
                float up = Draw.easeOutBack(Draw.ramp(p, 0.00f, 0.35f));
                set(t.right, -2.85f * up, 0f,  0.40f);
                set(t.left,  -2.85f * up, 0f, -0.40f);
                set(t.head,  -0.45f * up, Float.NaN, Float.NaN);
            }
            case THRUST -> {
                float back = Draw.hump(Draw.ramp(p, 0.00f, 0.30f));
                float push = Draw.easeOut(Draw.ramp(p, 0.22f, 0.40f));
                set(t.right, Mth.lerp(push, 0.6f * back, -1.62f), Mth.lerp(push, 0f, -0.10f), 0.05f);
                set(t.left,  -0.35f * push, 0.20f, -0.12f);
            }
            case THRUST_BOTH -> {
                float gather = Draw.ramp(p, 0.00f, 0.35f);
                float push   = Draw.easeOut(Draw.ramp(p, 0.30f, 0.45f));
                // Both arms share the same pitch, so the hands meet as they push.
                float x = Mth.lerp(push, -1.10f * gather, -1.60f);
                set(t.right, x, Mth.lerp(push, -0.60f, -0.25f),  0f);
                set(t.left,  x, Mth.lerp(push,  0.60f,  0.25f), 0f);
            }
            case POINT_UP -> {
                float up = Draw.easeOutBack(Draw.ramp(p, 0.00f, 0.30f));
                float down = Draw.easeInOut(Draw.ramp(p, 0.45f, 0.60f));
                set(t.right, Mth.lerp(down, -3.0f * up, -1.70f), 0f,  0.10f);
                set(t.head,  Mth.lerp(down, -0.50f * up, 0f), Float.NaN, Float.NaN);
            }
            case SWEEP -> {
                float swing = Draw.easeInOut(Draw.ramp(p, 0.15f, 0.45f));
                set(t.right, -1.45f, Mth.lerp(swing, 1.10f, -1.20f),  Mth.lerp(swing, -0.20f,  0.30f));
                set(t.body,  Float.NaN, Mth.lerp(swing, 0.35f, -0.35f), Float.NaN);
            }
            case STOMP -> {
                float lift = Draw.hump(Draw.ramp(p, 0.05f, 0.50f));
                set(t.rightLeg, -1.25f * lift, 0f, 0.10f * lift);
                set(t.right, 0.20f, 0f,  0.50f + 0.40f * lift);
                set(t.left,  0.20f, 0f, -0.50f - 0.40f * lift);
            }
            case ROAR -> {
                float r = Draw.easeOutBack(Draw.ramp(p, 0.10f, 0.30f));
                set(t.right,  0.55f * r, 0f,  0.75f * r);
                set(t.left,   0.55f * r, 0f, -0.75f * r);
                set(t.head,  -0.25f * r, Float.NaN, Float.NaN);
            }
            case HOWL -> {
                float r = Draw.easeOut(Draw.ramp(p, 0.10f, 0.30f));
                set(t.head,  -1.0f * r, Float.NaN, Float.NaN);
                set(t.right,  0.35f * r, 0f,  0.50f * r);
                set(t.left,   0.35f * r, 0f, -0.50f * r);
            }
            case CLAW -> {
                float up   = Draw.easeOut(Draw.ramp(p, 0.00f, 0.25f));
                float rake = Draw.easeIn(Draw.ramp(p, 0.25f, 0.42f));
                set(t.right, Mth.lerp(rake, -2.90f * up, -0.30f), Mth.lerp(rake,  0.20f, -0.40f), Mth.lerp(rake,  0.45f, -0.35f));
                set(t.left,  -0.40f, 0f, -0.20f);
            }
            case BOW -> {
                // left arm holds the bow raised forward; right draws back then looses
                float draw  = Draw.easeOut(Draw.ramp(p, 0.05f, 0.35f));
                float loose = Draw.ramp(p, 0.42f, 0.50f);
                set(t.left,  -1.57f, 0.12f, 0f);
                set(t.right, -1.57f, Mth.lerp(loose, -0.15f - 0.55f * draw, -0.90f), 0f);
            }
            case THROW -> {
                float back = Draw.easeOut(Draw.ramp(p, 0.00f, 0.30f));
                float hurl = Draw.easeIn(Draw.ramp(p, 0.30f, 0.42f));
                set(t.right, Mth.lerp(hurl, 1.10f * back, -2.30f), 0f, 0.10f);
                set(t.body,  Float.NaN, Mth.lerp(hurl, 0.40f * back, -0.30f), Float.NaN);
            }
            case SPREAD -> {
                float open = Draw.easeOutBack(Draw.ramp(p, 0.05f, 0.35f));
                set(t.right, -0.50f * open, 0f,  1.35f * open);
                set(t.left,  -0.50f * open, 0f, -1.35f * open);
                set(t.head,  -0.15f * open, Float.NaN, Float.NaN);
            }
            case SUMMON -> {
                float lift = Draw.easeInOut(Draw.ramp(p, 0.05f, 0.50f));
                set(t.right, Mth.lerp(lift, -0.30f, -2.20f), 0f,  0.35f);
                set(t.left,  Mth.lerp(lift, -0.30f, -2.20f), 0f, -0.35f);
            }
            case DASH -> {
                float k = Draw.ramp(p, 0.00f, 0.20f);
                set(t.right, 1.0f * k, 0f,  0.25f * k);
                set(t.left,  1.0f * k, 0f, -0.25f * k);
            }
            case SPIN -> {
                // arms flung wide; rotate() spins the body
                set(t.right, -1.40f, 0f,  1.20f);
                set(t.left,  -1.40f, 0f, -1.20f);
            }
            case BITE -> {
                float lunge = Draw.easeOut(Draw.ramp(p, 0.10f, 0.35f));
                set(t.right, -1.30f * lunge, -0.20f, 0.15f);
                set(t.left,  -1.30f * lunge,  0.20f, -0.15f);
                set(t.head,   0.40f * lunge, Float.NaN, Float.NaN); // lunge head forward
            }
            case FLAP -> {
                float beat = Mth.sin(time * 0.9f);
                // This is a separate fade for the flap over the first 15%, applied on top of the
                // outer blend weight.
                float w = Draw.ramp(p, 0.00f, 0.15f);
                set(t.right, -0.20f * w, 0f,  (1.0f + 0.55f * beat) * w);
                set(t.left,  -0.20f * w, 0f, -(1.0f + 0.55f * beat) * w);
            }
            case CROSS -> {
                // crossed guard held, then snap open
                float snap = Draw.easeOut(Draw.ramp(p, 0.40f, 0.55f));
                set(t.right, Mth.lerp(snap, -1.30f, -0.35f), Mth.lerp(snap, -0.85f, 0f), Mth.lerp(snap, 0f, 0.90f));
                set(t.left,  Mth.lerp(snap, -1.30f, -0.35f), Mth.lerp(snap,  0.85f, 0f), Mth.lerp(snap, 0f, -0.90f));
            }
            case SENSE -> {
                // right hand raised to the brow, head tipped forward
                float k = Draw.easeOut(Draw.ramp(p, 0.00f, 0.25f));
                set(t.right, -2.30f * k, -0.55f * k, 0.25f * k);
                set(t.head,   0.15f * k, Float.NaN, Float.NaN);
            }
            case SMITH -> {
                // hammer beat
                float beat = Math.abs(Mth.sin(time * 0.55f));
                set(t.right, -0.50f - 1.9f * beat, 0f,  0.10f);
                set(t.left,  -0.90f, 0.30f, -0.10f);
                set(t.head,   0.35f, Float.NaN, Float.NaN);
            }
            case BREATH -> {
                // head tipped back, arms swept back and out
                float k = Draw.easeOut(Draw.ramp(p, 0.00f, 0.20f));
                set(t.right,  0.70f * k, 0f,  0.35f * k);
                set(t.left,   0.70f * k, 0f, -0.35f * k);
                set(t.head,  -0.20f * k, Float.NaN, Float.NaN);
            }
            case PUNCH -> {
                // right arm strikes; left arm, torso and legs counter-swing
                float back = punchWind(p);
                float out = punchOut(skill, p);
                set(t.right, Mth.lerp(out, 0.50f * back, -1.62f), Mth.lerp(out, 0.10f, -0.12f), 0.05f);
                set(t.left, Mth.lerp(out, -0.55f * back, 0.6f),  Mth.lerp(out, 0.25f, 0.0f), -0.12f);
                set(t.body,  Float.NaN, Mth.lerp(out, 0.40f * back, -0.30f), Float.NaN);
                set(t.rightLeg, Mth.lerp(out, 0.15f * back, -0.30f),                   0f, 0f);
                set(t.leftLeg,  Mth.lerp(out, -0.20f * back, 0.25f),                   0f, 0f);
            }
            case SLAM -> {
                // both fists up overhead, then slammed down
                float up = slamUp(p);
                float down = slamDown(p);
                float x = Mth.lerp(down, -2.90f * up, -0.70f);
                set(t.right, x, Mth.lerp(down,  0f, -0.40f), Mth.lerp(down,  0.30f * up,  0f));
                set(t.left,  x, Mth.lerp(down,  0f,  0.40f), Mth.lerp(down, -0.30f * up,  0f));
                set(t.head, Mth.lerp(down, -0.35f * up, 0.30f), Float.NaN, Float.NaN); // chin up, then ducked
                set(t.rightLeg, -0.35f * Math.max(up, down), 0f,  0.08f);
                set(t.leftLeg,   0.30f * Math.max(up, down), 0f, -0.08f);
            }
            case LASH -> {
                float k = Draw.easeOut(Draw.ramp(p, 0.00f, 0.25f));
                set(t.right,  0.90f * k, 0f,  0.30f * k);
                set(t.left,   0.90f * k, 0f, -0.30f * k);
                set(t.head,  -0.30f * k, Float.NaN, Float.NaN);
                set(t.rightLeg, -0.25f * k, 0f, 0f);
                set(t.leftLeg,   0.30f * k, 0f, 0f);
            }
            case SINK -> {
                // arms raised overhead as the body goes under
                float s = sunk(p);
                set(t.right, -2.60f * s, 0f,  0.35f * s);
                set(t.left,  -2.60f * s, 0f, -0.35f * s);
                set(t.head,   0.35f * s, Float.NaN, Float.NaN);
            }
            case KICK -> {
                // chamber, extend and fold the right leg, arms flung wide;
                // rotate() supplies the spin and tilt
                float chamber = Draw.easeOut(Draw.ramp(p, 0.00f, 0.10f));
                float extend = Draw.easeOut(Draw.ramp(p, 0.08f, 0.20f));
                float fold = Draw.easeInOut(Draw.ramp(p, 0.42f, 0.56f));
                // The leg is out only while it is extended and not yet folding.
                float out = extend * (1f - fold);
                set(t.rightLeg, Mth.lerp(extend, -1.35f * chamber, -0.45f) * (1f - fold), 0f,  1.35f * out);
                set(t.leftLeg,  -0.45f * chamber * (1f - fold), 0f, -0.10f * chamber);
                float arms = Draw.easeOut(Draw.ramp(p, 0.00f, 0.15f));
                set(t.right, -0.25f * arms, 0f,  1.25f * arms);
                set(t.left,  -0.25f * arms, 0f, -1.25f * arms);
            }
            case ROAR_THRUST -> {
                // roar wind-up, arms up and spread, merging into a two-hand thrust that is held
                float r = Draw.easeOutBack(Draw.ramp(p, 0.00f, 0.12f));
                // The push starts at 0.10, before the roar wind-up ends at 0.12, so the two
                // overlap and merge.
                float push = Draw.easeOut(Draw.ramp(p, 0.10f, 0.16f));
                set(t.right, Mth.lerp(push, 0.55f * r, -1.55f), Mth.lerp(push,  0f, -0.32f), Mth.lerp(push,  0.75f * r,  0f));
                set(t.left,  Mth.lerp(push, 0.55f * r, -1.55f), Mth.lerp(push,  0f,  0.32f), Mth.lerp(push, -0.75f * r,  0f));
                set(t.head,  Mth.lerp(push, -0.30f * r, -0.10f), Float.NaN, Float.NaN);
                set(t.rightLeg, -0.30f * push, 0f,  0.05f);
                set(t.leftLeg,   0.25f * push, 0f, -0.05f);
            }
        }
    }
}
