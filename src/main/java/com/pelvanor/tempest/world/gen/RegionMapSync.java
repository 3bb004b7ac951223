package com.pelvanor.tempest.world.gen;

import com.pelvanor.tempest.PelvanorTempest;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;

/**
 * Syncs the worldgen biome source to the client. On join, sends each level's
 * {@link RegionMapBiomeSource} as a custom payload, only to clients that can receive it.
 */
public final class RegionMapSync {
	private RegionMapSync() {
	}

	/** Server→client: the map for one dimension. Registry-backed so biomes serialize. */
	public record RegionMapS2C(ResourceKey<Level> dimension, RegionMapBiomeSource source) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<RegionMapS2C> TYPE =
				new CustomPacketPayload.Type<>(PelvanorTempest.id("region_map"));
		/**
		 * The source goes through its map codec with registry access, so biome holders serialize
		 * and decoding repeats the plains validation.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, RegionMapS2C> CODEC = StreamCodec.composite(
				ResourceKey.streamCodec(Registries.DIMENSION), RegionMapS2C::dimension,
				ByteBufCodecs.fromCodecWithRegistries(RegionMapBiomeSource.CODEC.codec()), RegionMapS2C::source,
				RegionMapS2C::new);

		@Override
		public CustomPacketPayload.Type<RegionMapS2C> type() {
			return TYPE;
		}
	}

	public static void register() {
		// The payload type must be registered before any send, since sends look up this codec.
		PayloadTypeRegistry.clientboundPlay().register(RegionMapS2C.TYPE, RegionMapS2C.CODEC);
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			// skip clients that can't receive the payload
			if (!ServerPlayNetworking.canSend(handler.player, RegionMapS2C.TYPE)) {
				return;
			}
			// One payload is sent per level whose generator uses a RegionMapBiomeSource. Other
			// levels send nothing.
			for (ServerLevel level : server.getAllLevels()) {
				BiomeSource source = level.getChunkSource().getGenerator().getBiomeSource();
				if (source instanceof RegionMapBiomeSource map) {
					ServerPlayNetworking.send(handler.player, new RegionMapS2C(level.dimension(), map));
				}
			}
		});
	}
}
