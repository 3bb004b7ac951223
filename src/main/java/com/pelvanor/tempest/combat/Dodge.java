package com.pelvanor.tempest.combat;

import net.combat_roll.api.RollInvulnerable;
import net.combat_roll.api.event.ServerSideRollEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Combat-roll dodges.
 * <p>
 * The dodge is {@code combat_roll}'s own roll; on each roll we grant {@link #IFRAMES} ticks of
 * {@link RollInvulnerable}, drop the guard, and broadcast the dodge motion and sound.
 */
public final class Dodge {
	private Dodge() {}

	/** Invulnerability ticks granted per roll. */
	public static final int IFRAMES = 7;

	static void register() {
		ServerSideRollEvents.PLAYER_START_ROLLING.register(Dodge::onRoll);
	}

	private static void onRoll(ServerPlayer p, Vec3 velocity) {
		((RollInvulnerable) p).setRollInvulnerableTicks(IFRAMES);
		Guard.dropGuard(p);

		// A roll with no horizontal velocity reports 0.
		int deg = 0;
		if (velocity.horizontalDistanceSqr() > 1.0e-6) {
			//roll direction in degrees relative to the body's facing, 0..359
			float moving = (float) Math.toDegrees(Math.atan2(-velocity.x, velocity.z));
			// Moving at -90° with body yaw 90° wraps to -180, and floorMod gives 180: a roll
			// straight back.
			deg = Math.floorMod(Math.round(Mth.wrapDegrees(moving - p.yBodyRot)), 360);
		}
		Combat.motion(p, Motion.DODGE, deg, true);
		Combat.sound(p, Combat.DODGE, 0.9f, 1.0f);
	}
}
