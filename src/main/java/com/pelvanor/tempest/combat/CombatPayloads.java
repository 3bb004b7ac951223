package com.pelvanor.tempest.combat;

import com.pelvanor.tempest.PelvanorTempest;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * The combat packets and their type registrations: guard and riposte from the client, motions
 * and clashes to the client.
 */
public final class CombatPayloads {
	private CombatPayloads() {}

	/** The guard key went down or up. */
	public record GuardC2S(boolean down) implements CustomPacketPayload {
		public static final Type<GuardC2S> TYPE = new Type<>(PelvanorTempest.id("guard"));
		public static final StreamCodec<RegistryFriendlyByteBuf, GuardC2S> CODEC =
				StreamCodec.composite(ByteBufCodecs.BOOL, GuardC2S::down, GuardC2S::new);

		@Override public Type<GuardC2S> type() { return TYPE; }
	}

	/** A riposte request; carries no data. */
	public record RiposteC2S() implements CustomPacketPayload {
		/**
		 * The unit codec writes no bytes and always decodes to this instance.
		 */
		public static final RiposteC2S INSTANCE = new RiposteC2S();
		public static final Type<RiposteC2S> TYPE = new Type<>(PelvanorTempest.id("riposte"));
		public static final StreamCodec<RegistryFriendlyByteBuf, RiposteC2S> CODEC = StreamCodec.unit(INSTANCE);

		@Override public Type<RiposteC2S> type() { return TYPE; }
	}

	/**
	 * An entity's motion, played on every client near it.  {@code motion} is a {@link Motion}
	 * ordinal; {@code param} is whatever that motion needs.
	 */
	public record MotionS2C(int entity, int motion, int param) implements CustomPacketPayload {
		public static final Type<MotionS2C> TYPE = new Type<>(PelvanorTempest.id("combat_motion"));
		/**
		 * Field order here is the wire order; both sides must match.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, MotionS2C> CODEC =
				StreamCodec.composite(ByteBufCodecs.VAR_INT, MotionS2C::entity,
						ByteBufCodecs.VAR_INT, MotionS2C::motion, ByteBufCodecs.VAR_INT, MotionS2C::param, MotionS2C::new);

		@Override public Type<MotionS2C> type() { return TYPE; }
	}

	/** The kind of contact a {@link ClashS2C} reports. */
	public enum Clash { PARRY, BLOCK, RIPOSTE, BREAK, HIT }

	/**
	 * A contact between attacker and defender, at {@code (x,y,z)} with strike direction
	 * {@code (dx,dy,dz)}.
	 */
	public record ClashS2C(int kind, int defender, int attacker, double x, double y, double z, float dx, float dy, float dz)
			implements CustomPacketPayload {
		public static final Type<ClashS2C> TYPE = new Type<>(PelvanorTempest.id("combat_clash"));
		public static final StreamCodec<RegistryFriendlyByteBuf, ClashS2C> CODEC = StreamCodec.of(
				(buf, c) -> {
					// Write order must match the read order below, field for field.
					buf.writeVarInt(c.kind); buf.writeVarInt(c.defender); buf.writeVarInt(c.attacker);
					buf.writeDouble(c.x); buf.writeDouble(c.y); buf.writeDouble(c.z);
					buf.writeFloat(c.dx); buf.writeFloat(c.dy); buf.writeFloat(c.dz);
				},
				buf -> new ClashS2C(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
						buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readFloat()));

		public ClashS2C(Clash kind, int defender, int attacker, Vec3 at, Vec3 dir) {
			// Position keeps double precision; the direction is narrowed to float.
			this(kind.ordinal(), defender, attacker, at.x, at.y, at.z, (float) dir.x, (float) dir.y, (float) dir.z);
		}

		/**
		 * An out-of-range kind decodes as HIT rather than throwing.
		 */
		public Clash clash() { var all = Clash.values(); return kind >= 0 && kind < all.length ? all[kind] : Clash.HIT; }
		public Vec3 pos() { return new Vec3(x, y, z); }
		/** The strike's direction. */
		public Vec3 dir() { return new Vec3(dx, dy, dz); }
		@Override public Type<ClashS2C> type() { return TYPE; }
	}

	public static void register() {
		// Guard and riposte come from the client; motions and clashes go to it.
		PayloadTypeRegistry.serverboundPlay().register(GuardC2S.TYPE, GuardC2S.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(RiposteC2S.TYPE, RiposteC2S.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(MotionS2C.TYPE, MotionS2C.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(ClashS2C.TYPE, ClashS2C.CODEC);
	}
}
