/*
 * Drives a per-player animation layer that shows combat motions and can be frozen for a number of
 * ticks. register adds the layer to the animation factory, layer looks it up, and play, stop and
 * playing change and read what it shows. hold pauses both this layer and an active better_combat
 * attack swing, and each tick call counts those pauses down and resumes a layer when its count
 * runs out. The swing counters live in a static map keyed by entity id, which clear empties.
 */
package com.pelvanor.tempest.client.combat;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.combat.Motion;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.MirrorModifier;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.easing.EasingType;
import com.zigythebird.playeranimcore.enums.PlayState;

import java.util.HashMap;
import java.util.Map;

import net.bettercombat.client.animation.AttackAnimationStack;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;

import org.jspecify.annotations.Nullable;

/** Full-body combat animations on the {@code pelvanor_tempest:combat} layer */
public final class CombatAnims {

    public static final Identifier LAYER = PelvanorTempest.id("combat");

    private static final int PRIORITY = 3000;

    /**
     * Controller created per player by the factory; it also carries the motion last started and
     * the remaining hold ticks.
     */
    static final class Layer extends PlayerAnimationController {

        final MirrorModifier mirror = new MirrorModifier();
        @Nullable Motion playing;
        /** Ticks the layer stays paused for a {@code hold} */
        int heldFor;

        Layer(Avatar avatar) {
            // The handler always returns STOP; animations on this layer are started explicitly by
            // play.
            super(avatar, (controller, data, setter) -> PlayState.STOP);
            // mirroring is switched on per motion for left-handed players
            mirror.enabled = false;
            this.addModifier(this.mirror, 0);
            // keep the third-person model in first person so the pose stays visible
            this.setFirstPersonMode(FirstPersonMode.THIRD_PERSON_MODEL);
            this.setFirstPersonConfiguration(new FirstPersonConfiguration(true, false, true, false));
        }
    }

    private CombatAnims() {}

    static void register() {
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER, PRIORITY, Layer::new);
    }

    /**
     * Returns null when the player's layer is not of this class or the lookup throws
     * IllegalArgumentException, so callers only need a null check.
     */
    static @Nullable Layer layer(AbstractClientPlayer player) {
        try {
            var anim = PlayerAnimationAccess.getPlayerAnimationLayer(player, LAYER);
            return anim instanceof Layer layer ? layer : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static void play(AbstractClientPlayer player, Motion motion) {
        var layer = layer(player);
        if (layer == null || motion.animation == null) return;
        // Set before the new animation starts, so each motion mirrors by the player's current main
        // arm.
        layer.mirror.enabled = player.getMainArm() == HumanoidArm.LEFT;
        // reactions fade in over one tick, everything else over three
        int fade = switch (motion) {
            case DEFLECT, BLOCK, STAGGER, GUARD_BREAK, RIPOSTE -> 1;
            default -> 3;
        };
        layer.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(fade, EasingType.EASE_IN_OUT_SINE),
                PelvanorTempest.id(motion.animation));
        layer.playing = motion;
    }

    static void stop(AbstractClientPlayer player) {
        var layer = layer(player);
        if (layer == null) return;
        layer.stopTriggeredAnimation();
        layer.stop();
        layer.playing = null;
    }

    /** The motion this body was last given, or null once nothing plays */
    static @Nullable Motion playing(AbstractClientPlayer player) {
        var layer = layer(player);
        if (layer == null) return null;
        // A finished animation leaves playing set until this check drops it, so callers never get
        // a motion that has already ended.
        if (layer.playing != null && !layer.isActive()) layer.playing = null;
        return layer.playing;
    }

    /** True while a riposte or a better_combat attack swing plays on this player */
    public static boolean swinging(AbstractClientPlayer player) {
        if (playing(player) == Motion.RIPOSTE) return true;
        try {
            var attack = PlayerAnimationAccess.getPlayerAnimationLayer(player, AttackAnimationStack.ID);
            return attack != null && attack.isActive();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Pause the combat layer and any attack swing of {@code player} for {@code ticks} */
    static void hold(AbstractClientPlayer player, int ticks) {
        var layer = layer(player);
        if (layer != null) {
            // Only an active layer is paused, but heldFor is raised either way, so tick later
            // unpauses it regardless.
            if (layer.isActive()) layer.pause();
            // Overlapping holds keep the longer one: holding 5 ticks while 8 remain leaves 8.
            layer.heldFor = Math.max(layer.heldFor, ticks);
        }
        // better_combat's attack swing is paused as well
        try {
            if (PlayerAnimationAccess.getPlayerAnimationLayer(player, AttackAnimationStack.ID)
                    instanceof AttackAnimationStack attackStack && attackStack.isActive()) {
                attackStack.pause();
                // The count is a one-element array so tick can decrement it in place; a new hold
                // keeps the larger of the new and remaining ticks.
                HELD_SWINGS.put(player.getId(), new int[] {
                        Math.max(ticks, HELD_SWINGS.getOrDefault(player.getId(), new int[] {0})[0])});
            }
        } catch (IllegalArgumentException ignored) {}
    }

    /**
     * Remaining hold ticks of paused attack swings by entity id; an entry goes when its count ends
     * or on clear.
     */
    private static final Map<Integer, int[]> HELD_SWINGS = new HashMap<>();

    static void tick(AbstractClientPlayer player) {
        var layer = layer(player);
        // The unpause happens on the call that takes heldFor from 1 to 0: with heldFor 3 the layer
        // resumes on the third call.
        if (layer != null && layer.heldFor > 0 && --layer.heldFor == 0) {
            layer.unpause();
        }
        var swing = HELD_SWINGS.get(player.getId());
        // The entry is removed before unpausing, so a later hold starts a fresh count rather than
        // reusing a spent one.
        if (swing != null && --swing[0] <= 0) {
            HELD_SWINGS.remove(player.getId());
            try {
                if (PlayerAnimationAccess.getPlayerAnimationLayer(player, AttackAnimationStack.ID)
                        instanceof AttackAnimationStack attackStack) attackStack.unpause();
            } catch (IllegalArgumentException ignored) {}
        }
    }

    static void clear() {
        HELD_SWINGS.clear();
    }
}
