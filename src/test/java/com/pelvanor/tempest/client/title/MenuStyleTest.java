/*
 * Checks that the look pack is registered as a built-in pack that is on by default. It also checks
 * which buttons the menu style picks for the hover glow: a plain button only while a menu screen
 * is open, but not the Tempest button, a text link, or any button while an inventory screen is
 * open. The after-each hook clears the screen so the next test starts with none open.
 */
package com.pelvanor.tempest.client.title;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.TempestLookPack;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlainTextButton;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C25: the Tempest look pack is on by default, and menu buttons get the hover glow unless they draw their own. */
class MenuStyleTest {
    @AfterEach
    void close() {
        Game.get().client().gui.setScreen(null);
    }

    @Test
    void theLookPackIsRegisteredAndOnByDefault() {
        // Starting the game first makes sure the built-in packs have been registered before the
        // lookup.
        Game.get();
        ResourceLoader.BuiltinPack pack = ResourceLoader.builtinPacks().get(TempestLookPack.ID);
        // The message lists every built-in pack if the lookup or the activation check fails.
        assertTrue(pack != null && pack.activationType() == PackActivationType.DEFAULT_ENABLED,
                ResourceLoader.builtinPacks()::toString);
    }

    @Test
    void onAMenuAPlainButtonIsStyledButNotTheTempestButtonsTextLinksOrAnythingOnAContainerScreen() {
        Minecraft mc = Game.get().client();
        Button plain = Button.builder(Component.literal("x"), b -> {}).build();
        // The same button is checked under each screen, so only the screen changes between checks.
        assertFalse(MenuStyle.styled(plain), "no screen open");
        // The options screen is given a null parent and stands for a plain menu.
        mc.gui.setScreen(new OptionsScreen(null, mc.options));
        assertTrue(MenuStyle.styled(plain));
        // A Tempest button draws its own look and is left unstyled.
        assertFalse(MenuStyle.styled(new TempestButton(0, 0, 20, 20, Component.literal("t"), b -> {})));
        assertFalse(MenuStyle.styled(new PlainTextButton(0, 0, 20, 10, Component.literal("l"), b -> {}, mc.font)));
        // A container screen turns styling off even for the plain button.
        mc.gui.setScreen(new InventoryScreen(mc.player, Component.literal("inv")));
        assertFalse(MenuStyle.styled(plain));
    }
}
