/*
 * Caches TinyBody.peek for the player at the start of each tick and exposes it through the Peeker
 * interface, calling refreshDimensions only when the value changes.
 */
package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.species.TinyBody;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tracks the tiny body's peek value each tick and refreshes dimensions
 * when it changes.
 */
@Mixin(Player.class)
public class TinyBodyMixin implements TinyBody.Peeker {

	/**
	 * A start value of -1 forces a refresh on the first tick, unless peek itself returns -1.
	 */
	@Unique private float tempest$peek = -1.0F;

	@Override
	public float tempest$peek() {
		// Returns the value cached at the start of the latest tick.
		return tempest$peek;
	}

	@Inject(method = "tick", at = @At("HEAD"))
	private void tempest$peekOverPlants(CallbackInfo ci) {
		Player player = (Player) (Object) this;
		float peek = TinyBody.peek(player);
		if (peek != tempest$peek) {
			tempest$peek = peek;
			player.refreshDimensions();
		}
	}
}
