package com.pelvanor.tempest.entity.undead;

import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shared move helpers and effect ids for the undead: move effect params, crumble kinds,
 * colors, and small delivery helpers.
 */
public final class UndeadMoves {

	/**
	 * Param values for the UNDEAD_MOVE effect.
	 */
	public static final int DUST = 0;
	public static final int GRIP = 1;
	public static final int SHIELD = 2;
	public static final int BASH = 3;
	public static final int FADE_OUT = 4;
	public static final int FADE_IN = 5;
	public static final int GRAVE_SINK = 6;
	public static final int GRAVE_RISE = 7;
	public static final int LEGION = 8;
	public static final int MIASMA_POOL = 9;
	public static final int MIASMA_GOB = 10;
	public static final int CRASH = 11;
	public static final int HOWL = 12;
	public static final int BURST = 13;

	/**
	 * Crumble kinds, a separate set from the move params above, returned by crumbleKind().
	 */
	public static final int WISP = 0;
	public static final int SOUL_FIRE = 1;

	/**
	 * Colors as 0xRRGGBB.
	 */
	public static final int WISP_RGB = 0x9FD8FF;
	public static final int SOUL_RGB = 0x7FE3D8;
	public static final int MIASMA_RGB = 0x8C9A48;

	/** Miasma gob gravity (blocks/tick^2). */
	public static final double GOB_G = 0.05;

	private UndeadMoves() {
	}

	/** Dust effect at an entity, along the given direction. */
	public static void dust(ServerLevel level, Entity e, Vec3 dir, int life) {
		Vfx.at(level, Vfx.Kind.UNDEAD_MOVE, e.position()).entity(e)
				.dir(dir).size(Math.max(0.6, e.getBbWidth())).param(DUST).life(life).send();
	}

	/** Snaps a point down to the ground within {@code down} blocks, else returns it as is. */
	public static Vec3 ground(ServerLevel level, Vec3 p, double down, Entity by) {
		// The ray starts 0.6 above the point, so a point slightly inside the ground still snaps to
		// its top. It tests block colliders only and ignores fluids. A point at y 64.2 over a
		// floor at 64 with down 3 casts from 64.8 to 61.2 and returns y 64.0.
		BlockHitResult hit = level.clip(new ClipContext(p.add(0, 0.6, 0), p.add(0, -down, 0),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, by));
		return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : p;
	}
}
