/*
 * Declares the three custom payloads that sync slashes and sheath state: a serverbound slash
 * request and two clientbound broadcasts. Each is a record with a Type id and a StreamCodec that
 * writes its fields as variable-length ints, plus one raw byte for the sheath flags. register()
 * must run before any of them is sent or received, since it enters them in the play-phase
 * registries.
 */
package com.pelvanor.tempest;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Slash-combo network payloads. */
public final class KatanaPayloads {
	private KatanaPayloads() {}

	/** Client → server: a slash with the given move. */
	public record SlashC2S(int move) implements CustomPacketPayload {
		public static final Type<SlashC2S> TYPE = new Type<>(PelvanorTempest.id("slash"));
		/**
		 * The move travels as a plain VarInt; nothing here checks it against the KatanaMove
		 * constants.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, SlashC2S> CODEC =
				StreamCodec.composite(ByteBufCodecs.VAR_INT, SlashC2S::move, SlashC2S::new);

		@Override
		public Type<SlashC2S> type() { return TYPE; }
	}

	/** Server → client: play this slash animation on that entity. */
	public record SlashS2C(int entity, int move) implements CustomPacketPayload {
		public static final Type<SlashS2C> TYPE = new Type<>(PelvanorTempest.id("slash_anim"));
		public static final StreamCodec<RegistryFriendlyByteBuf, SlashS2C> CODEC =
				StreamCodec.composite(
						ByteBufCodecs.VAR_INT, SlashS2C::entity,
						ByteBufCodecs.VAR_INT, SlashS2C::move,
						SlashS2C::new);

		@Override
		public Type<SlashS2C> type() { return TYPE; }
	}

	/** Server → client: sheath state of an entity.
	 *  {@code flags} holds the {@link KatanaSwing} bits. */
	public record SheathS2C(int entity, byte flags) implements CustomPacketPayload {
		public static final Type<SheathS2C> TYPE = new Type<>(PelvanorTempest.id("sheath"));
		/**
		 * flags packs the HAS_KATANA and SHEATHED bits into one byte.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, SheathS2C> CODEC =
				StreamCodec.composite(
						ByteBufCodecs.VAR_INT, SheathS2C::entity,
						ByteBufCodecs.BYTE, SheathS2C::flags,
						SheathS2C::new);

		@Override
		public Type<SheathS2C> type() { return TYPE; }
	}

	/**
	 * Serverbound and clientbound registries are separate, so each payload is registered only for
	 * the direction it travels.
	 */
	public static void register() {
		PayloadTypeRegistry.serverboundPlay().register(SlashC2S.TYPE, SlashC2S.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(SlashS2C.TYPE, SlashS2C.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(SheathS2C.TYPE, SheathS2C.CODEC);
	}
}
