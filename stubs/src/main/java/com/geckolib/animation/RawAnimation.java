/** Stand-in for GeckoLib's RawAnimation: only what this mod uses; not the real library. */
package com.geckolib.animation;

import com.geckolib.cache.animation.Animation;
import java.util.ArrayList;
import java.util.List;

/** A chain of named animation clips, each with how it loops, built with {@link #begin()}. */
public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animName) {
        return then(animName, Animation.LoopType.PLAY_ONCE);
    }

    public RawAnimation thenLoop(String animName) {
        return then(animName, Animation.LoopType.LOOP);
    }

    public RawAnimation thenPlayAndHold(String animName) {
        return then(animName, Animation.LoopType.HOLD_ON_LAST_FRAME);
    }

    public RawAnimation then(String animName, Animation.LoopType loopType) {
        stages.add(new Stage(animName, loopType));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return List.copyOf(stages);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RawAnimation r && r.stages.equals(stages);
    }

    @Override
    public int hashCode() {
        return stages.hashCode();
    }

    @Override
    public String toString() {
        return "RawAnimation" + stages;
    }

    /** One clip of the chain. */
    public record Stage(String animationName, Animation.LoopType loopType) {
    }
}
