/*
 * Checks DaemonRealmEvolution's rules as the game runs. An item entity lying in the Daemon Realm
 * level becomes its rule's target once it has soaked long enough, and keeps its count. The same
 * item in the overworld stays as it is. A single item dropped with the drop key inside the realm
 * follows the honeycomb rule from the data file. A rule read from the data file is kept when code
 * later registers one for the same item. The tests discard the entities they spawn, so none are
 * left behind for later tests.
 */
package com.pelvanor.tempest.world.realm.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.Hands;
import com.pelvanor.tempest.client.Client;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Items lying (or dropped) in the Daemon Realm turn into another item once they have soaked long enough; elsewhere they don't. Rules come from code and from daemon_realm/evolution.json. */
class DaemonRealmEvolutionTest {
    @Test
    void anItemSoakedInTheRealmEvolvesKeepingItsCount() {
        // With this rule the stack is still bone after one EVERY period and a skull after three in
        // all.
        DaemonRealmEvolution.register(Items.BONE, Items.SKELETON_SKULL, 2);
        ServerLevel realm = Game.get().server().getLevel(DaemonRealm.LEVEL);
        ServerLevel over = Game.get().server().overworld();
        ItemEntity soaking = new ItemEntity(realm, 100.5, 80, 100.5, new ItemStack(Items.BONE, 5));
        // The overworld stack, far from the realm one, is the control that must not change.
        ItemEntity dry = new ItemEntity(over, 13000.5, 65, 13000.5, new ItemStack(Items.BONE, 5));
        realm.addFreshEntity(soaking);
        over.addFreshEntity(dry);

        Game.tick(DaemonRealmEvolution.EVERY);
        assertSame(Items.BONE, soaking.getItem().getItem());
        Game.tick(2 * DaemonRealmEvolution.EVERY);

        assertSame(Items.SKELETON_SKULL, soaking.getItem().getItem());
        assertEquals(5, soaking.getItem().getCount());
        // The soak marker is cleared when the item changes, so a further rule would count again
        // from zero.
        assertNull(soaking.getAttached(DaemonRealmEvolution.SOAKED), "the soak starts over for the new item");
        assertSame(Items.BONE, dry.getItem().getItem());
        soaking.discard();
        dry.discard();
    }

    @Test
    void oneOfTheHeldStackDroppedWithTheDropKeyInTheRealmEvolves() {
        Client.as("human"); // so no picker takes the key
        ServerPlayer p = Hands.player();
        Game.type("/tp @s 200 80 200 pelvanor_tempest:daemon_realm", 1);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.HONEYCOMB, 2));

        // The key press drops one of the two honeycombs, and 3 EVERY periods of ticks give it time
        // to soak before the checks.
        Game.type("key key.drop", 3 * DaemonRealmEvolution.EVERY);
        assertEquals(1, p.getMainHandItem().getCount());
        // Takes the first item entity within 8 blocks of the player's box as the dropped one.
        ItemEntity dropped = p.level().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(8), e -> true).getFirst();
        assertSame(Items.HONEY_BOTTLE, dropped.getItem().getItem(), "the data's honeycomb rule");
        dropped.discard();
    }

    @Test
    void theDataFilesRuleWinsOverACodeRuleAndAnUnknownItemIsSkipped() {
        Game.get(); // the rules file is read as the server starts; its first rule names an unknown item
        DaemonRealmEvolution.register(Items.HONEYCOMB, Items.GOLDEN_APPLE, 1);
        // The code rule to a golden apple was registered after the file was read, yet the
        // honeycomb still maps to a honey bottle, so the file's rule is kept.
        assertSame(Items.HONEY_BOTTLE, DaemonRealmEvolution.rule(Items.HONEYCOMB).to());
        // The period also comes from the file's rule, not the 1 passed by code.
        assertEquals(DaemonRealmEvolution.EVERY, DaemonRealmEvolution.rule(Items.HONEYCOMB).ticks());
    }
}
