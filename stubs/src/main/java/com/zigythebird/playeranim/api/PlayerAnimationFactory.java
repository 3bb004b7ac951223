/** Stand-in for the player animation library's PlayerAnimationFactory: only what this mod uses; not the real library. */
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

/** Makes one animation layer for a player. */
@FunctionalInterface
public interface PlayerAnimationFactory {
    FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

    IAnimation invoke(Avatar avatar);

    /** The registered layer factories, by layer id, with their priorities. */
    final class FactoryHolder {
        public record Registration(int priority, PlayerAnimationFactory factory) {
        }

        private final Map<Identifier, Registration> factories = new LinkedHashMap<>();

        FactoryHolder() {
        }

        public synchronized void registerFactory(Identifier id, int priority, PlayerAnimationFactory factory) {
            factories.put(id, new Registration(priority, factory));
        }

        public synchronized Map<Identifier, Registration> factories() {
            return Map.copyOf(factories);
        }
    }
}
