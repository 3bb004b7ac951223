/*
 * Runs the client half of guarding, ripostes and combat reactions. At the end of each client tick
 * it decides the local guard from keys and held items, sends the server each change, and keeps
 * guarding players in their guard pose; at the start of each tick it drains attack clicks while
 * guarding. Server packets start reactions, end guards and set lockouts, and a parry the local
 * player defends opens a riposte window that the next better_combat attack start spends.
 * BodyMotions bodies get motions through BodyMotions, other players through the CombatAnims layer.
 */
package com.pelvanor.tempest.client.combat;

import com.mojang.blaze3d.platform.InputConstants;
import com.pelvanor.tempest.client.SlimeClient;
import com.pelvanor.tempest.client.vfx.VfxClient;
import com.pelvanor.tempest.combat.Combat;
import com.pelvanor.tempest.combat.CombatPayloads;
import com.pelvanor.tempest.combat.Motion;

import java.util.HashSet;
import java.util.Set;

import net.bettercombat.api.MinecraftClient_BetterCombat;
import net.bettercombat.api.client.BetterCombatClientEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;

/** Client side of combat: guard input, motion and clash packets */
public final class CombatClient {

    /** Unbound guard key; the use key also guards when {@code useGuards} allows it */
    public static final KeyMapping GUARD_KEY = new KeyMapping(
            "key.pelvanor_tempest.guard", InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), SlimeClient.CATEGORY);

    /** Render state data key for the combat motion */
    public static final RenderStateDataKey<float[]> MOTION_KEY =
            RenderStateDataKey.create(() -> "pelvanor_tempest:combat_motion");

    /**
     * Ids of entities currently shown as guarding, the local player included; ids whose entity has
     * left the level are dropped each tick.
     */
    private static final Set<Integer> GUARDING = new HashSet<>();
    /**
     * Whether the local player guards, as last sent to the server or as switched off by a server
     * packet.
     */
    private static boolean localGuard;
    /**
     * Ticks left in which an attack start becomes a riposte; counted down once per tick.
     */
    private static int riposteFor;
    /** Ticks the local guard stays locked out */
    private static int lockedFor;

    private CombatClient() {}

    public static void register() {
        KeyMappingHelper.registerKeyMapping(GUARD_KEY);
        CombatAnims.register();
        BodyDebug.register();

        ClientPlayNetworking.registerGlobalReceiver(CombatPayloads.MotionS2C.TYPE,
                (payload, context) -> onMotion(payload));
        ClientPlayNetworking.registerGlobalReceiver(CombatPayloads.ClashS2C.TYPE,
                (payload, context) -> onClash(payload));

        ClientTickEvents.END_CLIENT_TICK.register(CombatClient::tick);
        // swallow attack clicks before they reach the player, so a guard blocks swinging
        ClientTickEvents.START_CLIENT_TICK.register(mc -> {
            if (localGuard && mc.player != null) {
                // consumeClick takes one queued click per call, so the loop drains them all;
                // setDown(false) also clears a held key.
                while (mc.options.keyAttack.consumeClick()) {}
                mc.options.keyAttack.setDown(false);
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        BetterCombatClientEvents.ATTACK_START.register(
                (player, hand) -> onAttackStart(player));
    }

    public static boolean guarding(int entityId) {
        return GUARDING.contains(entityId);
    }

    public static boolean localGuard() {
        return localGuard;
    }

    public static int riposteFor() {
        return riposteFor;
    }

    private static void tick(Minecraft mc) {
        var local = mc.player;
        if (local == null || mc.level == null) {
            // Leaving a world clears all combat state once; after that the set is empty and this
            // check skips the clear.
            if (!GUARDING.isEmpty()) clear();
            return;
        }
        if (riposteFor > 0) riposteFor--;
        if (lockedFor > 0) lockedFor--;

        // decide the local guard and tell the server when it changes
        boolean want = mc.gui.screen() == null && lockedFor == 0 && canGuard(local)
                && (GUARD_KEY.isDown()
                        || (mc.options.keyUse.isDown() && useGuards(local)));
        // The guard is wanted only with no screen open, no lockout, a player able to guard, and
        // either the guard key or the use key held where useGuards allows; only a change is sent,
        // so the server gets one packet per switch.
        if (want != localGuard) {
            localGuard = want;
            ClientPlayNetworking.send(new CombatPayloads.GuardC2S(want));
            if (want) {
                // cancel a swing that is still winding up
                if (mc instanceof MinecraftClient_BetterCombat betterCombatMc
                        && betterCombatMc.getUpswingTicks() > 0) {
                    betterCombatMc.cancelUpswing();
                }
                startGuard(local);
            } else {
                endGuard(local);
            }
        }

        for (var p : mc.level.players()) {
            // Every loaded player counts down its animation holds here, guarding or not.
            CombatAnims.tick(p);
            // restart the guard pose once nothing plays or a deflect/block reaction has run out
            if (!GUARDING.contains(p.getId()) || BodyMotions.ours(p)) continue;
            var now = CombatAnims.playing(p);
            var layer = CombatAnims.layer(p);
            // A DEFLECT or BLOCK reaction hands back to GUARD one tick early: for a motion whose
            // ticks is 10, the guard restarts once the layer reaches animation tick 9.
            if (now == null || ((now == Motion.DEFLECT || now == Motion.BLOCK)
                    && layer != null && layer.getAnimationTicks() >= now.ticks - 1)) {
                CombatAnims.play(p, Motion.GUARD);
            }
        }
        BodyMotions.tick();
        // entities unloaded or despawned lose their guard quietly
        GUARDING.removeIf(id -> mc.level.getEntity(id) == null);
    }

    private static boolean canGuard(LocalPlayer player) {
        if (!player.isAlive() || player.isSpectator() || player.isSleeping()) return false;
        if (player.isUsingItem()) return false;
        // Guarding needs a living, awake, non-spectating humanoid that is not using an item and
        // holds a weapon in the main hand.
        return Combat.humanoid(player) && Combat.isWeapon(player.getMainHandItem());
    }

    /**
     * The use key guards unless the main hand item has a use animation, or the offhand
     * holds an item with a use animation, a block or a weapon
     */
    private static boolean useGuards(LocalPlayer player) {
        var main = player.getMainHandItem();
        var off = player.getOffhandItem();
        // Example: a main hand item whose use animation is NONE with an empty offhand lets the use
        // key guard; an offhand shield, whose use animation is not NONE, stops it.
        if (!main.isEmpty() && main.getUseAnimation() != ItemUseAnimation.NONE) return false;
        if (off.isEmpty()) return true;
        return off.getUseAnimation() == ItemUseAnimation.NONE
                && !(off.getItem() instanceof BlockItem)
                && !Combat.isWeapon(off);
    }

    private static void startGuard(AbstractClientPlayer p) {
        GUARDING.add(p.getId());
        play(p, Motion.GUARD);
    }

    private static void endGuard(AbstractClientPlayer p) {
        // A player not in the set was never shown guarding, so no end motion plays and repeated
        // ends do nothing.
        if (!GUARDING.remove(p.getId())) return;
        if (BodyMotions.ours(p)) {
            BodyMotions.play(p, Motion.GUARD_END, 0, false);
        } else {
            var now = CombatAnims.playing(p);
            // Other players play GUARD_END only over a guard pose or guard reaction, so a stagger
            // or other motion already playing is not cut off.
            if (now == Motion.GUARD || now == Motion.DEFLECT || now == Motion.BLOCK) {
                CombatAnims.play(p, Motion.GUARD_END);
            }
        }
    }

    /**
     * The local swing begins (BetterCombatClientEvents.ATTACK_START). Cancels the guard
     * and consumes a pending riposte.
     */
    private static void onAttackStart(LocalPlayer player) {
        if (localGuard) {
            localGuard = false;
            ClientPlayNetworking.send(new CombatPayloads.GuardC2S(false));
            // The guard is dropped at once, with the packet sent and the guard pose stopped, so
            // the swing does not play over a guard.
            GUARDING.remove(player.getId());
            CombatAnims.stop(player);
        }
        if (riposteFor > 0) {
            riposteFor = 0;
            // The riposte plays locally before the server is told, which is why onMotion ignores
            // RIPOSTE packets about the local player.
            CombatAnims.play(player, Motion.RIPOSTE);
            ClientPlayNetworking.send(CombatPayloads.RiposteC2S.INSTANCE);
        }
    }

    private static void onMotion(CombatPayloads.MotionS2C msg) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity e = mc.level.getEntity(msg.entity());
        Motion motion = Motion.byId(msg.motion());
        if (e == null || motion == null) return;
        boolean self = mc.player != null && e == mc.player;

        switch (motion) {
            case WARN -> {
            }
            case GUARD -> {
                // The local player's own GUARD is started by tick, so only other players start it
                // from the packet.
                if (!self && e instanceof AbstractClientPlayer p) startGuard(p);
            }
            case GUARD_END -> {
                if (self) {
                    // a guard ended by the server stays off for a couple of ticks
                    if (localGuard) lockedFor = Math.max(lockedFor, 2);
                    localGuard = false;
                }
                if (e instanceof AbstractClientPlayer p) endGuard(p);
            }
            case DODGE -> {
                GUARDING.remove(e.getId());
                if (self) localGuard = false;
                // only BodyMotions bodies play the dodge
                if (BodyMotions.ours(e)) BodyMotions.play(e, Motion.DODGE, msg.param(), false);
            }
            case STAGGER, GUARD_BREAK -> {
                GUARDING.remove(e.getId());
                if (self) {
                    localGuard = false;
                    // STAGGER locks the guard for the packet's param ticks, GUARD_BREAK for 16; a
                    // longer lockout already running is kept.
                    lockedFor = Math.max(lockedFor, motion == Motion.STAGGER ? msg.param() : 16);
                }
                play(e, motion);
            }
            case RIPOSTE -> {
                if (!self) play(e, motion);
            }
            default -> play(e, motion);
        }
    }

    private static void onClash(CombatPayloads.ClashS2C msg) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        VfxClient.spawn(new ClashFx(msg));
        if (msg.clash() == CombatPayloads.Clash.PARRY && mc.player != null
                && msg.defender() == mc.player.getId()) {
            // Opens a 30-tick riposte window; an attack start within it becomes a riposte.
            riposteFor = 30;
        }
    }

    private static void play(Entity e, Motion motion) {
        // BodyMotions bodies play their own motion; other players use the combat layer
        if (BodyMotions.ours(e)) {
            // The last argument is true only for DEFLECT and BLOCK.
            BodyMotions.play(e, motion, 0, motion == Motion.DEFLECT || motion == Motion.BLOCK);
        } else if (e instanceof AbstractClientPlayer p) {
            CombatAnims.play(p, motion);
        }
    }

    /** Pause the player's combat and attack animations for {@code ticks} */
    static void holdAnimations(int entityId, int ticks) {
        var mc = Minecraft.getInstance();
        // Only players have the combat layer; an unknown id or a non-player entity is ignored.
        if (mc.level != null && mc.level.getEntity(entityId) instanceof AbstractClientPlayer p) {
            CombatAnims.hold(p, ticks);
        }
    }

    /**
     * Resets every static combat state, including BodyMotions, blade trails and held attack
     * swings, so nothing carries into the next world.
     */
    private static void clear() {
        GUARDING.clear();
        localGuard = false;
        riposteFor = 0;
        lockedFor = 0;
        BodyMotions.clear();
        BladeTrails.clear();
        CombatAnims.clear();
    }
}
