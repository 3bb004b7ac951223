/*
 * Tracks one running cast per entity id against a tick counter and turns each into a per-frame
 * Active record that the render code uses to pose a humanoid. start records the skill, its derived
 * Style, the start tick and a length of at least six ticks; tick advances the counter and retires
 * finished entries; active converts an entry into progress and elapsed time, or holds it at
 * debugProgress. apply, rotate, firstPerson and palm then read that Active: a cast clip found
 * through archetype and the shared clip banks takes priority, and the hand-authored Style poses
 * are the fallback. ANIMS, the counter, the lazily built archetype map, the bank cache and one
 * shared scratch buffer are static state shared by all these calls.
 */
package com.pelvanor.disintegration.client.vfx;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelvanor.disintegration.DisintegrationMod;
import com.pelvanor.disintegration.client.species.SpeciesClips;
import com.pelvanor.disintegration.client.species.StatureSolver;
import com.pelvanor.disintegration.skill.Skill;

import java.io.Reader;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Third-person cast poses, the first-person hand motion and the first-person palm glow.
 *
 * <p>A cast clip from the animation banks is used when one exists; otherwise the motion is
 * authored per {@link Style} over a 0→1 timeline and blended over the current pose.
 */
public final class CastPoses {
    /**
     * Typed to Active, so whatever is stored under this render-state key is one frame's cast
     * snapshot.
     */
    public static final RenderStateDataKey<Active> KEY =
            RenderStateDataKey.create(() -> "disintegration:cast_pose");

    /** One full turn in radians. */
    private static final float TAU = (float) (Math.PI * 2);

    /** The motion flavour of a skill's cast. */
    public enum Style {
        PRAY,
        RAISE,
        THRUST,
        THRUST_BOTH,
        POINT_UP,
        SWEEP,
        STOMP,
        ROAR,
        HOWL,
        CLAW,
        BOW,
        THROW,
        SPREAD,
        SUMMON,
        DASH,
        SPIN,
        BITE,
        FLAP,
        CROSS,
        SENSE,
        SMITH,
        BREATH,
        PUNCH,
        SLAM,
        LASH,
        SINK,
        KICK,
        ROAR_THRUST
    }

    /** A live cast: skill, style, the 0→1 progress this frame and the elapsed ticks. */
    public record Active(Skill skill, Style style, float progress, float time) {}

    /** A started cast, retired on the tick clock once its length has passed. */
    private record Anim(Skill skill, Style style, long start, int ticks) {}

    /**
     * Keyed by entity id with at most one cast per id; a second start for the same id replaces the
     * first through put. Entries leave only through tick's retirement or clear.
     */
    private static final Map<Integer, Anim> ANIMS = new HashMap<>();

    /**
     * Advanced only by tick, and start times and elapsed time are measured against it, so casts do
     * not age unless tick keeps being called.
     */
    private static long now;

    /** Test handle: hold the pose at this 0–1 progress; negative restores real time. */
    public static volatile float debugProgress = -1f;

    /** Start a cast pose for an entity; invalid ids are ignored. */
    static void start(int entity, int skill, int ticks) {
        // The skill arrives as a raw ordinal, so the constants array is fetched to bounds-check
        // and resolve it.
        Skill[] all = Skill.values();
        // Negative entity ids and ordinals outside 0..length-1 are dropped silently rather than
        // throwing.
        if (entity < 0 || skill < 0 || skill >= all.length) return;
        // The length is floored at six ticks, so a request of 2 ticks still runs for 6 and
        // progress in active becomes time / 6; the floor also keeps that division away from zero.
        ANIMS.put(entity, new Anim(all[skill], style(all[skill]), now, Math.max(6, ticks)));
    }

    /** Advance the clock and retire finished casts. */
    static void tick() {
        // The counter moves before retirement, so a cast started at tick 10 with length 6 survives
        // while now is 16 and is removed on the tick that makes now 17, since 17 - 10 = 7 > 6.
        now++;
        // While debugProgress is non-negative nothing is retired, so a held debug pose stays
        // available however long it is held.
        if (debugProgress < 0) ANIMS.values().removeIf(a -> now - a.start > a.ticks);
    }

    /** Dev handle: fire the pose locally. */
    public static void debugStart(int entity, Skill skill, int ticks) {
        // ordinal always lands inside start's range check, so only a negative entity id can make
        // this call do nothing.
        start(entity, skill.ordinal(), ticks);
    }

    /** Clear every cast. */
    static void clear() {
        // Only the cast table is emptied; the archetype map and the cached clip banks stay loaded.
        ANIMS.clear();
    }

    /**
     * Clip banks cached by cast style string, where the empty string stands for the plain _cast
     * bank; filled lazily by shared and never emptied here.
     */
    private static final Map<String, SpeciesClips> SHARED = new HashMap<>();
    /**
     * Null until the first archetype call, which builds the whole map once; cast_map.json is
     * therefore read only on that first build.
     */
    private static @Nullable Map<Skill, String> archetypes;

    // Scratch buffer for clip sampling (7 floats per channel) and the limbs it maps to.
    private static final float[] ACC = new float[98];
    /**
     * Filled in apply in clip channel order: head, body, right arm, left arm, right leg, left leg,
     * matching channels 0 to 5 of ACC.
     */
    private static final ModelPart[] PARTS = new ModelPart[6];

    /**
     * The cast clip archetype for {@code skill}. Entries in
     * {@code animations/cast_map.json} override the built-in defaults; skills missing from
     * the file keep their default.
     */
    public static String archetype(Skill skill) {
        // Read into a local once so the null check and the lookup work on the same map reference.
        Map<Skill, String> m = archetypes;
        if (m == null) {
            // Defaults go in first so every Skill has an entry; readMap then only overwrites the
            // skills the file names.
            m = new EnumMap<>(Skill.class);
            for (Skill s : Skill.values()) m.put(s, defaultArchetype(s));
            readMap(m);
            // Published only after defaults and overrides are merged, so later calls see the
            // finished map.
            archetypes = m;
        }
        // Every constant was given a default, so this lookup always finds an entry; for
        // BLACK_FLAME without a file override it yields curse.
        return m.get(skill);
    }

    /**
     * The cast clip for this frame: the form's own clip, then the form's cast-style bank,
     * then the shared {@code _cast} bank.
     */
    public static SpeciesClips.@Nullable Clip clip(Active a, @Nullable SpeciesClips form) {
        // The archetype string is the clip name looked up in every bank below.
        String name = archetype(a.skill());
        if (form != null) {
            // A non-null clip from the form's own set wins outright.
            SpeciesClips.Clip own = form.cast(name);
            if (own != null) return own;
            // A form can name a cast style, which selects the shared bank _cast_<style> as the
            // second place to look.
            String style = form.castStyle();
            if (style != null) {
                SpeciesClips.Clip flavour = shared(style).cast(name);
                if (flavour != null) return flavour;
            }
        }
        // Last resort is the plain _cast bank, which can also come back null; every caller in this
        // class passes a null form, so only this bank is consulted for them, and a null result
        // sends them to the Style poses.
        return shared("").cast(name);
    }

    /** Fade-in/fade-out weight of a cast. */
    public static float weight(Active a) {
        // Uses only progress, so the fade is the same proportion of the cast however many ticks it
        // lasts.
        return weight(a.progress());
    }

    /** {@link #weight(Active)} at an arbitrary 0→1 progress. */
    public static float weight(float p) {
        // Fade-in spans the first 8% of progress; at p = 0.04 the input is 0.04 / 0.08 = 0.5.
        float in = Draw.clamp01(p / 0.08f);
        // Fade-out spans the last 16%; at p = 0.92 the input is 0.08 / 0.16 = 0.5.
        float out = Draw.clamp01((1 - p) / 0.16f);
        in = in * in * (3 - 2 * in);
        out = out * out * (3 - 2 * out);
        // Taking the smaller value lets whichever fade is active cap the weight; in between both
        // inputs exceed 1.
        return Math.min(in, out);
    }

    /**
     * Each style string loads its bank once; the empty string maps to _cast and any other value s
     * to _cast_s.
     */
    private static SpeciesClips shared(String style) {
        return SHARED.computeIfAbsent(style, s ->
                SpeciesClips.loadFixed(s.isEmpty() ? "_cast" : "_cast_" + s));
    }

    /**
     * Merges cast_map.json into the supplied map in place, so entries applied before an exception
     * keep their new values.
     */
    private static void readMap(Map<Skill, String> m) {
        // The file is looked up in the mod's own namespace through the client resource manager.
        Identifier id = DisintegrationMod.id("animations/cast_map.json");
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(id);
            // A missing resource leaves every default untouched.
            if (res.isEmpty()) return;
            try (Reader r = res.get().openAsReader()) {
                JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
                // Accept {"skills": {...}} or the bare map.
                JsonObject skills = root.has("skills") ? root.getAsJsonObject("skills") : root;
                // Keys are matched against Skill.id, not the enum name; unknown keys are ignored
                // and non-primitive values such as objects or arrays are skipped.
                for (Map.Entry<String, JsonElement> e : skills.entrySet()) {
                    // Every skill is scanned for each entry, so all skills that share an id
                    // receive the same value.
                    for (Skill s : Skill.values()) {
                        if (s.id.equals(e.getKey()) && e.getValue().isJsonPrimitive()) {
                            m.put(s, e.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // A missing or broken file keeps the defaults.
        }
    }

    /** The built-in cast clip archetype per skill. */
    static String defaultArchetype(Skill skill) {
        // A fixed group of skills is pinned to curse or ultimate before the style-based choice;
        // CURSE_BIND would otherwise get beam from its THRUST style.
        switch (skill) {
            case BLACK_FLAME, HELL_FLARE, GRAVITY_COLLAPSE,
                    CURSE_BIND, TEMPTATION, BLOOD_RAY,
                    BEELZEBUB, STARVED, CHAOS_EATER, MIASMA -> { return "curse"; }
            case DISINTEGRATION, LABYRINTH_PRISON, ELEMENTAL_BARRAGE, FAIRY_DUST ->
                    { return "ultimate"; }
            // Skills outside the two pinned groups fall through to the archetype of their Style.
            default -> { }
        }
        // An exhaustive switch expression over Style, so a new Style constant without a case here
        // stops compilation.
        return switch (style(skill)) {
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
    }

    /** The active cast for this entity this frame, or null once it's over. */
    public static @Nullable Active active(int entity, float partialTick) {
        // No entry means no cast, including entries already retired by tick.
        Anim a = ANIMS.get(entity);
        if (a == null) return null;
        // Read once into a local so one frame uses a single value of the volatile field.
        float debug = debugProgress;
        if (debug >= 0) {
            // Debug progress is capped at 1 but time is not; debugProgress 0.5 on a 20-tick cast
            // gives progress 0.5 and time 10.
            return new Active(a.skill, a.style, Math.min(1f, debug), debug * a.ticks);
        }
        // partialTick smooths between ticks; start 100, now 110 and partial 0.5 give time 10.5,
        // which on a 20-tick cast is progress 0.525.
        float time = now - a.start + partialTick;
        // Reports nothing once elapsed time passes the length, even while the entry still waits in
        // ANIMS for tick to retire it.
        if (time > a.ticks) return null;
        return new Active(a.skill, a.style, Draw.clamp01(time / a.ticks), time);
    }

    /**
     * Exhaustive over Skill with no default branch, so each new skill constant needs a case before
     * this compiles; several Styles are reached from more than one case group.
     */
    static Style style(Skill skill) {
        return switch (skill) {
            case HEAL -> Style.PRAY;
            case BLACK_FLAME, HELL_FLARE, GRAVITY_COLLAPSE,
                 TEMPTATION, STICKY_THREAD, FOX_FIRE, WASP_SWARM,
                 ENTANGLE -> Style.THRUST;
            case CURSE_BIND, BLOOD_RAY -> Style.THRUST;
            case BEELZEBUB, STARVED, CHAOS_EATER, MIASMA,
                 ELEMENTAL_BARRAGE, FAIRY_DUST -> Style.SPREAD;
            case DISINTEGRATION -> Style.SPREAD;
            case LABYRINTH_PRISON -> Style.SPREAD;
            case HOLY_FIELD, DEATH_STORM, SKY_TEMPEST, BLOOD_MOON, BLESSING, LABYRINTH -> Style.RAISE;
            case WATER_BLADE, FEATHER_STORM, AERIAL_BLADE, OBORO -> Style.SWEEP;
            case NUCLEAR_CANNON, TIDAL_WAVE -> Style.THRUST_BOTH;
            case BLACK_LIGHTNING, ARROW_STORM, HERO_MAJESTY -> Style.POINT_UP;
            case EARTHSHAKER -> Style.STOMP;
            case BERSERK, DRAGON_FEAR, BEASTIFICATION, TITAN_FORM, ULTRASOUND -> Style.ROAR;
            case LION_ROAR -> Style.ROAR_THRUST;
            case COERCION -> Style.HOWL;
            case BEAST_CLAW -> Style.KICK;
            case SPIRIT_ARROW -> Style.BOW;
            case HURL -> Style.THROW;
            case RAISE_DEAD, DEATH_PALADIN, TAIL_BEASTS, GOBLIN_RIDER -> Style.SUMMON;
            case DRAGON_DIVE, WIND_STEP, SPATIAL_MOTION, VENOM_STING -> Style.DASH;
            case VORTEX_CRASH -> Style.SPIN;
            case PREDATOR, BLOOD_DRAIN -> Style.BITE;
            case GALE -> Style.FLAP;
            case STEALTH, IRON_WALL, MIST_FORM, MIRAGE, BODY_ARMOR -> Style.CROSS;
            case ORE_SENSE, MAGIC_SENSE -> Style.SENSE;
            case MASTER_SMITH -> Style.SMITH;
            case DRAGON_BREATH -> Style.BREATH;
            case DEATH_STREAK -> Style.RAISE;
            case MELT_SLASH, THUNDER_HEAVEN_EARTH, ROSA_ESPADA, INVISIBLE_BLADE -> Style.SWEEP;
            case UNIVERSAL_BARRIER, BODY_DOUBLE, HARDENING -> Style.CROSS;
            case STORM_DRAGON -> Style.SUMMON;
            case MEAT_CRUSHER -> Style.SLAM;
            case DRAGON_BODY -> Style.ROAR;
            case DRACONIC_BLAST, ROARING_LION_PUNCH, VOID_FIST -> Style.PUNCH;
            case MENTAL_CRUSH -> Style.SENSE;
            case NINE_TAIL_STRIKE -> Style.LASH;
            case SHADOW_MOTION -> Style.SINK;
            case WIND_CHAKRAM -> Style.THROW;
            case GARUDA_CLAW -> Style.CLAW;
            case MAELSTROM_BUSTER -> Style.SPIN;
        };
    }

    // --- Third-person pose ----------------------------------------------------

    private static final class Target {
        /**
         * Each part holds x, y and z rotation targets; NaN means the axis is left as the model
         * already has it, so a style only sets the parts it moves.
         */
        final float[] right = nan(), left = nan(), head = nan(), body = nan(),
                rightLeg = nan(), leftLeg = nan();

        /**
         * A fresh array per part, so writing one part never touches another.
         */
        private static float[] nan() {
            return new float[]{Float.NaN, Float.NaN, Float.NaN};
        }
    }

    /**
     * Writes the three rotation targets in x, y, z order; pass NaN for an axis that should keep
     * the current pose.
     */
    private static void set(float[] part, float x, float y, float z) {
        part[0] = x;
        part[1] = y;
        part[2] = z;
    }

    /** Blend the cast over the current pose; the clip leads, the Style pose is the fallback. */
    public static void apply(HumanoidModel<?> model, HumanoidRenderState state, Active a) {
        // Entities with their own rig are not posed here.
        if (StatureSolver.rigOf(state) != null) return;
        // With a null form only the shared _cast bank can supply the clip.
        SpeciesClips.Clip clip = clip(a, null);
        // Without a clip the Style pose takes over, using its own window fade instead of weight.
        if (clip == null) { apply(model, a); return; }
        float w = weight(a);
        // Zero weight at the very start and end of the cast leaves the model untouched.
        if (w <= 0) return;
        // Cleared first so values from an earlier sampling do not carry into this one.
        Arrays.fill(ACC, 0f);
        // Clip time is progress scaled to the clip length; progress 0.5 on a clip of length 2
        // samples at 1.
        clip.addTo(a.progress() * clip.length(), 1f, ACC);
        ModelPart[] parts = PARTS;
        // Index order must match the clip's channel order, because channel k is written to
        // parts[k].
        parts[0] = model.head; parts[1] = model.body;
        parts[2] = model.rightArm; parts[3] = model.leftArm;
        parts[4] = model.rightLeg; parts[5] = model.leftLeg;
        // Each channel spans 7 floats: three rotations, three offsets, then a seventh value that
        // gates whether the channel applies.
        for (int k = 0; k < 6; k++) {
            int o = k * 7;
            // A channel whose seventh value is not positive leaves its limb as it was.
            if (ACC[o + 6] <= 0) continue;
            ModelPart p = parts[k];
            // The head adds the clip's rotation on top of its look; other limbs lerp to it.
            if (k == 0) {
                // Head rotations are scaled by the weight and added, so the look direction set
                // earlier still shows through.
                p.xRot += ACC[o] * w; p.yRot += ACC[o + 1] * w; p.zRot += ACC[o + 2] * w;
            } else {
                // Other limbs move from their current rotation toward the clip value; at w = 0.5 a
                // current xRot of 0 and a clip value of -2 give -1.
                p.xRot = Mth.lerp(w, p.xRot, ACC[o]);
                p.yRot = Mth.lerp(w, p.yRot, ACC[o + 1]);
                p.zRot = Mth.lerp(w, p.zRot, ACC[o + 2]);
            }
            // Offsets are always added, scaled by the weight, on top of the limb's existing pivot.
            p.x += ACC[o + 3] * w; p.y += ACC[o + 4] * w; p.z += ACC[o + 5] * w;
        }
        // Channel 12 is read as a root channel and starts at float 84 of ACC.
        int root = 12 * 7;
        // The root offset shifts all six parts together; with w = 1 and a root y of -0.5 every
        // part drops by 0.5, while a root y of +0.5 moves head, body and arms by 0.5 and the legs
        // not at all.
        if (ACC[root + 6] > 0) {
            float dy = ACC[root + 4] * w;
            for (int k = 0; k < 6; k++) {
                ModelPart p = parts[k];
                p.x += ACC[root + 3] * w;
                p.y += k >= 4 ? Math.min(0f, dy) : dy; // legs only follow the root downwards
                p.z += ACC[root + 5] * w;
            }
        }
    }

    /** Blend the Style target over the current pose; axes left NaN keep their value. */
    public static void apply(HumanoidModel<?> model, Active a) {
        // The Style fallback fades with Draw.window over 0, 0.14, 0.80 and 1.00 of progress
        // instead of weight.
        float p = a.progress();
        float weight = Draw.window(p, 0f, 0.14f, 0.80f, 1.00f);
        if (weight <= 0) return;
        // A new Target per call starts with every axis NaN, so only what pose writes gets blended.
        Target t = new Target();
        // Body yaw before blending, so PUNCH can swing the arms with the body's turn.
        float bodyYaw = model.body.yRot;
        // pose fills the targets for this style at the current progress and elapsed time.
        pose(a.style(), a.skill(), p, a.time(), t);
        // Each part lerps only its non-NaN axes toward the target by the same weight.
        blend(model.rightArm, t.right, weight);
        blend(model.leftArm, t.left, weight);
        blend(model.head, t.head, weight);
        blend(model.body, t.body, weight);
        blend(model.rightLeg, t.rightLeg, weight);
        blend(model.leftLeg, t.leftLeg, weight);
        // The body's yaw change during blending is applied to the arm pivots too, so PUNCH arms
        // stay attached to the turning torso; a body at yRot 0 with a target of 0.4 at weight 1
        // turns them by 0.4.
        if (a.style() == Style.PUNCH) {
            float turn = (model.body.yRot - bodyYaw);
            swingAbout(model.rightArm, turn);
            swingAbout(model.leftArm, turn);
        }
    }

    /**
     * NaN marks an axis the style does not drive, so the model keeps that value unchanged.
     */
    private static void blend(ModelPart part, float[] target, float w) {
        if (!Float.isNaN(target[0])) part.xRot = Mth.lerp(w, part.xRot, target[0]);
        if (!Float.isNaN(target[1])) part.yRot = Mth.lerp(w, part.yRot, target[1]);
        if (!Float.isNaN(target[2])) part.zRot = Mth.lerp(w, part.zRot, target[2]);
    }

    /** Rotate a limb's pivot about the vertical axis by {@code turn}. */
    private static void swingAbout(ModelPart part, float turn) {
        // A zero turn skips the trig entirely.
        if (turn == 0) return;
        float c = net.minecraft.util.Mth.cos(turn), s = net.minecraft.util.Mth.sin(turn);
        float x = part.x, z = part.z;
        // A rotation of the pivot's x and z about the vertical axis; a turn of pi/2 gives c = 0
        // and s = 1, sending (x, z) to (z, -x).
        part.x = x * c + z * s;
        part.z = z * c - x * s;
    }

    /** Whole-body motion for the heavier styles. */
    public static void rotate(PoseStack pose, Active a) {
        float p = a.progress();
        // The window weight is computed up front but only some styles below use it.
        float w = Draw.window(p, 0f, 0.14f, 0.80f, 1.00f);
        Style style = a.style();
        // With a clip the body motion is left to the clip, except for SPIN, KICK and SINK.
        if (clip(a, null) != null
                && style != Style.SPIN && style != Style.KICK && style != Style.SINK) return;
        // With no clip, or for SPIN, KICK and SINK, the whole body moves through the pose stack
        // according to the style.
        switch (style) {
            // STOMP lifts the body by up to 0.12 along a hump over progress 0.1 to 0.5; this is
            // not scaled by the window weight.
            case STOMP -> pose.translate(0f, 0.12f * Draw.hump(Draw.ramp(p, 0.1f, 0.5f)), 0f);
            case ROAR, HOWL, ROAR_THRUST -> pose.rotateDegrees(Axis.XP,
                    -10f * w * Draw.ramp(p, 0.15f, 0.35f));
            case DASH, BITE, BREATH -> pose.rotateDegrees(Axis.XP, -22f * w);
            // Two full turns, -720 degrees, spread over the whole cast and not scaled by the
            // weight, so the spin ends facing the way it began.
            case SPIN -> pose.rotateDegrees(Axis.YP, -720f * Draw.easeInOut(p));
            // Leans forward by up to 6 degrees in step with the punch extension, so Void Fist
            // leans back during its pull-back and forward again.
            case PUNCH -> pose.rotateDegrees(Axis.XP, -6f * w * punchOut(a.skill(), p)); // lean into the strike
            // While slamDown is 0 the angle is 6 times slamUp degrees; as slamDown reaches 1 it
            // moves to -15 degrees, all scaled by the weight.
            case SLAM -> pose.rotateDegrees(Axis.XP, w * Mth.lerp(slamDown(p),
                    6f * slamUp(p), -15f)); // lean back as it rises, forward as it smashes
            case LASH -> pose.rotateDegrees(Axis.XP, -20f * w * Draw.easeOut(Draw.ramp(p, 0f, 0.25f)));
            // The drop comes from sinkDepth and is not scaled by the weight, so it can reach the
            // full 2 blocks.
            case SINK -> pose.translate(0f, -sinkDepth(a), 0f);
            case KICK -> {
                // One full spin.
                pose.rotateDegrees(Axis.YP, 360f * Draw.easeInOut(Draw.ramp(p, 0.06f, 0.42f)));
                pose.rotateDegrees(Axis.ZP, 18f * Draw.hump(Draw.ramp(p, 0.04f, 0.5f))); // lean in
            }
            default -> { }
        }
    }

    // --- Shared timing curves ---------------------------------------------------

    private static float slamUp(float p) { return Draw.easeOut(Draw.ramp(p, 0f, 0.30f)); }

    /**
     * Starts at 0.30, the end of slamUp's ramp, so the plunge follows directly after the rise.
     */
    private static float slamDown(float p) { return Draw.easeIn(Draw.ramp(p, 0.30f, 0.44f)); }

    /** Sink progress: down over the first half, back up over the second. */
    private static float sunk(float p) {
        // Branches at p = 0.5: the first half takes easeIn of its ramp, the second half subtracts
        // easeOut of its ramp from one.
        return p < 0.5f ? Draw.easeIn(Draw.ramp(p, 0f, 0.5f))
                : 1f - Draw.easeOut(Draw.ramp(p, 0.5f, 1f));
    }

    /** How far the SINK style drives the body down (up to 2 blocks); 0 when not sinking. */
    public static float sinkDepth(@Nullable Active a) {
        // Null or any style other than SINK gives 0; a sunk value of 0.5 gives a depth of 1 block.
        return a != null && a.style() == Style.SINK ? 2f * sunk(a.progress()) : 0f;
    }

    /** Punch wind-up. */
    private static float punchWind(float p) { return Draw.easeOut(Draw.ramp(p, 0f, 0.18f)); }

    /** Punch extension (0→1), held for follow-through. */
    private static float punchOut(Skill skill, float p) {
        // The first extension runs over progress 0.18 to 0.30, starting as punchWind's ramp ends.
        float first = Draw.easeIn(Draw.ramp(p, 0.18f, 0.30f));
        // Void Fist pulls back and strikes a second time.
        if (skill == Skill.VOID_FIST && !(p < 0.45f)) {
            if (p < 0.60f) return 1f - Draw.easeInOut(Draw.ramp(p, 0.45f, 0.60f));
            return Draw.easeIn(Draw.ramp(p, 0.60f, 0.70f));
        }
        return first;
    }

    // --- First-person pose ------------------------------------------------------

    /** @param k handedness sign (+1 right / -1 left). */
    public static void firstPerson(PoseStack pose, Active a, int k) {
        // As in apply, a null form restricts the lookup to the shared _cast bank, and a found clip
        // drives the hand instead of the styles below.
        SpeciesClips.Clip clip = clip(a, null);
        if (clip != null) { clipFirstPerson(pose, a, clip, k); return; }
        float p = a.progress();
        // Same window as the third-person fallback, so hand and body fade together.
        float w = Draw.window(p, 0f, 0.14f, 0.80f, 1.00f);
        if (w <= 0) return;
        // Offsets and angles start at zero, so a style that sets only some of them leaves the rest
        // unmoved.
        float x = 0f, y = 0f, z = 0f;
        float pitch = 0f, yaw = 0f, roll = 0f;
        switch (a.style()) {
            case PRAY -> {
                float open = Draw.easeOut(Draw.ramp(p, 0.45f, 0.65f));
                // k mirrors sideways moves for the left hand; with k = 1 and open = 0.5, x = -0.11
                // + 0.04 = -0.07, crossing from inside to outside as the palms open.
                x = -k * 0.22f * (1 - open) + k * 0.08f * open;
                y = 0.14f + 0.2f * open;
                z = 0.04f - 0.12f * open;
            }
            case RAISE -> {
                float up = Draw.easeOutBack(Draw.ramp(p, 0f, 0.35f));
                y = 0.36f * up;
                z = -0.12f * up;
                pitch = 25f * up;
            }
            case THRUST -> {
                float back = Draw.hump(Draw.ramp(p, 0f, 0.30f));
                float push = Draw.easeOut(Draw.ramp(p, 0.22f, 0.40f));
                x = -0.14f * k * push;
                y = 0.10f * push - 0.05f * back;
                z = -0.32f * push + 0.12f * back;
                pitch = 12f * push;
            }
            case THRUST_BOTH -> {
                float push = Draw.easeOut(Draw.ramp(p, 0.30f, 0.45f));
                x = -0.30f * k * push;
                y = 0.12f * push;
                z = -0.28f * push;
            }
            case POINT_UP -> {
                float up = Draw.easeOutBack(Draw.ramp(p, 0f, 0.30f));
                float down = Draw.easeInOut(Draw.ramp(p, 0.45f, 0.60f));
                x = -0.05f * k;
                y = 0.55f * up - 0.40f * down;
                z = -0.10f;
                pitch = 35f * up - 30f * down;
            }
            case SWEEP -> {
                float swing = Draw.easeInOut(Draw.ramp(p, 0.15f, 0.45f));
                // As swing goes 0 to 1, x moves from 0.20k to -0.50k and yaw from 35k to -40k
                // degrees, a sideways cut across the view.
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
                float up = Draw.easeOut(Draw.ramp(p, 0f, 0.25f));
                float rake = Draw.easeIn(Draw.ramp(p, 0.25f, 0.42f));
                y = 0.35f * up - 0.60f * rake;
                z = -0.25f * rake;
                roll = k * (20f * up - 50f * rake);
            }
            case BOW -> {
                float draw = Draw.easeOut(Draw.ramp(p, 0.05f, 0.35f));
                float loose = Draw.ramp(p, 0.42f, 0.50f);
                x = -0.12f * k;
                y = 0.06f;
                z = 0.14f * draw * (1 - loose);
            }
            case THROW -> {
                float back = Draw.easeOut(Draw.ramp(p, 0f, 0.30f));
                float hurl = Draw.easeIn(Draw.ramp(p, 0.30f, 0.42f));
                y = 0.10f * back + 0.20f * hurl;
                z = 0.25f * back - 0.50f * hurl;
                pitch = -20f * back + 40f * hurl;
            }
            case SPREAD -> {
                float open = Draw.easeOutBack(Draw.ramp(p, 0.05f, 0.35f));
                x = 0.25f * k * open;
                y = 0.10f * open;
                z = 0.05f * open;
            }
            case SUMMON -> {
                float lift = Draw.easeInOut(Draw.ramp(p, 0.05f, 0.50f));
                x = -0.10f * k;
                y = 0.35f * lift - 0.10f;
                z = -0.10f * lift;
                pitch = 20f * lift;
            }
            case DASH, BREATH -> {
                float in = Draw.ramp(p, 0f, 0.20f);
                y = -0.16f * in;
                z = 0.15f * in;
            }
            case SPIN -> {
                // One full sine cycle over the cast, so the sideways sway is zero at both start
                // and end.
                x = -0.30f * k * Mth.sin(p * TAU);
                y = 0.05f;
            }
            case BITE -> {
                float lunge = Draw.easeOut(Draw.ramp(p, 0.10f, 0.35f));
                x = -0.10f * k * lunge;
                z = -0.25f * lunge;
            }
            case FLAP -> {
                x = 0.10f * k;
                // Driven by elapsed ticks rather than progress, so the flap keeps the same rate
                // whatever the cast length.
                y = 0.18f * Mth.sin(a.time() * 0.9f);
            }
            case CROSS -> {
                float snap = Draw.easeOut(Draw.ramp(p, 0.40f, 0.55f));
                x = -k * 0.35f * (1 - snap) + k * 0.18f * snap;
                y = 0.12f;
            }
            case SENSE -> {
                float in = Draw.easeOut(Draw.ramp(p, 0f, 0.25f));
                x = -0.05f * k;
                y = 0.75f * in;
                z = 0.35f * in;
                pitch = -40f * in;
            }
            case SMITH -> {
                // The absolute sine gives repeated positive beats for the hammer, again tied to
                // elapsed ticks.
                float beat = Math.abs(Mth.sin(a.time() * 0.55f));
                y = 0.25f * beat;
                pitch = 30f * beat;
            }
            // Wind up, then one fist driven forward.
            case PUNCH -> {
                float back = punchWind(p);
                float out = punchOut(a.skill(), p);
                x = -0.12f * k * out;
                // Wind-up terms are multiplied by (1 - out), so they vanish as the fist reaches
                // full extension.
                y = 0.06f * out - 0.06f * back * (1 - out);
                z = 0.16f * back * (1 - out) - 0.42f * out;
                pitch = -10f * back * (1 - out) + 6f * out;
            }
            // Raised overhead, then a plunge down and held low.
            case SLAM -> {
                float up = slamUp(p);
                float down = slamDown(p);
                // Blends from the raised pose, scaled by slamUp, to a fixed low pose as slamDown
                // goes 0 to 1.
                y = Mth.lerp(down, 0.30f * up, -0.40f);
                z = Mth.lerp(down, 0.10f * up, -0.10f);
                pitch = Mth.lerp(down, 30f * up, -40f);
            }
            case LASH -> {
                float k2 = Draw.easeOut(Draw.ramp(p, 0f, 0.25f));
                x = 0.12f * k * k2;
                y = -0.30f * k2;
                z = 0.20f * k2;
                pitch = -25f * k2; // hand swung back
            }
            // The hand sinks with the body.
            case SINK -> {
                // Uses the same sunk curve as sinkDepth, so the hand drops in time with the body.
                y = -0.70f * sunk(p);
                z = 0.10f * sunk(p);
            }
            // The hand flings out wide while the body spins.
            case KICK -> {
                float out = Draw.easeOut(Draw.ramp(p, 0f, 0.15f));
                // Moves outward on the hand's own side while rolling against it, mirrored by k.
                x = 0.30f * k * out;
                y = -0.08f * out;
                roll = -25f * k * out;
            }
            // The hand thrusts forward.
            case ROAR_THRUST -> {
                // The push ramp lasts only six hundredths of the cast, so the thrust snaps out
                // quickly.
                float push = Draw.easeOut(Draw.ramp(p, 0.10f, 0.16f));
                x = -0.30f * k * push;
                y = 0.12f * push - 0.10f * (1 - push);
                z = -0.30f * push;
            }
        }
        // Translation comes first, then pitch, yaw and roll in that order, all scaled by the
        // window weight; zero angles are skipped.
        pose.translate(x * w, y * w, z * w);
        if (pitch != 0f) pose.rotateDegrees(Axis.XP, pitch * w);
        if (yaw != 0f) pose.rotateDegrees(Axis.YP, yaw * w);
        if (roll != 0f) pose.rotateDegrees(Axis.ZP, roll * w);
    }

    /** First person driven by the clip's arm rotation, mapped to a clamped hand offset and tilt. */
    private static void clipFirstPerson(PoseStack pose, Active a, SpeciesClips.Clip clip, int k) {
        // The clip path fades with weight, not the window curve used by the Style hand poses.
        float w = weight(a);
        if (w <= 0) return;
        Arrays.fill(ACC, 0f);
        // Samples the same shared scratch buffer as apply, so it is cleared first.
        clip.addTo(a.progress() * clip.length(), 1f, ACC);
        // Right hand reads the right arm channel, left hand the left arm channel.
        int o = (k > 0 ? 2 : 3) * 7;
        // The arm's x, y and z rotations in radians from the sampled clip.
        float x = ACC[o], y = ACC[o + 1], z = ACC[o + 2];
        float cx = Mth.cos(x), sx = Mth.sin(x), cy = Mth.cos(y), sy = Mth.sin(y),
                cz = Mth.cos(z), sz = Mth.sin(z);
        // Where a point 10 units down the arm ends up after the rotation.
        float fx = 10f * (cz * sy * sx - sz * cx);
        float fy = 10f * (sz * sy * sx + cz * cx);
        float fz = 10f * (cy * sx);
        // Offset from the resting position.
        float dx = fx;
        // Subtracting the rest length makes an unrotated arm produce no offset at all.
        float dy = fy - 10f;
        float dz = fz;
        // Scaled down and clamped so the hand stays in view.
        float tx = Mth.clamp(-dx / 48f, -0.35f, 0.35f);
        float ty = Mth.clamp(-dy / 48f, -0.30f, 0.32f);
        float tz = Mth.clamp(dz / 48f, -0.35f, 0.25f);
        pose.translate(tx * w, ty * w, tz * w);
        // A damped share of the arm's pitch and roll, clamped.
        pose.rotateDegrees(Axis.XP, Mth.clamp(-x * 57.295776f * 0.3f, -40f, 40f) * w);
        // Roll mirrored for the left hand.
        pose.rotateDegrees(Axis.ZP, Mth.clamp(z * 57.295776f * 0.3f, -35f, 35f) * w
                * (k > 0 ? 1f : -1f));
    }

    /** Styles that show the glowing palm. */
    public static boolean glows(Style style) {
        // Twelve of the 28 styles show the palm glow; every other style falls to false.
        return switch (style) {
            case PRAY, RAISE, THRUST, THRUST_BOTH, POINT_UP, SWEEP, BOW, SPREAD, SUMMON,
                 CROSS, SENSE, ROAR_THRUST -> true;
            default -> false;
        };
    }

    /** The first-person glow in the palm, coloured by the skill; Disintegration gets a smaller, fixed-colour star. */
    public static void palm(PoseStack pose, SubmitNodeCollector collector,
                            Active a, int k) {
        // A tighter window than the hand motion, so the glow fades out by 70% of the cast while
        // the hand still moves.
        float w = Draw.window(a.progress(), 0f, 0.10f, 0.70f, 1.00f);
        if (w <= 0) return;
        // Only the low 24 bits of the skill colour are kept; alpha is supplied per layer through
        // Draw.argb.
        int rgb = a.skill().color & 0xFFFFFF;
        // Pulse stays between 0.70 and 1.00, scaling the size of both glow quads over time.
        float pulse = 0.85f + 0.15f * Mth.sin(a.time() * 0.8f);
        float spin = a.time() * 0.12f;
        // Push and pop bracket the palm offset so it does not leak into later drawing on the same
        // stack.
        pose.pushPose();
        // The palm sits at the hand's side, mirrored by k, slightly low and in front of the
        // camera.
        pose.translate(0.42f * k, -0.36f, -0.95f);
        // Outer glow at 55% alpha of the weight; the third palmQuad argument is a half-size, so
        // 0.20 * pulse gives a square 0.40 * pulse wide.
        collector.submitCustomGeometry(pose, Tex.GLOW.additive(),
                (m, vc) -> palmQuad(m, vc, 0.20f * pulse, 0f, Draw.argb(0.55f * w, rgb)));
        // A whiter core.
        collector.submitCustomGeometry(pose, Tex.GLOW_CORE.additive(),
                (m, vc) -> palmQuad(m, vc, 0.07f * pulse, 0f, Draw.argb(0.90f * w, Draw.whiter(rgb, 0.5f))));
        // Only DISINTEGRATION gets a fixed star colour and a half-size sparkle; other skills use a
        // lightened skill colour.
        boolean chant = a.skill() == Skill.DISINTEGRATION;
        int starRgb = chant ? 0xFCE39A : Draw.whiter(rgb, 0.30f);
        // A spinning sparkle over the glow.
        collector.submitCustomGeometry(pose, Tex.SPARKLE.additive(),
                (m, vc) -> palmQuad(m, vc, chant ? 0.08f : 0.16f, spin, Draw.argb(0.8f * w, starRgb)));
        pose.popPose();
    }

    private static void palmQuad(PoseStack.Pose m,
                                 VertexConsumer vc,
                                 float s, float rot, int argb) {
        // c and n are the half-size rotated by rot; with rot 0 the corners are plain (±s, ±s).
        float c = Mth.cos(rot) * s, n = Mth.sin(rot) * s;
        // UV corners map the whole texture onto the square, with v flipped so texture top sits at
        // positive y.
        float[][] corners = {{-c + n, -n - c, 0f, 1f}, {c + n, n - c, 1f, 1f},
                {c - n, n + c, 1f, 0f}, {-c - n, -n + c, 0f, 0f}};
        for (float[] v : corners) {
            // Packed light 0xF000F0 draws at full brightness regardless of the world, with the
            // normal facing +z.
            vc.addVertex(m, v[0], v[1], 0f).setColor(argb).setUv(v[2], v[3])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(0xF000F0).setNormal(m, 0f, 0f, 1f);
        }
    }

    /**
     * Writes targets only for the parts each style moves; arms, head, body or legs a style leaves
     * out stay NaN and keep the current pose.
     */
    private static void pose(Style style, Skill skill, float p, float time, Target t) {
        switch (style) {
            case PRAY -> {
                // As open goes 0 to 1, joined hands in front (x -1.15) rise to -2.5 while y
                // returns to 0 and z spreads to ±0.55.
                float open = Draw.easeOut(Draw.ramp(p, 0.45f, 0.65f));
                set(t.right, Mth.lerp(open, -1.15f, -2.5f), Mth.lerp(open, -0.55f, 0f), Mth.lerp(open, 0.05f, 0.55f));
                set(t.left, Mth.lerp(open, -1.15f, -2.5f), Mth.lerp(open, 0.55f, 0f), Mth.lerp(open, -0.05f, -0.55f));
                set(t.head, Mth.lerp(open, 0.35f, -0.35f), Float.NaN, Float.NaN);
            }
            case RAISE -> {
                float up = Draw.easeOutBack(Draw.ramp(p, 0f, 0.35f));
                set(t.right, -2.85f * up, 0f, 0.40f);
                set(t.left, -2.85f * up, 0f, -0.40f);
                set(t.head, -0.45f * up, Float.NaN, Float.NaN);
            }
            case THRUST -> {
                // back and push overlap between progress 0.22 and 0.30, so the push begins before
                // the wind-back ends.
                float back = Draw.hump(Draw.ramp(p, 0f, 0.30f));
                float push = Draw.easeOut(Draw.ramp(p, 0.22f, 0.40f));
                set(t.right, Mth.lerp(push, 0.6f * back, -1.62f), Mth.lerp(push, 0f, -0.10f), 0.05f);
                set(t.left, -0.35f * push, 0.2f, -0.12f); // off hand guards
            }
            case THRUST_BOTH -> {
                float gather = Draw.ramp(p, 0f, 0.35f);
                float push = Draw.easeOut(Draw.ramp(p, 0.30f, 0.45f));
                // Both arms share one x, gathering toward -1.1 and then driving to -1.6 as push
                // completes.
                float x = Mth.lerp(push, -1.1f * gather, -1.6f);
                set(t.right, x, Mth.lerp(push, -0.6f, -0.25f), 0f);
                set(t.left, x, Mth.lerp(push, 0.6f, 0.25f), 0f);
            }
            case POINT_UP -> {
                float up = Draw.easeOutBack(Draw.ramp(p, 0f, 0.30f));
                float down = Draw.easeInOut(Draw.ramp(p, 0.45f, 0.60f));
                set(t.right, Mth.lerp(down, -3.0f * up, -1.7f), 0f, 0.1f);
                set(t.head, Mth.lerp(down, -0.5f * up, 0f), Float.NaN, Float.NaN);
            }
            case SWEEP -> {
                float swing = Draw.easeInOut(Draw.ramp(p, 0.15f, 0.45f));
                set(t.right, -1.45f, Mth.lerp(swing, 1.1f, -1.2f), Mth.lerp(swing, -0.2f, 0.3f));
                set(t.body, Float.NaN, Mth.lerp(swing, 0.35f, -0.35f), Float.NaN);
            }
            case STOMP -> {
                // lift is a hump, so the right leg rises and falls back within 0.05 to 0.50, and
                // the arms spread with it.
                float lift = Draw.hump(Draw.ramp(p, 0.05f, 0.50f));
                set(t.rightLeg, -1.25f * lift, 0f, 0.1f * lift);
                set(t.right, 0.2f, 0f, 0.5f + 0.4f * lift);
                set(t.left, 0.2f, 0f, -0.5f - 0.4f * lift);
            }
            case ROAR -> {
                float r = Draw.easeOutBack(Draw.ramp(p, 0.10f, 0.30f));
                set(t.right, 0.55f * r, 0f, 0.75f * r);
                set(t.left, 0.55f * r, 0f, -0.75f * r);
                set(t.head, -0.25f * r, Float.NaN, Float.NaN);
            }
            case HOWL -> {
                float r = Draw.easeOut(Draw.ramp(p, 0.10f, 0.30f));
                set(t.head, -1.0f * r, Float.NaN, Float.NaN);
                set(t.right, 0.35f * r, 0f, 0.5f * r);
                set(t.left, 0.35f * r, 0f, -0.5f * r);
            }
            case CLAW -> {
                float up = Draw.easeOut(Draw.ramp(p, 0f, 0.25f));
                float rake = Draw.easeIn(Draw.ramp(p, 0.25f, 0.42f));
                set(t.right, Mth.lerp(rake, -2.9f * up, -0.3f), Mth.lerp(rake, 0.2f, -0.4f), Mth.lerp(rake, 0.45f, -0.35f));
                set(t.left, -0.4f, 0f, -0.2f);
            }
            case BOW -> {
                float draw = Draw.easeOut(Draw.ramp(p, 0.05f, 0.35f));
                float loose = Draw.ramp(p, 0.42f, 0.50f);
                set(t.left, -1.57f, 0.12f, 0f);
                set(t.right, -1.57f, Mth.lerp(loose, -0.15f - 0.55f * draw, -0.9f), 0f);
            }
            case THROW -> {
                float back = Draw.easeOut(Draw.ramp(p, 0f, 0.30f));
                float hurl = Draw.easeIn(Draw.ramp(p, 0.30f, 0.42f));
                set(t.right, Mth.lerp(hurl, 1.1f * back, -2.3f), 0f, 0.1f);
                set(t.body, Float.NaN, Mth.lerp(hurl, 0.4f * back, -0.3f), Float.NaN);
            }
            case SPREAD -> {
                float open = Draw.easeOutBack(Draw.ramp(p, 0.05f, 0.35f));
                set(t.right, -0.5f * open, 0f, 1.35f * open);
                set(t.left, -0.5f * open, 0f, -1.35f * open);
                set(t.head, -0.15f * open, Float.NaN, Float.NaN);
            }
            case SUMMON -> {
                float lift = Draw.easeInOut(Draw.ramp(p, 0.05f, 0.50f));
                set(t.right, Mth.lerp(lift, -0.3f, -2.2f), 0f, 0.35f);
                set(t.left, Mth.lerp(lift, -0.3f, -2.2f), 0f, -0.35f);
            }
            case DASH -> {
                float k = Draw.ramp(p, 0f, 0.20f);
                set(t.right, 1.0f * k, 0f, 0.25f * k);
                set(t.left, 1.0f * k, 0f, -0.25f * k);
            }
            case SPIN -> { set(t.right, -1.4f, 0f, 1.2f); set(t.left, -1.4f, 0f, -1.2f); }
            case BITE -> {
                float lunge = Draw.easeOut(Draw.ramp(p, 0.10f, 0.35f));
                set(t.right, -1.3f * lunge, -0.2f, 0.15f);
                set(t.left, -1.3f * lunge, 0.2f, -0.15f);
                set(t.head, 0.4f * lunge, Float.NaN, Float.NaN);
            }
            case FLAP -> {
                float beat = Mth.sin(time * 0.9f);
                // Fades the flap in over the first 15% while beat keeps oscillating with elapsed
                // ticks.
                float w = Draw.ramp(p, 0f, 0.15f);
                set(t.right, -0.2f * w, 0f, (1.0f + 0.55f * beat) * w);
                set(t.left, -0.2f * w, 0f, -(1.0f + 0.55f * beat) * w);
            }
            case CROSS -> {
                float snap = Draw.easeOut(Draw.ramp(p, 0.40f, 0.55f));
                set(t.right, Mth.lerp(snap, -1.3f, -0.35f), Mth.lerp(snap, -0.85f, 0f), Mth.lerp(snap, 0f, 0.9f));
                set(t.left, Mth.lerp(snap, -1.3f, -0.35f), Mth.lerp(snap, 0.85f, 0f), Mth.lerp(snap, 0f, -0.9f));
            }
            case SENSE -> {
                float k = Draw.easeOut(Draw.ramp(p, 0f, 0.25f));
                set(t.right, -2.3f * k, -0.55f * k, 0.25f * k);
                set(t.head, 0.15f * k, Float.NaN, Float.NaN);
            }
            case SMITH -> {
                float beat = Math.abs(Mth.sin(time * 0.55f));
                set(t.right, -0.5f - 1.9f * beat, 0f, 0.1f);
                set(t.left, -0.9f, 0.3f, -0.1f); // workpiece hand
                set(t.head, 0.35f, Float.NaN, Float.NaN);
            }
            case BREATH -> {
                float k = Draw.easeOut(Draw.ramp(p, 0f, 0.20f));
                set(t.right, 0.7f * k, 0f, 0.35f * k);
                set(t.left, 0.7f * k, 0f, -0.35f * k);
                set(t.head, -0.2f * k, Float.NaN, Float.NaN);
            }
            // Wind up with the body turned, then the right fist drives out as the body turns back.
            case PUNCH -> {
                float back = punchWind(p);
                float out = punchOut(skill, p);
                set(t.right, Mth.lerp(out, 0.5f * back, -1.62f), Mth.lerp(out, 0.1f, -0.12f), 0.05f);
                set(t.left, Mth.lerp(out, -0.55f * back, 0.6f), Mth.lerp(out, 0.25f, 0f), -0.12f);
                set(t.body, Float.NaN, Mth.lerp(out, 0.4f * back, -0.3f), Float.NaN);
                // Legs step into the punch.
                set(t.rightLeg, Mth.lerp(out, 0.15f * back, -0.3f), 0f, 0f);
                set(t.leftLeg, Mth.lerp(out, -0.2f * back, 0.25f), 0f, 0f);
            }
            case SLAM -> {
                float up = slamUp(p);
                float down = slamDown(p);
                // Both arms share one x: raised by up to -2.9 before the plunge, settling at -0.7
                // once slamDown reaches 1.
                float x = Mth.lerp(down, -2.9f * up, -0.7f);
                set(t.right, x, Mth.lerp(down, 0f, -0.4f), Mth.lerp(down, 0.3f * up, 0f));
                set(t.left, x, Mth.lerp(down, 0f, 0.4f), Mth.lerp(down, -0.3f * up, 0f));
                set(t.head, Mth.lerp(down, -0.35f * up, 0.3f), Float.NaN, Float.NaN);
                set(t.rightLeg, -0.35f * Math.max(up, down), 0f, 0.08f);
                set(t.leftLeg, 0.3f * Math.max(up, down), 0f, -0.08f);
            }
            case LASH -> {
                float k = Draw.easeOut(Draw.ramp(p, 0f, 0.25f));
                set(t.right, 0.9f * k, 0f, 0.3f * k);
                set(t.left, 0.9f * k, 0f, -0.3f * k);
                set(t.head, -0.3f * k, Float.NaN, Float.NaN);
                // Legs lunge into the strike.
                set(t.rightLeg, -0.25f * k, 0f, 0f);
                set(t.leftLeg, 0.30f * k, 0f, 0f);
            }
            case SINK -> {
                // Arms raised overhead as the body sinks.
                float s = sunk(p);
                set(t.right, -2.6f * s, 0f, 0.35f * s);
                set(t.left, -2.6f * s, 0f, -0.35f * s);
                set(t.head, 0.35f * s, Float.NaN, Float.NaN);
            }
            case KICK -> {
                float chamber = Draw.easeOut(Draw.ramp(p, 0f, 0.10f));
                float extend = Draw.easeOut(Draw.ramp(p, 0.08f, 0.20f));
                float fold = Draw.easeInOut(Draw.ramp(p, 0.42f, 0.56f));
                // The leg's sideways extension is extend times (1 - fold), so it holds out until
                // fold starts at 0.42 and is gone by 0.56.
                float out = extend * (1f - fold);
                set(t.rightLeg, Mth.lerp(extend, -1.35f * chamber, -0.45f) * (1f - fold), 0f,
                        1.35f * out);
                set(t.leftLeg, -0.45f * chamber * (1f - fold), 0f, -0.10f * chamber);
                // Arms spread out for the spin.
                float arms = Draw.easeOut(Draw.ramp(p, 0f, 0.15f));
                set(t.right, -0.25f * arms, 0f, 1.25f * arms);
                set(t.left, -0.25f * arms, 0f, -1.25f * arms);
            }
            case ROAR_THRUST -> {
                // A quick roar with arms spread, then both arms thrust forward.
                float r = Draw.easeOutBack(Draw.ramp(p, 0f, 0.12f));
                // push starts at 0.10, before the roar ramp ends at 0.12, so the roar flows
                // straight into the thrust.
                float push = Draw.easeOut(Draw.ramp(p, 0.10f, 0.16f));
                set(t.right, Mth.lerp(push, 0.55f * r, -1.55f), Mth.lerp(push, 0f, -0.32f),
                        Mth.lerp(push, 0.75f * r, 0f));
                set(t.left, Mth.lerp(push, 0.55f * r, -1.55f), Mth.lerp(push, 0f, 0.32f),
                        Mth.lerp(push, -0.75f * r, 0f));
                set(t.head, Mth.lerp(push, -0.30f * r, -0.10f), Float.NaN, Float.NaN);
                // Legs brace for the thrust.
                set(t.rightLeg, -0.30f * push, 0f, 0.05f);
                set(t.leftLeg, 0.25f * push, 0f, -0.05f);
            }
        }
    }

}
