package com.pelvanor.tempest.world.build;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Whether a position lies in or near a settlement placed in its level. */
public final class SettlementZones {

	private SettlementZones() {
	}

	/**
	 * True when {@code pos} is inside the area of any settlement placed in {@code level}, that
	 * area grown by {@code margin} blocks on every side.
	 */
	public static boolean inside(ServerLevel level, BlockPos pos, int margin) {
		for (PlacedSettlements.Entry e : PlacedSettlements.of(level).entries()) {
			BoundingBox b = e.area();
			if (pos.getX() >= b.minX() - margin && pos.getX() <= b.maxX() + margin
					&& pos.getY() >= b.minY() - margin && pos.getY() <= b.maxY() + margin
					&& pos.getZ() >= b.minZ() - margin && pos.getZ() <= b.maxZ() + margin) {
				return true;
			}
		}
		return false;
	}
}
