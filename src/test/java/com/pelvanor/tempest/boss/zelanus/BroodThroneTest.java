/*
 * Checks that a hihiirokane shell shown to a brood throne in the Otherworld calls one Peliod
 * within 16 blocks, sets the throne's SPENT property and uses the whole single shell. While she
 * lives, a second shell gets the busy message and is kept. A throne placed in the default level
 * answers far and keeps the shell.
 */
package com.pelvanor.tempest.boss.zelanus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.Hands;
import com.pelvanor.tempest.world.realm.other.Otherworld;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A hihiirokane shell on the brood throne calls Peliod, in the Otherworld only. */
class BroodThroneTest {
    /**
     * Translation key prefix; ready, busy or far is appended.
     */
    private static final String KEY = "block.pelvanor_tempest.brood_throne.";

    @Test
    void shellOnThroneInTheOtherworldCallsPeliod() {
        // The Otherworld level is added to the server so the throne can be placed there.
        ServerLevel other = Game.get().server().addLevel(Otherworld.LEVEL);
        BlockPos pos = new BlockPos(5000, 70, 5000);
        other.setBlock(pos, ZelanusBoss.BROOD_THRONE.defaultBlockState(), 3);
        // This Hands.shown overload takes the level, so the throne is read in the Otherworld
        // rather than the default level.
        assertEquals(List.of(KEY + "ready"), Hands.shown(other, pos, ItemStack.EMPTY));
        ItemStack shell = new ItemStack(ZelanusBoss.HIHIIROKANE_SHELL);

        Hands.shown(other, pos, shell);

        assertEquals(1, other.getEntitiesOfClass(Peliod.class, new AABB(pos).inflate(16), e -> true).size());
        assertTrue(other.getBlockState(pos).getValue(BroodThroneBlock.SPENT));
        // The stack held one shell, so taking one leaves it empty.
        assertTrue(shell.isEmpty());
        // While she lives, the throne takes no other shell.
        ItemStack second = new ItemStack(ZelanusBoss.HIHIIROKANE_SHELL);
        assertEquals(List.of(KEY + "busy"), Hands.shown(other, pos, second));
        assertEquals(1, second.getCount());
    }

    @Test
    void throneOutsideTheOtherworldRefusesTheShell() {
        BlockPos pos = new BlockPos(-5000, 65, 5000);
        // Hands.place puts the throne in the default level, outside the Otherworld.
        Hands.place(pos, ZelanusBoss.BROOD_THRONE.defaultBlockState());
        ItemStack shell = new ItemStack(ZelanusBoss.HIHIIROKANE_SHELL);
        assertEquals(List.of(KEY + "far"), Hands.shown(pos, shell));
        assertEquals(1, shell.getCount());
    }
}
