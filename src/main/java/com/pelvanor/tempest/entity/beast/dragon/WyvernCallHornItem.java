/*
 * Blows a horn that summons the player's tamed wyverns. On the server it plays the horn at the
 * player and finds each living, grown, unridden TamedWyvern they own in a box around them. It
 * calls each one, reports the count in the overlay, then puts the held item on a 60-tick cooldown.
 */
package com.pelvanor.tempest.entity.beast.dragon;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Wyvern Call Horn — calls every grown, unridden {@link TamedWyvern}
 * the player owns within range. A short cooldown follows each blow.
 */
public class WyvernCallHornItem extends Item {
    public WyvernCallHornItem(Properties props) { super(props); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client only returns SUCCESS; the search, calls and cooldown run on the server.
        if (!(level instanceof ServerLevel s)) return InteractionResult.SUCCESS;

        s.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                WyvernMounts.CALL_HORN, SoundSource.PLAYERS, 3.0f, 1.0f);

        double radius = 256.0;
        // The vertical inflate is halved, so the box reaches 256 blocks sideways but only about
        // 128 up and down; from y=64 that is roughly y=-64 to y=192.
        List<TamedWyvern> mine = s.getEntitiesOfClass(TamedWyvern.class,
                new AABB(player.blockPosition()).inflate(radius, radius * 0.5, radius),
                w -> w.isAlive() && w.isOwnedBy(player) && !w.isBaby() && !w.isVehicle());
        for (TamedWyvern w : mine) w.call(player);

        player.sendOverlayMessage(Component.translatable(mine.isEmpty()
                ? "item.pelvanor_tempest.wyvern_call_horn.none"
                : "item.pelvanor_tempest.wyvern_call_horn.called", mine.size()));

        player.getCooldowns().addCooldown(player.getItemInHand(hand), 60);
        return InteractionResult.SUCCESS_SERVER;
    }
}
