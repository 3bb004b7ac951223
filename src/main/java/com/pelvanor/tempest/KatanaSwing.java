package com.pelvanor.tempest;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.item.ItemStack;

/**
 * Whether a held item uses the katana swing.
 */
public final class KatanaSwing {
	/** Bits of the sheath broadcast flags. */
	public static final byte HAS_KATANA = 1;
	/**
	 * A distinct bit from HAS_KATANA, so both can be set in one flags byte.
	 */
	public static final byte SHEATHED = 2;

	private KatanaSwing() {}

	/** With Better Combat loaded, Moonlight does not use this swing. */
	private static final boolean BETTER_COMBAT = FabricLoader.getInstance().isModLoaded("bettercombat");

	/** Moonlight without Better Combat. */
	public static boolean isKatana(ItemStack stack) {
		// BETTER_COMBAT is read once, when this class loads.
		return !BETTER_COMBAT && isMoonlight(stack);
	}

	/** Moonlight regardless of Better Combat. */
	public static boolean isMoonlight(ItemStack stack) {
		// A null stack gives false.
		return stack != null && stack.is(PelvanorTempest.MOONLIGHT);
	}
}
