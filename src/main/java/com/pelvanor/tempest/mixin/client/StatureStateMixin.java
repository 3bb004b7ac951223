/*
 * Adds twelve float slots to AvatarRenderState so per-render motion values travel with the render
 * state, reached by integer index through StatureMotion.Holder. Getter and setter share one
 * mapping, indices 0 to 11 in field declaration order. A value written under an index is what a
 * later read of that same index returns.
 */
package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.species.StatureMotion;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Per-render motion values for {@link com.pelvanor.tempest.client.species.StatureMotion}. */
@Mixin(AvatarRenderState.class)
public abstract class StatureStateMixin implements StatureMotion.Holder {
    /**
     * Like any Java field, every slot starts at 0, so a state that was never written reads zero at
     * every index.
     */
    @Unique private float tempest$valid, tempest$crouch, tempest$air, tempest$fall, tempest$fly, tempest$ride,
            tempest$armR, tempest$armL, tempest$holdR, tempest$holdL, tempest$land, tempest$landK;

    /**
     * An index outside 0 to 11 returns 0, the same as an unset slot, so a caller can't tell a bad
     * index from an empty one.
     */
    @Override public float tempest$motion(int which) {
        return switch (which) {
            case 0 -> tempest$valid;
            case 1 -> tempest$crouch;
            case 2 -> tempest$air;
            case 3 -> tempest$fall;
            case 4 -> tempest$fly;
            case 5 -> tempest$ride;
            case 6 -> tempest$armR;
            case 7 -> tempest$armL;
            case 8 -> tempest$holdR;
            case 9 -> tempest$holdL;
            case 10 -> tempest$land;
            case 11 -> tempest$landK;
            default -> 0.0F;
        };
    }

    /**
     * An out-of-range index is dropped without error. Adding a slot needs a matching case in both
     * switches, or reads and writes fall out of step.
     */
    @Override public void tempest$motion(int which, float value) {
        switch (which) {
            case 0 -> tempest$valid = value;
            case 1 -> tempest$crouch = value;
            case 2 -> tempest$air = value;
            case 3 -> tempest$fall = value;
            case 4 -> tempest$fly = value;
            case 5 -> tempest$ride = value;
            case 6 -> tempest$armR = value;
            case 7 -> tempest$armL = value;
            case 8 -> tempest$holdR = value;
            case 9 -> tempest$holdL = value;
            case 10 -> tempest$land = value;
            case 11 -> tempest$landK = value;
            default -> { }
        }
    }
}
