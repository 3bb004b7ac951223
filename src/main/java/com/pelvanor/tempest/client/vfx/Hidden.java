/*
 * Decides whether an entity counts as hidden by stealth and defines a render-state key for
 * carrying that flag to rendering.
 */
package com.pelvanor.tempest.client.vfx;

import com.pelvanor.tempest.skill.StealthSync;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.world.entity.Entity;

/**
 * Whether an entity is hidden by a stealth skill.
 */
public final class Hidden {
	public static final RenderStateDataKey<Boolean> KEY = RenderStateDataKey.create(() -> "pelvanor_tempest:hidden");

	private Hidden() {
	}

	public static boolean hides(Entity entity) {
		// Both must hold: invisibility alone, or the stealth check alone, does not count as
		// hidden.
		return entity.isInvisible() && StealthSync.is(entity);
	}
}
