package com.pelvanor.tempest.client.control;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.ToggleKeyMapping;

/**
 * Single authority for the state of the control key mappings.
 *
 * <p>Every hold/release of a control mapping goes through here. Holds are tracked per owner,
 * so a key stays down while at least one owner holds it and only goes up when the last one
 * releases it. The resulting state is applied in {@link #apply()}: on a press transition the
 * mapping gets one vanilla click (only when a real key is bound) and is then kept down; on a
 * release transition it is let go.
 */
final class ControlKeys {

    /** Who is holding what. Order = first-hold order (oldest first). */
    private final Map<KeyMapping, Set<String>> owners = new LinkedHashMap<>();

    /** What was applied last time, to detect press/release transitions. */
    private final Map<KeyMapping, Boolean> was = new HashMap<>();

    // === owner API: the ONLY way to touch a control mapping ===

    /** [owner] holds [key] down. The state is applied in {@link #apply()}. */
    void hold(KeyMapping key, String owner) {
        // The entry is created on first hold and kept after release, so apply() still sees the key
        // and can issue its release transition.
        owners.computeIfAbsent(key, k -> new HashSet<>()).add(owner);
    }

    /** [owner] releases [key]. */
    void release(KeyMapping key, String owner) {
        // The empty owner set stays in the map. Removing the entry would hide the release from
        // apply(), and the setDown(false) would never run.
        Set<String> set = owners.get(key);
        if (set != null) {
            set.remove(owner);
        }
    }

    /** Releases everything [owner] holds. */
    void releaseOwner(String owner) {
        for (Set<String> set : owners.values()) {
            set.remove(owner);
        }
    }

    /** Is any owner holding [key]? */
    boolean held(KeyMapping key) {
        Set<String> set = owners.get(key);
        return set != null && !set.isEmpty();
    }

    /** Releases everything and applies: nothing of the control link remains pressed. */
    void releaseAll() {
        // Sets are emptied before apply() so every pressed mapping gets its release transition.
        // Only then are both maps cleared, so the next hold counts as a fresh press and clicks
        // again.
        for (Set<String> set : owners.values()) {
            set.clear();
        }
        apply();
        owners.clear();
        was.clear();
    }

    // === apply ===

    void apply() {
        // Mappings are applied in first-hold order, oldest first.
        for (var e : owners.entrySet()) {
            KeyMapping key = e.getKey();
            boolean want = !e.getValue().isEmpty();
            // A key never applied before counts as up, so its first held apply() always clicks.
            boolean before = was.getOrDefault(key, false);
            if (want) {
                if (!before) {
                    // Press transition: one vanilla click (skipped when no key is bound).
                    click(key);
                }
                // Then keep the mapping down for as long as it is held.
                if (!key.isDown()) {
                    key.setDown(true);
                }
            } else if (before) {
                // Release transition: hand off the key.
                key.setDown(false);
                // A toggle mapping that still reports down is set down again.
                if (key instanceof ToggleKeyMapping && key.isDown()) {
                    key.setDown(true);
                }
            }
            was.put(key, want);
        }
    }

    /** Sends the vanilla click of [key], if it has a real key bound. */
    static void click(KeyMapping key) {
        InputConstants.Key bound = KeyMappingHelper.getBoundKeyOf(key);
        if (bound.getValue() != InputConstants.UNKNOWN.getValue()) {
            KeyMapping.click(bound);
        }
    }

    /** Does the mapping have a real key (not UNKNOWN)? */
    static boolean bound(KeyMapping key) {
        return KeyMappingHelper.getBoundKeyOf(key).getValue() != InputConstants.UNKNOWN.getValue();
    }
}
