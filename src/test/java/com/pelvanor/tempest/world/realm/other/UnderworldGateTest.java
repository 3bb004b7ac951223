package com.pelvanor.tempest.world.realm.other;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.Hands;
import com.pelvanor.tempest.art.OtherworldBlocks;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Standing 60 ticks in an underworld gate takes the player to the Otherworld, where gravity is lower, and the arrival gate there (built from its template) takes them back. */
class UnderworldGateTest {
    @Test
    void gateTakesThePlayerToTheOtherworldAndBack() {
        ServerPlayer player = Hands.player();
        ServerLevel over = Hands.level();
        ServerLevel other = Game.get().server().getLevel(Otherworld.LEVEL);
        Vec3 was = player.position();
        BlockPos gate = new BlockPos(7000, 65, 7000);
        try {
            over.setBlock(gate, OtherworldBlocks.UNDERWORLD_GATE.defaultBlockState(), 3);
            over.setBlock(gate.above(), OtherworldBlocks.UNDERWORLD_GATE.defaultBlockState(), 3);
            // In from the west of a lone (Z-spanning) gate: the way back comes out two blocks west of it.
            player.teleportTo(over, gate.getX() + 0.3, gate.getY(), gate.getZ() + 0.5, Set.of(), 0, 0, true);

            Game.tick(UnderworldGateBlock.CROSS_TICKS - 2);
            assertSame(over, player.level());
            Game.tick(3);

            assertSame(other, player.level());
            assertEquals(Vec3.atBottomCenterOf(UnderworldGate.ARRIVAL), player.position());
            assertEquals(GlobalPos.of(Level.OVERWORLD, gate.west(2)), player.getAttached(Otherworld.CAME_FROM));
            // On the arrival island's floor the Otherworld pulls at 80%.
            Game.tick(1);
            var gravity = player.getAttribute(Attributes.GRAVITY);
            assertEquals(gravity.getBaseValue() * Otherworld.MASS_GRAVITY, gravity.getValue(), 1.0E-9);

            player.teleportTo(other, UnderworldGate.ARRIVAL_GATE.getX() + 0.5, UnderworldGate.ARRIVAL_GATE.getY(),
                    UnderworldGate.ARRIVAL_GATE.getZ() + 0.5, Set.of(), 0, 0, true);
            Game.tick(UnderworldGateBlock.CROSS_TICKS + 1);

            assertSame(over, player.level());
            assertEquals(Vec3.atBottomCenterOf(gate.west(2)), player.position());
            Game.tick(20);
            assertEquals(gravity.getBaseValue(), gravity.getValue(), 1.0E-9, "home, the full pull is back");
        } finally {
            player.teleportTo(over, was.x, was.y, was.z, Set.of(), 0, 0, true);
        }
    }
}
