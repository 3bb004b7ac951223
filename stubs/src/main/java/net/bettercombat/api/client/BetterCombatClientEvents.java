/** Stand-in for Better Combat's BetterCombatClientEvents: only what this mod uses; not the real library. */
package net.bettercombat.api.client;

import net.bettercombat.api.AttackHand;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.player.LocalPlayer;

/** Client attack events. */
public final class BetterCombatClientEvents {
    private BetterCombatClientEvents() {
    }

    public static final Event<PlayerAttackStart> ATTACK_START = Event.create(PlayerAttackStart.class, ls -> (player, hand) -> {
        for (PlayerAttackStart l : ls) l.onPlayerAttackStart(player, hand);
    });

    @FunctionalInterface
    public interface PlayerAttackStart {
        void onPlayerAttackStart(LocalPlayer player, AttackHand hand);
    }
}
