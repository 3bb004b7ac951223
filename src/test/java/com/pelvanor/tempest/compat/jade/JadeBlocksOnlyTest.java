/*
 * Tests the Jade hook Game.get().jade().rayTrace, which takes a hit result and the accessor Jade
 * built for it. An entity hit comes back as a block accessor whose hit is a MISS at the block
 * containing the hit point, with the same level and player. A block accessor comes back as the
 * very same object. A null accessor for an entity hit stays null. jadeSees builds an entity
 * accessor that overrides five getters, enough for the hook to read the level, player and hit.
 */
package com.pelvanor.tempest.compat.jade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.entity.beast.Bestiary;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import snownee.jade.api.Accessor;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;

/** C27: what Jade would show for an entity under the crosshair becomes a block miss; a block stays as it was. */
class JadeBlocksOnlyTest {
    private static EntityAccessor jadeSees(EntityHitResult hit, Level level, Player player) {
        return new EntityAccessor() {
            @Override public Level getLevel() { return level; }
            @Override public Player getPlayer() { return player; }
            @Override public EntityHitResult getHitResult() { return hit; }
            @Override public boolean isServerConnected() { return true; }
            @Override public boolean showDetails() { return true; }
        };
    }

    @Test
    void anEntityUnderTheCrosshairBecomesABlockMissWhereTheRayHitIt() {
        ServerPlayer player = Game.get().server().getPlayerList().getPlayers().getFirst();
        // The deer gets no AI so it stays where it is placed, 2 blocks along +Z from the player,
        // which a yaw of 0 faces.
        Mob deer = Bestiary.CATTLEDEER.create(player.level(), EntitySpawnReason.NATURAL);
        deer.setNoAi(true);
        deer.snapTo(player.getX(), player.getY(), player.getZ() + 2, 0, 0);
        player.level().addFreshEntity(deer);
        Vec3 eye = player.getEyePosition();
        double dy = deer.getY() + deer.getBbHeight() / 2 - eye.y;
        player.setYRot(0);
        // Aims the pitch at the deer's mid-height. If that point is 0.6 below the eye, dy is -0.6
        // and atan2(-0.6, 2) is about -16.7°, so the pitch becomes +16.7, looking down, since
        // positive pitch points down.
        player.setXRot((float) -Math.toDegrees(Math.atan2(dy, 2)));
        try {
            // Two ticks let the client refresh mc.hitResult from the new look direction.
            Game.tick(2);
            Minecraft mc = Game.get().client();
            EntityHitResult hit = assertInstanceOf(EntityHitResult.class, mc.hitResult);
            assertSame(deer, hit.getEntity());

            Accessor<?> shown = Game.get().jade().rayTrace(hit, jadeSees(hit, mc.level, mc.player));
            BlockAccessor block = assertInstanceOf(BlockAccessor.class, shown);
            assertEquals(HitResult.Type.MISS, block.getHitResult().getType());
            // BlockPos.containing floors the hit location, giving the block the ray entered.
            assertEquals(BlockPos.containing(hit.getLocation()), block.getHitResult().getBlockPos());
            assertSame(mc.level, block.getLevel());
            assertSame(mc.player, block.getPlayer());
        } finally {
            // Removing the deer and levelling the view even on failure keeps later tests from
            // seeing them.
            deer.discard();
            player.setXRot(0);
        }
    }

    @Test
    void aBlockUnderTheCrosshairIsLeftAsJadeSawIt() {
        Minecraft mc = Game.get().client();
        // A hit on the top face of block (0, 63, 0), at the centre of that face.
        BlockHitResult hit = new BlockHitResult(new Vec3(0.5, 64, 0.5), net.minecraft.core.Direction.UP, new BlockPos(0, 63, 0), false);
        BlockAccessor seen = Game.get().jade().emptyAccessor().level(mc.level).player(mc.player).hit(hit).build();
        assertSame(seen, Game.get().jade().rayTrace(hit, seen));
    }

    @Test
    void anEntityJadeAlreadyHidOrDroppedStaysWithoutATooltip() {
        Minecraft mc = Game.get().client();
        EntityHitResult hit = new EntityHitResult(mc.player, mc.player.position());
        // A null accessor means Jade already dropped or hid the entity, and the hook must keep it
        // that way.
        assertNull(Game.get().jade().rayTrace(hit, null));
    }
}
