/*
 * Turns baked per-tick breath rows into a world-space mouth position for an archdragon. of() reads
 * one JSON resource per element into a table of doubles and caches the result, a failed load
 * included, in a shared EnumMap under a lock. mouth() takes the row for a clip tick, rotates its
 * local mouth point about the ground or flight pivot stored in that row, then maps the local
 * forward, up and lateral axes onto the body yaw and adds the feet position.
 */
package com.pelvanor.tempest.entity.beast.dragon;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

final class ArchBreathTrack {

    /**
     * Degrees-to-radians factor (π/180), used by every rotation here.
     */
    private static final float DEG = 0.017453292f;
    private static final Map<ArchElement, ArchBreathTrack> TRACKS =
            new EnumMap<ArchElement, ArchBreathTrack>(ArchElement.class);

    private final double[][] ticks;
    static final int SIGNS = 0;

    private ArchBreathTrack(double[][] ticks) {
        this.ticks = ticks;
    }

    // Loads the per-tick mouth/pivot rows once per element; a missing or malformed file is cached as null.
    static synchronized @Nullable ArchBreathTrack of(ArchElement el) {
        // containsKey rather than a null check, because a missing or failed track is stored as
        // null and must not cause another read.
        if (TRACKS.containsKey(el)) return TRACKS.get(el);
        ArchBreathTrack t = null;
        String path = "/pelvanor_tempest/breath/" + el.typeName() + ".json";
        try (InputStream in = ArchBreathTrack.class.getResourceAsStream(path)) {
            if (in != null) {
                JsonObject j = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonArray rows = j.getAsJsonArray("ticks");
                double[][] ticks = new double[rows.size()][];
                for (int i = 0; i < rows.size(); i++) {
                    JsonArray r = rows.get(i).getAsJsonArray();
                    ticks[i] = new double[r.size()];
                    for (int k = 0; k < r.size(); k++) ticks[i][k] = r.get(k).getAsDouble();
                }
                // A track needs a first row of at least nine numbers: mouth x, y, z, then the
                // ground pivot at 3 to 5 and the flight pivot at 6 to 8; otherwise t stays null.
                if (ticks.length > 0 && ticks[0].length >= 9) t = new ArchBreathTrack(ticks);
            }
        } catch (Exception e) {
            LoggerFactory.getLogger("pelvanor_tempest/archdragon").warn("archdragon breath track {}: {}", path, e.toString());
        }
        TRACKS.put(el, t);
        return t;
    }

    Vec3 mouth(int tick, Vec3 feet, float bodyYaw, boolean flying, float pitch, float headYaw, float bank) {
        return mouth(tick, feet, bodyYaw, flying, pitch, headYaw, bank, 0);
    }

    // signs bits flip pitch (1), head yaw (2), bank (4) and the lateral axis (8).
    Vec3 mouth(int tick, Vec3 feet, float bodyYaw, boolean flying, float pitch, float headYaw, float bank, int signs) {
        // Ticks past the last row reuse the last row and negative ticks the first, so a clip that
        // runs long holds its final pose.
        double[] r = ticks[Mth.clamp(tick, 0, ticks.length - 1)];
        float ps  = (signs & 1) != 0 ? -1f : 1f;
        float ys  = (signs & 2) != 0 ? -1f : 1f;
        float bs  = (signs & 4) != 0 ? -1f : 1f;
        double ls = (signs & 8) != 0 ? -1.0 : 1.0;
        Vec3 m = new Vec3(r[0], r[1], r[2] * ls);
        // In flight the point pitches and then rolls about the flight pivot, with no head yaw; on
        // the ground it pitches within ±30° and turns within ±45° about the ground pivot, with no
        // bank.
        if (flying) {
            Vec3 pivot = new Vec3(r[6], r[7], r[8] * ls);
            m = roll(pitchDown(m.subtract(pivot), ps * pitch), bs * bank).add(pivot);
        } else {
            Vec3 pivot = new Vec3(r[3], r[4], r[5] * ls);
            Vec3 d = pitchDown(m.subtract(pivot), ps * Mth.clamp(pitch, -30f, 30f));
            m = turnRight(d, ys * Mth.clamp(headYaw, -45f, 45f)).add(pivot);
        }
        float yaw = bodyYaw * DEG;
        // Local x maps to fwd and local z to left; at body yaw 0, fwd is (0,0,1) and left is
        // (1,0,0), so a local (19, 11, 0) from feet (0,64,0) lands at (0,75,19).
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        Vec3 left = new Vec3(Mth.cos(yaw), 0.0, Mth.sin(yaw));
        return feet.add(fwd.scale(m.x)).add(0.0, m.y, 0.0).add(left.scale(m.z));
    }

    /**
     * Rotates in the forward/up plane; at 90° a forward (1,0,0) becomes (0,-1,0), so positive
     * degrees tip the point down.
     */
    private static Vec3 pitchDown(Vec3 v, float deg) {
        double c = Math.cos(deg * DEG);
        double s = Math.sin(deg * DEG);
        return new Vec3(v.x * c + v.y * s, v.y * c - v.x * s, v.z);
    }

    /**
     * Rotates in the forward/lateral plane; at 90° (1,0,0) becomes (0,0,-1), away from the left
     * axis.
     */
    private static Vec3 turnRight(Vec3 v, float deg) {
        double c = Math.cos(deg * DEG);
        double s = Math.sin(deg * DEG);
        return new Vec3(v.x * c + v.z * s, v.y, v.z * c - v.x * s);
    }

    /**
     * Rotates in the up/lateral plane; at 90° (0,1,0) becomes (0,0,-1).
     */
    private static Vec3 roll(Vec3 v, float deg) {
        double c = Math.cos(deg * DEG);
        double s = Math.sin(deg * DEG);
        return new Vec3(v.x, v.y * c + v.z * s, v.z * c - v.y * s);
    }
}
