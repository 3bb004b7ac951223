package com.pelvanor.tempest.boss;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.cutscene.Cutscenes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** The boss bar as the server sees it.
 *
 *  The server sends health, phase and adds, and the client only draws what it is told.
 *  Players get the bar within reach of the boss's arena. */
public final class BossBars {
    private BossBars() {}

    /** Blocks beyond the arena edge that still see the bar. */
    private static final double REACH = 24;

    /** What the bar draws. */
    public record BarS2C(int entity, String name, String subtitle, String danger, String level, String ep,
                         float health, int phase, int phases, String phaseKey, float adds,
                         byte state, boolean card) implements CustomPacketPayload {
        public static final Type<BarS2C> TYPE = new Type<>(PelvanorTempest.id("boss_bar"));
        /**
         * The reader must take fields in exactly the order the writer puts them; changing one side
         * alone garbles every bar.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BarS2C> CODEC = StreamCodec.of(
                (b, s) -> {
                    b.writeVarInt(s.entity);
                    b.writeUtf(s.name);
                    b.writeUtf(s.subtitle);
                    b.writeUtf(s.danger);
                    b.writeUtf(s.level);
                    b.writeUtf(s.ep);
                    b.writeFloat(s.health);
                    b.writeVarInt(s.phase);
                    b.writeVarInt(s.phases);
                    b.writeUtf(s.phaseKey);
                    b.writeFloat(s.adds);
                    b.writeByte(s.state);
                    b.writeBoolean(s.card);
                },
                b -> new BarS2C(b.readVarInt(), b.readUtf(), b.readUtf(), b.readUtf(), b.readUtf(), b.readUtf(),
                        b.readFloat(), b.readVarInt(), b.readVarInt(), b.readUtf(), b.readFloat(),
                        b.readByte(), b.readBoolean()));

        @Override public Type<BarS2C> type() { return TYPE; }
    }

    static void register() {
        PayloadTypeRegistry.clientboundPlay().register(BarS2C.TYPE, BarS2C.CODEC);
    }

    /** Players each boss has already sent its bar to, so the name card goes out once. */
    private static final Map<UUID, Set<UUID>> SENT = new HashMap<>();

    /** Sends the bar to every player within reach of the arena. */
    static void send(ServerLevel level, BossMob boss) {
        if (!boss.isAlive()) return;
        BossDef d = boss.def();
        double r = d.arenaRadius() + REACH;
        Vec3 c = boss.anchor();
        Set<UUID> sent = SENT.computeIfAbsent(boss.getUUID(), k -> new HashSet<>());
        // Max health is floored at 1, so a max of 0 cannot divide to NaN or infinity. For example,
        // 150 of 600 gives 0.25.
        float health = boss.getHealth() / Math.max(1, boss.getMaxHealth());
        float adds = boss.addsShare(level);
        for (ServerPlayer p : level.players()) {
            // This compares squared distances, so the radius is squared too. With the default
            // arena radius of 32, the bar reaches 56 blocks from the anchor.
            if (p.position().distanceToSqr(c) > r * r) continue;
            // Clients that have not registered the payload are skipped, since the send would fail
            // for them.
            if (!ServerPlayNetworking.canSend(p, BarS2C.TYPE)) continue;
            // sent.add runs first, so a player's first bar from this boss marks them as sent
            // whether or not it carries the card. Later bars never carry the card. The card is
            // also held back during the intro, when there is no intro, or when the player has seen
            // the intro.
            boolean card = sent.add(p.getUUID()) && boss.state() != BossMob.State.INTRO
                    && d.intro() != null && !Cutscenes.seen(p, d.intro());
            // The state goes over as its ordinal in a byte, so both sides must agree on the order
            // of BossMob.State.
            ServerPlayNetworking.send(p, new BarS2C(boss.getId(), d.name(), d.subtitle(), d.danger(),
                    d.dangerLevel(), d.ep(), health, boss.phase(), d.phases().size(),
                    d.phaseKey(boss.phase()), adds, (byte) boss.state().ordinal(), card));
        }
        // Pruning starts only past 64 bosses. It drops every entry whose boss this level cannot
        // find, including bosses in other levels.
        if (SENT.size() > 64) SENT.keySet().removeIf(id -> level.getEntity(id) == null);
    }
}
