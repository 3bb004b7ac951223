package com.pelvanor.tempest.client.species;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.jspecify.annotations.Nullable;

/** Conversion-layer constants + the seven measured-form fields; one per animator, static rest snapshot. */
public final class StatureRig {
    public static final int HEAD = 0, BODY = 1, RARM = 2, LARM = 3, RLEG = 4, LLEG = 5,
            FARM_R = 6, FARM_L = 7, SHIN_R = 8, SHIN_L = 9, FOOT_R = 10, FOOT_L = 11,
            ROOT = 12, PELVIS = 13, FP_R = 14, FP_L = 15, FIXED = 16;

    static final String[] FIXED_NAMES = {
            "head", "body", "right_arm", "left_arm", "right_leg", "left_leg",
            "forearm_r", "forearm_l", "shin_r", "shin_l", "foot_r", "foot_l",
            "root", "pelvis", "fp_r", "fp_l"
    };

    public static final int FIT_HEAD = 0, FIT_BODY = 1, FIT_ARM = 2, FIT_LEG = 3;

    private static final Map<String, Integer> FIXED_INDEX = new HashMap<>();

    static {
        for (int i = 0; i < FIXED; i++) FIXED_INDEX.put(FIXED_NAMES[i], i);
    }

    final @Nullable ModelPart[] parts;

    /** Per-part initial pose, flat: 6 * slots (x, y, z, xRot, yRot, zRot). */
    final float[] rest;
    final float waistX, waistY, waistZ;
    final float stride, gripX, gripY, gripZ, soleY, toeZ, heelZ;
    /** Stock-rig half-extents by height extreme: head, body, arm, leg. */
    final float[] fit;
    final SpeciesClips clips;
    /**
     * Per-part procedural accumulators, seven floats per slot: one for the combat drive, one for
     * spellcast gestures.
     */

    final float[] acc, castAcc;
    final float torso;

    final int slots;

    final int[] wing;

    /**
     * Snapshot the bind rest per slot (per live ModelPart): the authored pose, the waist midpoint
     * between the legs, and the torso length for the articulated spine. Secondary clip targets
     * register via {@code find}; clips are loaded by name.
     */
    StatureRig(String name, Function<String, @Nullable ModelPart> find,
               float[] stature, float[] fit) {
        this(name, find, stature, fit, null);
    }

    /** @param specJson the parsed spec to read clips from, or null to load them by name */
    StatureRig(String name, Function<String, @Nullable ModelPart> find,
               float[] stature, float[] fit, @Nullable JsonObject specJson) {
        List<@Nullable ModelPart> partList = new ArrayList<>();
        Map<String, Integer> secondary = new HashMap<>();
        // Only slots below ROOT are looked up by name; ROOT, PELVIS, FP_R and FP_L stay null
        // placeholders, so secondary bones are numbered from FIXED (16) upward.
        for (int i = 0; i < FIXED; i++) partList.add(i < ROOT ? find.apply(FIXED_NAMES[i]) : null);
        ToIntFunction<String> slotOf = bone -> {
            Integer fixed = FIXED_INDEX.get(bone);
            // A missing stock bone yields -1, but the placeholder names at ROOT and above always
            // return their index even though no part backs them.
            if (fixed != null) return fixed < ROOT && partList.get(fixed) == null ? -1 : fixed;
            Integer known = secondary.get(bone);
            if (known != null) return known;
            ModelPart part = find.apply(bone);
            if (part == null) return -1;
            partList.add(part);
            // A secondary bone gets a slot on first request and reuses it afterwards; unknown
            // bones get -1 and no slot.
            secondary.put(bone, partList.size() - 1);
            return partList.size() - 1;
        };
        // Clip parsing grows partList through slotOf, so it must run before slots and every
        // per-slot array are sized.
        clips = specJson != null ? SpeciesClips.parse(specJson, slotOf) : SpeciesClips.load(name, slotOf);

        slots = partList.size();
        parts = partList.toArray(ModelPart[]::new);
        rest = new float[slots * 6];
        for (int i = 0; i < slots; i++) {
            if (parts[i] == null) continue;
            PartPose p = parts[i].getInitialPose();
            rest[i * 6] = p.x();
            rest[i * 6 + 1] = p.y();
            rest[i * 6 + 2] = p.z();
            rest[i * 6 + 3] = p.xRot();
            rest[i * 6 + 4] = p.yRot();
            rest[i * 6 + 5] = p.zRot();
        }
        // A leg absent from the model contributes its zeroed rest, pulling the midpoint toward the
        // origin.
        waistX = (rest[RLEG * 6] + rest[LLEG * 6]) / 2f;
        waistY = (rest[RLEG * 6 + 1] + rest[LLEG * 6 + 1]) / 2f;
        waistZ = (rest[RLEG * 6 + 2] + rest[LLEG * 6 + 2]) / 2f;
        // Stride is floored at 1 so cyclesPerPos never divides by zero or a negative.
        stride = Math.max(1f, stature[0]);
        gripX = stature[1];
        gripY = stature[2];
        gripZ = stature[3];
        soleY = stature[4];
        toeZ = stature[5];
        heelZ = stature[6];
        this.fit = fit;
        acc = new float[slots * 7];
        castAcc = new float[slots * 7];
        wing = new int[slots];
        Arrays.fill(wing, -1);
        // Only secondary bones can be wings; fixed slots keep -1.
        secondary.forEach((b, slot) -> wing[slot] = wingOf(b));
        // body pivot -> waist-midpoint distance: the spine curve's fixed length
        float dy = waistY - rest[BODY * 6 + 1], dz = waistZ - rest[BODY * 6 + 2];
        // With a body-to-waist offset of dy = 3, dz = 4, the torso length is 5.
        torso = (float) Math.sqrt(dy * dy + dz * dz);
    }

    /** Wing class: <b>0</b>/<b>1</b> the inboard L/R pair, <b>2</b>/<b>3</b> the tips,
     *  <b>4</b>/<b>5</b> the lows; -1 for non-wing bones. */
    private static int wingOf(String bone) {
        if (!bone.startsWith("wing_l") && !bone.startsWith("wing_r")) return -1;
        // Index 6 is just past "wing_l" or "wing_r", and charAt(5) is the side letter;
        // "wing_r_tip" gives k = 1, class 3.
        String kind = bone.substring(6);
        int k = kind.isEmpty() ? 0 : kind.equals("_tip") ? 1 : kind.equals("_low") ? 2 : -1;
        return k < 0 ? -1 : k * 2 + (bone.charAt(5) == 'l' ? 0 : 1);
    }

    boolean has(int slot) {
        return parts[slot] != null;
    }

    /** Clip cycles per unit of travel, scaled by stride and the given scale (floored at 0.05). */
    float cyclesPerPos(float scale) {
        // With stride 2 and scale 1, this gives 4.266667 / 2 ≈ 2.13 cycles per unit.
        return 4.266667f / (stride * Math.max(0.05f, scale));
    }

    float hipY() {
        // Only the right leg's rest height is read.
        return rest[RLEG * 6 + 1];
    }

    /** Leg terminal for a side: foot, else shin, else thigh. */
    int legEnd(int side) {
        int foot = side == 0 ? FOOT_R : FOOT_L, shin = side == 0 ? SHIN_R : SHIN_L;
        // The thigh slot is returned even when the thigh itself is absent.
        return has(foot) ? foot : has(shin) ? shin : (side == 0 ? RLEG : LLEG);
    }

}
