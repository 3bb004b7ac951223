package com.pelvanor.tempest.world.build;

import com.pelvanor.tempest.PelvanorTempest;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The settlement structure's types, and the hand-over from world generation: a settlement found
 * while chunks generate is queued in {@link PlacedSettlements}, and {@link Settlements} builds it
 * later on the server thread.
 */
public final class SettlementWorldgen {

	private SettlementWorldgen() {
	}

	public static final StructureType<SettlementStructure> TYPE = () -> SettlementStructure.CODEC;

	public static final StructurePieceType MARKER = (ctx, tag) -> new SettlementStructure.Marker(tag);

	static void register() {
		Registry.register(BuiltInRegistries.STRUCTURE_TYPE, PelvanorTempest.id("settlement"), TYPE);
		Registry.register(BuiltInRegistries.STRUCTURE_PIECE, PelvanorTempest.id("settlement_marker"), MARKER);
	}

	/** The saved name of a rotation, the one {@link SettlementLayout#rotation(String)} reads back. */
	static String rotationName(Rotation rot) {
		return switch (rot) {
			case CLOCKWISE_90 -> "clockwise_90";
			case CLOCKWISE_180 -> "180";
			case COUNTERCLOCKWISE_90 -> "counterclockwise_90";
			default -> "none";
		};
	}

	/**
	 * A settlement's marker was post-processed. Runs on a world generation thread for every chunk
	 * the marker covers, so the request goes to the server thread; repeats of one request are
	 * dropped there.
	 */
	static void found(ServerLevel level, String settlement, int cx, int cy, int cz, Rotation rot) {
		PlacedSettlements.Pending p = new PlacedSettlements.Pending(settlement, cx, cy, cz, rotationName(rot));
		level.getServer().execute(() -> PlacedSettlements.of(level).addPending(p));
	}
}
