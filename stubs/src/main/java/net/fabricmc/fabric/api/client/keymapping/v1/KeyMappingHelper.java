/** Stand-in for Fabric API's KeyMappingHelper: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.keymapping.v1;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;

/** Adds the mod's key mappings to the game's controls. */
public final class KeyMappingHelper {
    private static final List<KeyMapping> MODDED = new ArrayList<>();

    private KeyMappingHelper() {
    }

    /** Adds {@code mapping} to the controls; throws IllegalArgumentException if one of the same name is already there. */
    public static synchronized KeyMapping registerKeyMapping(KeyMapping mapping) {
        for (KeyMapping m : MODDED) {
            if (m.getName().equals(mapping.getName())) {
                throw new IllegalArgumentException("key mapping " + mapping.getName() + " is already registered");
            }
        }
        MODDED.add(mapping);
        return mapping;
    }

    public static synchronized List<KeyMapping> registered() {
        return List.copyOf(MODDED);
    }

    /** The key the mapping is bound to now. */
    public static InputConstants.Key getBoundKeyOf(KeyMapping mapping) {
        return mapping.getKey();
    }
}
