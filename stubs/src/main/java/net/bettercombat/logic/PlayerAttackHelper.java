/** Stand-in for Better Combat's PlayerAttackHelper: only what this mod uses; not the real library. */
package net.bettercombat.logic;

import net.bettercombat.api.AttackHand;
import net.bettercombat.api.WeaponAttributes;
import net.minecraft.world.entity.player.Player;
import org.jspecify.annotations.Nullable;

/** Which attack of the main-hand weapon's combo a player is on. */
public final class PlayerAttackHelper {
    private PlayerAttackHelper() {
    }

    public static @Nullable AttackHand getCurrentAttack(Player player, int comboCount) {
        WeaponAttributes attributes = WeaponRegistry.getAttributes(player.getMainHandItem());
        if (attributes == null || attributes.attacks() == null || attributes.attacks().length == 0) return null;
        WeaponAttributes.Attack[] attacks = attributes.attacks();
        return new AttackHand(attacks[Math.floorMod(comboCount, attacks.length)], false, attributes);
    }
}
