/** Stand-in for Better Combat's AttackAnimationStack: only what this mod uses; not the real library. */
package net.bettercombat.client.animation;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import net.minecraft.resources.Identifier;

/** The player animation layer Better Combat plays attack swings on. */
public class AttackAnimationStack implements IAnimation {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("bettercombat", "attack");

    private boolean active;
    private boolean paused;

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void pause() {
        paused = true;
    }

    public void unpause() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }
}
