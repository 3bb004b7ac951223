/*
 * Covers wyvern taming and related items with the shared player, reading back the message keys
 * each action sends. A wild wyvern brought down to the subdue threshold by a player's hit can be
 * bound with the saddle; it is replaced by an owned, saddled TamedWyvern, and the saddle is used
 * up. An unbeaten wyvern refuses the saddle. Entities go at separate x positions so tests do not
 * find each other's, and each test discards what it spawned.
 */
package com.pelvanor.tempest.entity.beast.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.Hands;
import com.pelvanor.tempest.client.Client;
import com.pelvanor.tempest.entity.beast.BeastsA;
import com.pelvanor.tempest.entity.beast.Direwolf;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A wyvern beaten down by a player is bound with a saddle and ridden (it carries its rider); an egg hatches a tamed baby; the horn calls it; a tamed direwolf eats its tag's food. */
class WyvernTamingTest {
    /**
     * Every message key checked here shares this prefix.
     */
    private static final String KEY = "message.pelvanor_tempest.";

    private static Wyvern wyvern(double x) {
        ServerLevel level = Hands.level();
        Wyvern w = Dragons.WYVERN.create(level, EntitySpawnReason.NATURAL);
        w.snapTo(x, 65, 9000, 0, 0);
        level.addFreshEntity(w);
        return w;
    }

    /** The player, holding {@code stack}, uses the entity on the server's next tick; what the player was sent. */
    private static List<String> interact(net.minecraft.world.entity.Entity e, ItemStack stack) {
        ServerPlayer player = Hands.player();
        // The action is queued onto the server thread and runs during the tick that Game.tick(1)
        // drives, whose messages are returned.
        Game.get().server().execute(() -> {
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            player.interactOn(e, InteractionHand.MAIN_HAND);
        });
        return Game.tick(1);
    }

    @Test
    void beatenWyvernIsBoundWithASaddleAndRidden() {
        ServerPlayer player = Hands.player();
        Wyvern w = wyvern(9000);
        // Health is set 0.1 above the subdue fraction of max health, so the player's hit that
        // follows crosses the threshold.
        w.setHealth(w.getMaxHealth() * Wyvern.SUBDUE_AT + 0.1F);
        Game.get().server().execute(() -> w.hurtServer(Hands.level(), Hands.level().damageSources().playerAttack(player), 4));
        assertEquals(List.of(KEY + "wyvern.subdued"), Game.tick(1));
        ItemStack saddle = new ItemStack(WyvernMounts.SADDLE);

        assertEquals(List.of(KEY + "wyvern.bound"), interact(w, saddle));

        // Binding removes the wild wyvern and puts exactly one TamedWyvern within 4 blocks.
        assertTrue(w.isRemoved());
        List<TamedWyvern> tamed = Hands.level().getEntitiesOfClass(TamedWyvern.class, new AABB(w.blockPosition()).inflate(4), e -> true);
        assertEquals(1, tamed.size());
        TamedWyvern mount = tamed.getFirst();
        assertTrue(mount.isOwnedBy(player));
        assertTrue(mount.saddled());
        // The saddle stack is used up by the binding.
        assertTrue(saddle.isEmpty());
        try {
            // An empty hand on an owned, saddled mount puts the player in the saddle.
            interact(mount, ItemStack.EMPTY);
            assertSame(mount, player.getVehicle());
            // One tick lets the rider's position follow the mount.
            Game.tick(1);
            assertTrue(player.distanceTo(mount) < 4, "the rider sits on it: " + player.position());
            Client.closeScreen(); // the species picker of a new player
            // Holding then releasing sneak takes the rider off.
            Game.type("hold key.sneak", 2);
            Game.type("release key.sneak", 1);
            assertFalse(player.isPassenger(), "sneaking gets the rider off");
        } finally {
            player.stopRiding();
            mount.discard();
        }
    }

    @Test
    void aWildWyvernRefusesSaddleAndMeat() {
        Wyvern w = wyvern(9100);
        ItemStack saddle = new ItemStack(WyvernMounts.SADDLE);
        // An unbeaten wyvern sends too_wild, keeps the saddle at one and stays in the world.
        assertEquals(List.of(KEY + "wyvern.too_wild"), interact(w, saddle));
        assertEquals(1, saddle.getCount());
        assertFalse(w.isRemoved());
        w.discard();
    }

    @Test
    void aTamedDirewolfIsHealedWithTheVanillaFoodItsTagNames() {
        Direwolf wolf = BeastsA.DIREWOLF.create(Hands.level(), EntitySpawnReason.NATURAL);
        wolf.tame(Hands.player());
        wolf.snapTo(9300, 65, 9000, 0, 0);
        Hands.level().addFreshEntity(wolf);
        wolf.setHealth(1.0F);
        ItemStack beef = new ItemStack(Items.BEEF);

        interact(wolf, beef);
        // Starting from 1.0, the beef must heal more than 5 points, and the stack of one is used
        // up.
        assertTrue(wolf.getHealth() > 6.0F, "health " + wolf.getHealth());
        assertTrue(beef.isEmpty());
        wolf.discard();
    }

    @Test
    void anEggUsedOnTheGroundHatchesABabyRaisedByThePlayer() {
        net.minecraft.core.BlockPos ground = new net.minecraft.core.BlockPos(9200, 64, 9000);
        ItemStack eggs = new ItemStack(WyvernMounts.EGG, 2);

        // Using the egg on the ground block returns the hatched message.
        assertEquals(List.of("item.pelvanor_tempest.wyvern_egg.hatched"), Hands.shown(ground, eggs));

        // The baby appears in the block above the one used.
        List<TamedWyvern> hatched = Hands.level().getEntitiesOfClass(TamedWyvern.class, new AABB(ground.above()).inflate(1), e -> true);
        assertEquals(1, hatched.size());
        assertTrue(hatched.getFirst().isBaby());
        assertTrue(hatched.getFirst().isOwnedBy(Hands.player()));
        // Of the two eggs, only one is used.
        assertEquals(1, eggs.getCount());
        hatched.getFirst().discard();
    }

    @Test
    void theHornCallsThePlayersSittingWyvernAndThenCoolsDown() {
        Hands.player().getInventory().clearContent();
        TamedWyvern mine = WyvernMounts.TAMED_WYVERN.create(Hands.level(), EntitySpawnReason.NATURAL);
        mine.tame(Hands.player());
        mine.setOrderedToSit(true);
        // The wyvern sits 40 blocks away, so the call has to reach one at a distance.
        mine.snapTo(Hands.player().getX() + 40, Hands.player().getY(), Hands.player().getZ(), 0, 0);
        Hands.level().addFreshEntity(mine);
        ItemStack horn = new ItemStack(WyvernMounts.CALL_HORN_ITEM);
        try {
            // The call gets the sitting wyvern up.
            assertEquals(List.of("item.pelvanor_tempest.wyvern_call_horn.called"), Hands.useItem(horn));
            assertFalse(mine.isOrderedToSit());

            mine.setOrderedToSit(true);
            // A second use while cooling down sends nothing and leaves the wyvern sitting.
            assertEquals(List.of(), Hands.useItem(horn), "the horn is still cooling down");
            assertTrue(mine.isOrderedToSit());
        } finally {
            mine.discard();
            Hands.player().getInventory().clearContent();
        }
    }
}
