/*
 * Hatches a baby TamedWyvern from an egg used on a block. On the server it creates a baby with a
 * random look and places it on the block beside the clicked face, facing the player. It tames the
 * baby to the player if there is one, adds it with sound and particles, and uses up one egg.
 */
package com.pelvanor.tempest.entity.beast.dragon;

import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

/**
 * Wyvern Egg — used on a block, it hatches a baby {@link TamedWyvern}
 * next to the clicked face, tamed to the player who placed it.
 */
public class WyvernEggItem extends Item {
    public WyvernEggItem(Properties props) { super(props); }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        if (!(ctx.getLevel() instanceof ServerLevel s)) return InteractionResult.SUCCESS;
        Player player = ctx.getPlayer();
        // The hatchling goes on the neighbouring block across the clicked face, so clicking the
        // top of a block at y=63 hatches it at y=64.
        BlockPos at = ctx.getClickedPos().relative(ctx.getClickedFace());

        TamedWyvern baby = WyvernMounts.TAMED_WYVERN.create(s, EntitySpawnReason.SPAWN_ITEM_USE);
        // If the entity cannot be created, the egg is not consumed.
        if (baby == null) return InteractionResult.FAIL;
        baby.setAge(-24000); // hatches as a baby
        baby.setLook(s.getRandom().nextInt(5) == 0 ? 1 : 0); // second look 1-in-5
        // Adding 180 to the player's yaw turns the hatchling to face them; with no player it faces
        // yaw 0.
        baby.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                player == null ? 0.0f : player.getYRot() + 180.0f, 0.0f);
        if (player != null) baby.tame(player); // the hatcher raises it
        baby.setPersistenceRequired();
        s.addFreshEntity(baby);

        baby.playSound(WyvernMounts.TAMED, 1.2f, 1.5f);
        Vfx.at(s, Vfx.Kind.BEAST_LOVE, Vec3.atBottomCenterOf(at))
                .entity(baby).size(1.0).life(40).send();
        if (player != null)
            player.sendOverlayMessage(Component.translatable("item.pelvanor_tempest.wyvern_egg.hatched"));

        ctx.getItemInHand().consume(1, player);
        return InteractionResult.SUCCESS_SERVER;
    }
}
