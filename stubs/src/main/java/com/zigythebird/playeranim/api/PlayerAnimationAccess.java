/** Stand-in for the player animation library's PlayerAnimationAccess: only what this mod uses; not the real library. */
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

/** Finds a player's animation layers, made from the registered factories on first use. */
public final class PlayerAnimationAccess {
    private static final Map<Avatar, Map<Identifier, IAnimation>> LAYERS = Collections.synchronizedMap(new WeakHashMap<>());

    private PlayerAnimationAccess() {
    }

    /** The player's layer {@code id}; throws IllegalArgumentException if no layer of that id is registered. */
    public static IAnimation getPlayerAnimationLayer(Avatar player, Identifier id) {
        PlayerAnimationFactory.FactoryHolder.Registration r = PlayerAnimationFactory.ANIMATION_DATA_FACTORY.factories().get(id);
        if (r == null) throw new IllegalArgumentException("no animation layer " + id);
        return LAYERS.computeIfAbsent(player, p -> new HashMap<>()).computeIfAbsent(id, k -> r.factory().invoke(player));
    }
}
