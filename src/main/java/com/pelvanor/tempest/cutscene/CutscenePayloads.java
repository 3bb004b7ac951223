/*
 * Defines the three cutscene packets and how each is written to the wire. A clientbound play
 * packet carries a session number, a script id, the script's JSON and a staging position and yaw.
 * A clientbound stop packet and a serverbound end packet each name a session, so both refer back
 * to the play that opened it. Each record pairs a Type, keyed by a mod identifier, with a
 * StreamCodec, and register hands both to Fabric so the payload can be encoded and decoded.
 */
package com.pelvanor.tempest.cutscene;

import com.pelvanor.tempest.PelvanorTempest;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The three packets that make a cutscene happen on somebody else's machine. */
public final class CutscenePayloads {
    /** The longest script JSON a play packet may carry. */
    private static final int MAX_JSON = 256 * 1024;

    private CutscenePayloads() {}

    /** Server → client. One script, one viewer, one staging point. */
    public record PlayS2C(int session, String id, String json,
                          double x, double y, double z, float yaw) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PlayS2C> TYPE =
                new CustomPacketPayload.Type<>(PelvanorTempest.id("cutscene_play"));
        /**
         * Fields are written and read in exactly this order, so client and server must agree on
         * it. The JSON gets its own length cap of MAX_JSON characters, and encoding or decoding a
         * longer string fails. The id uses the default string limit.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PlayS2C> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, PlayS2C::session,
                ByteBufCodecs.STRING_UTF8, PlayS2C::id,
                ByteBufCodecs.stringUtf8(MAX_JSON), PlayS2C::json,
                ByteBufCodecs.DOUBLE, PlayS2C::x,
                ByteBufCodecs.DOUBLE, PlayS2C::y,
                ByteBufCodecs.DOUBLE, PlayS2C::z,
                ByteBufCodecs.FLOAT, PlayS2C::yaw,
                PlayS2C::new);

        @Override
        public Type<PlayS2C> type() {
            return TYPE;
        }
    }

    /** Server → client. Stop the cutscene of this session. */
    public record StopS2C(int session) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StopS2C> TYPE =
                new CustomPacketPayload.Type<>(PelvanorTempest.id("cutscene_stop"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StopS2C> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, StopS2C::session, StopS2C::new);

        @Override
        public Type<StopS2C> type() {
            return TYPE;
        }
    }

    /** Client → server. The cutscene of this session ended, or was skipped. */
    public record EndC2S(int session, boolean skipped) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<EndC2S> TYPE =
                new CustomPacketPayload.Type<>(PelvanorTempest.id("cutscene_end"));
        /**
         * The skipped flag follows the session, which lets the server tell a finished cutscene
         * from one the player cut short.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EndC2S> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, EndC2S::session,
                        ByteBufCodecs.BOOL, EndC2S::skipped, EndC2S::new);

        @Override
        public Type<EndC2S> type() {
            return TYPE;
        }
    }

    static void register() {
        // Direction matters here: the two stage commands go only to clients, and the end report
        // comes back only from a client.
        PayloadTypeRegistry.clientboundPlay().register(PlayS2C.TYPE, PlayS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StopS2C.TYPE, StopS2C.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(EndC2S.TYPE, EndC2S.CODEC);
    }
}
