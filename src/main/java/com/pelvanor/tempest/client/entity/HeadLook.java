package com.pelvanor.tempest.client.entity;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.pelvanor.tempest.entity.turn.Turning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.jspecify.annotations.Nullable;

/**
 * Head look for head-hinged GeckoLib mobs. The look is clamped to the mob's turning profile (or the given
 * limits) and shared between the head bone and every parent bone named {@code neck<digits>}: the head takes
 * half and the necks split the other half evenly, or the head takes it all when there are no necks.
 *
 * <p>Optionally the tail bones are nudged sideways by the mob's tail turning state.
 */
public final class HeadLook {
    private HeadLook() {}

    private static final float DEG = Mth.DEG_TO_RAD;

    private record Bones(String[] necks, String[] tails) {}

    /**
     * The whole bone name must match, so "neck" and "neck2" count but "neck_2" does not.
     */
    private static final Pattern NECK =
            Pattern.compile("neck\\d*");
    /** Matches {@code tail}, {@code tail1}, {@code tail_1}, {@code tail_2} and so on. */
    private static final Pattern TAIL =
            Pattern.compile("tail_?\\d*");
    /**
     * Keyed by model and head bone name; the bone lists are found once per pair, and the entry
     * goes away with the model.
     */
    private static final Map<BakedGeoModel, Map<String, Bones>> CACHE = new WeakHashMap<>();

    public static void apply(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snapshots,
            String headBone, float pitchMax, float yawMax) {
        apply(info, snapshots, headBone, pitchMax, yawMax, true);
    }

    /**
     * @param tail whether the tail bones should be nudged by the mob's tail turning state
     */
    public static void apply(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snapshots,
            String headBone, float pitchMax, float yawMax, boolean tail) {
        LivingEntityRenderState state = info.renderState();
        Entity e = entity(info);
        Turning.Profile p = e == null ? null : Turning.of(e);
        // A turning profile overrides pitchMax and yawMax entirely.
        float up = p != null ? p.pitchUp() : pitchMax;
        float dn = p != null ? p.pitchDown() : pitchMax;
        float lim = p != null ? p.yaw() : yawMax;
        // Pitch limits are asymmetric: up to pitchUp one way and pitchDown the other.
        float pitch = Mth.clamp(state.xRot, -up, dn);
        float yaw = Mth.clamp(state.yRot, -lim, lim);
        Bones b = bones(info.model(), headBone);
        // Head-only bodies put the whole look on the head.
        String[] neck = p != null && p.body().headOnly() ? new String[0] : b.necks;
        float headShare = neck.length == 0 ? 1f : 0.5f;
        // For example, with two necks the head takes 0.5 and each neck takes 0.25 of the look.
        float neckShare = neck.length == 0 ? 0f : 0.5f / neck.length;
        snapshots.ifPresent(headBone, head -> {
            head.setRotX(head.getRotX() - pitch * headShare * DEG);
            head.setRotY(head.getRotY() - yaw * headShare * DEG);
        });
        for (String n : neck) snapshots.ifPresent(n, bone -> {
            bone.setRotX(bone.getRotX() - pitch * neckShare * DEG);
            bone.setRotY(bone.getRotY() - yaw * neckShare * DEG);
        });
        if (!tail || p == null || !(e instanceof Mob m) || b.tails.length == 0) return;
        // The tail swing is spread evenly over the tail bones, capped at 40 degrees in total.
        float wag = Mth.clamp(Turning.state(m).tail * 5f, -40f, 40f) / b.tails.length;
        // Swings under 0.05 degrees per bone are not worth touching the bones.
        if (Math.abs(wag) < 0.05f) return;
        for (String bone : b.tails) snapshots.ifPresent(bone, bn -> bn.setRotY(bn.getRotY() + wag * DEG));
    }

    private static @Nullable Entity entity(RenderPassInfo<LivingEntityRenderState> info) {
        Long id = info.getGeckolibData(DataTickets.ANIMATABLE_INSTANCE_ID);
        ClientLevel world = Minecraft.getInstance().level;
        return id != null && world != null ? world.getEntity(id.intValue()) : null;
    }

    private static Bones bones(BakedGeoModel model, String headBone) {
        return CACHE.computeIfAbsent(model, m -> new HashMap<>())
                .computeIfAbsent(headBone, h -> find(model, h));
    }

    private static Bones find(BakedGeoModel model, String headBone) {
        List<String> neck = new ArrayList<>();
        GeoBone head = model.getBone(headBone).orElse(null);
        // Walks every ancestor of the head, nearest first, not only the direct parent. A missing
        // head bone yields no necks.
        for (GeoBone u = head == null ? null : head.parent(); u != null; u = u.parent())
            if (NECK.matcher(u.name()).matches()) neck.add(u.name());
        List<String> tail = new ArrayList<>();
        // Tails are searched over the whole model tree depth-first, not only below the head.
        for (GeoBone top : model.topLevelBones()) collectTails(top, tail);
        return new Bones(neck.toArray(String[]::new), tail.toArray(String[]::new));
    }

    private static void collectTails(GeoBone bone, List<String> out) {
        if (TAIL.matcher(bone.name()).matches()) out.add(bone.name());
        for (GeoBone c : bone.children()) collectTails(c, out);
    }
}
