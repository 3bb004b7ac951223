/** Stand-in for the player animation library's PlayerAnimationController: only what this mod uses; not the real library. */
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.enums.PlayState;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import org.jspecify.annotations.Nullable;

/** An animation layer of one player: what it plays, its modifiers and whether it is paused. */
public class PlayerAnimationController implements IAnimation {
    private final Avatar avatar;
    /**
     * This stub only stores and returns the handler and never calls it. The library's controller
     * calls it on each update to decide whether the layer keeps playing.
     */
    private final AnimationStateHandler stateHandler;
    /**
     * Modifiers are only kept in this stub. The library applies them to the layer's pose.
     */
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private FirstPersonMode firstPersonMode = FirstPersonMode.NONE;
    private FirstPersonConfiguration firstPersonConfiguration = new FirstPersonConfiguration(true, true, true, true);
    private @Nullable Identifier playing;
    private @Nullable AbstractFadeModifier fade;
    private boolean paused;
    private int startTick;
    private int pausedAt;
    private int pausedTicks;

    public PlayerAnimationController(Avatar avatar, AnimationStateHandler stateHandler) {
        this.avatar = avatar;
        this.stateHandler = stateHandler;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public AnimationStateHandler getStateHandler() {
        return stateHandler;
    }

    public void addModifier(AbstractModifier modifier, int index) {
        modifiers.add(Math.clamp(index, 0, modifiers.size()), modifier);
    }

    public List<AbstractModifier> getModifiers() {
        return List.copyOf(modifiers);
    }

    public void setFirstPersonMode(FirstPersonMode mode) {
        this.firstPersonMode = mode;
    }

    public FirstPersonMode getFirstPersonMode() {
        return firstPersonMode;
    }

    public void setFirstPersonConfiguration(FirstPersonConfiguration configuration) {
        this.firstPersonConfiguration = configuration;
    }

    public FirstPersonConfiguration getFirstPersonConfiguration() {
        return firstPersonConfiguration;
    }

    /** Plays the animation {@code id}, fading in with {@code fade}. */
    public void replaceAnimationWithFade(AbstractFadeModifier fade, Identifier id) {
        // The fade is only kept here and never applied. The library blends the new animation in
        // over the fade's length.
        this.fade = fade;
        this.playing = id;
        this.paused = false;
        this.startTick = avatar.tickCount;
        this.pausedTicks = 0;
    }

    /** Ticks the current animation has played (the player's ticks since it started, less the paused ones). */
    public int getAnimationTicks() {
        if (playing == null) return 0;
        int now = paused ? pausedAt : avatar.tickCount;
        return Math.max(0, now - startTick - pausedTicks);
    }

    public @Nullable Identifier getCurrentAnimation() {
        return playing;
    }

    public void stopTriggeredAnimation() {
        playing = null;
    }

    public void stop() {
        playing = null;
        fade = null;
        paused = false;
    }

    @Override
    public boolean isActive() {
        return playing != null;
    }

    public void pause() {
        if (paused) return;
        paused = true;
        pausedAt = avatar.tickCount;
    }

    public void unpause() {
        if (!paused) return;
        paused = false;
        pausedTicks += avatar.tickCount - pausedAt;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Decides each frame whether the layer keeps playing. */
    @FunctionalInterface
    public interface AnimationStateHandler {
        PlayState handle(PlayerAnimationController controller, Object data, Object animationSetter);
    }
}
