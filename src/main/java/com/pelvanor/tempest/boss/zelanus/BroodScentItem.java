/*
 * Used in the Otherworld, the item points the player at the throne with a directional effect and a
 * sound, shows the rounded horizontal distance, and starts a 40-tick cooldown. Anywhere else it
 * shows a message and fails.
 */
package com.pelvanor.tempest.boss.zelanus;

import com.pelvanor.tempest.vfx.Vfx;
import com.pelvanor.tempest.world.realm.other.Otherworld;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Points the player toward the brood throne in the Otherworld and reports the horizontal distance to it.
 */
public class BroodScentItem extends Item {
    public BroodScentItem(Item.Properties props) {
        super(props);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client returns SUCCESS and does nothing else, so all effects come from the server.
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        if (!Otherworld.is(level)) {
            player.sendOverlayMessage(Component.translatable("item.pelvanor_tempest.brood_scent.nothing"));
            return InteractionResult.FAIL;
        }

        Vec3 hive = ZelanusBoss.throneTop(ZelanusBoss.THRONE);
        Vec3 to = hive.subtract(player.getEyePosition());
        // Height is ignored: for an offset of (30, 10, 40) the distance is hypot(30, 40) = 50.
        int dist = (int) Math.round(Math.hypot(to.x, to.z));
        // This keeps normalize away from a near-zero vector, with -Z as the fallback direction.
        Vec3 dir = to.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, -1) : to.normalize();

        Vfx.at(server, Vfx.Kind.BROOD_SCENT, player.getEyePosition())
                .entity(player).dir(dir).life(60).send();
        server.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                ZelanusBoss.SOUND_BROOD_HATCH, SoundSource.PLAYERS, 0.6F, 1.3F);

        // Below 40 blocks the "here" message is shown, otherwise "pull". Both take the distance.
        player.sendOverlayMessage(Component.translatable(
                dist < 40 ? "item.pelvanor_tempest.brood_scent.here" : "item.pelvanor_tempest.brood_scent.pull", dist));
        // Only successful uses reach this line, so failed uses outside the Otherworld add no
        // cooldown.
        player.getCooldowns().addCooldown(player.getItemInHand(hand), 40);
        return InteractionResult.SUCCESS_SERVER;
    }
}
