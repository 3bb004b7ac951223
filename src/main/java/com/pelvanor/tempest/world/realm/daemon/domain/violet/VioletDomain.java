/*
 * Binds Violet's density-function codec and feature codec to mod ids in the game's built-in
 * registries, so world-generation data can refer to them by name.
 */
package com.pelvanor.tempest.world.realm.daemon.domain.violet;

import com.pelvanor.tempest.PelvanorTempest;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** Registers Violet's density shape and its feature type. */
public final class VioletDomain {
	private VioletDomain() {}

	/**
	 * Must run before any world-generation data naming these ids is parsed.
	 */
	public static void register() {
		Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE,
				PelvanorTempest.id("daemon_violet_shape"), VioletShape.CODEC);
		Registry.register(BuiltInRegistries.FEATURE_TYPE,
				PelvanorTempest.id("daemon_violet"), VioletFeature.CODEC);
	}
}
