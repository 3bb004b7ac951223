package com.pelvanor.tempest.skill;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.boss.BossMob;
import com.pelvanor.tempest.music.TempestMusic;
import com.pelvanor.tempest.species.EpScale;
import com.pelvanor.tempest.species.Evolution;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server side of the EP reading: finds the living entity each player looks at,
 * grades it against the viewer's sense skills and the target's concealment, and
 * sends the result to the client whenever it changes. Every value on the wire is
 * computed here; the client only formats it.
 */
public final class EpSight {

    /** Look-ray distance in blocks. */
    public static final double RANGE = 16.0;
    /** Ray-cast and compare every this many server ticks. */
    private static final int EVERY = 4;
    /** Re-send an unchanged reading of a target after this many ticks. */
    private static final int REFRESH = 12;
    /** Skills shown on the card; the rest are counted in {@code more}. */
    public static final int MAX_SKILLS = 4;

    /** How much of a target a viewer sees, by skill. */
    public static final int NONE = 0;
    public static final int MAGIC_SENSE = 1;
    public static final int ANALYSIS = 2;
    public static final int DEEP_ANALYSIS = 3;

    /** Threat of the target relative to the viewer's EP. */
    public static final byte MUCH_WEAKER = 0;
    public static final byte SIMILAR = 1;
    public static final byte STRONGER = 2;
    public static final byte RUN = 3;

    /** Reading flags: the viewer noticed a concealment, the analysis was refused,
     *  or the full analysis succeeded. */
    public static final int NOTICED = 1;
    public static final int FAILED = 2;
    public static final int ANALYSED = 4;

    /** Set while a player holds back their aura; conceals them by one grade. */
    public static final AttachmentType<Boolean> AURA_HELD =
            AttachmentRegistry.create(PelvanorTempest.id("aura_held"));

    private EpSight() {}

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(SightS2C.TYPE, SightS2C.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AuraC2S.TYPE, AuraC2S.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(AuraC2S.TYPE,
                (p, ctx) -> ctx.player().setAttached(AURA_HELD, p.held() ? true : null));
        // Dropping the player's last reading on disconnect keeps SENT from growing and makes a
        // reconnecting player get a fresh send.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> SENT.remove(h.player.getUUID()));
        ServerTickEvents.END_SERVER_TICK.register(EpSight::tick);
    }

    private static void tick(MinecraftServer server) {
        int now = server.getTickCount();
        // With EVERY 4, this runs on ticks 0, 4, 8 and so on.
        if (now % EVERY != 0) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // A player without the receiver is skipped before any SENT entry is made, and is
            // checked again on every pass.
            if (!ServerPlayNetworking.canSend(p, SightS2C.TYPE)) {
                log(p, "can't send: the client has no ep_sight receiver");
                continue;
            }
            // Dead and spectating players read nothing.
            LivingEntity target = p.isAlive() && !p.isSpectator() ? lookedAt(p) : null;
            // Not looking at anything still sends the NOTHING reading, which clears the card.
            SightS2C reading = target == null ? SightS2C.NOTHING : reading(p, target);
            Sent last = SENT.get(p.getUUID());
            // Send only on change, plus a periodic refresh while a target is in view.
            if (last == null || !last.reading.equals(reading)
                    || reading.entity >= 0 && now - last.tick >= REFRESH) {
                // The reading is recorded with the tick it was sent, which is what the REFRESH
                // timer measures from.
                SENT.put(p.getUUID(), new Sent(reading, now));
                ServerPlayNetworking.send(p, reading);
                if (debug) log(p, "sent " + (target == null ? "nothing"
                        : target.getType().toShortString() + " #" + reading.entity
                                + " threat " + reading.threat + " rank '" + reading.rank
                                + "' ep " + reading.ep + " sight " + reading.sight));
            }
        }
    }

    /** Debug logging, enabled by a system property; repeated lines print once. */
    public static volatile boolean debug = Boolean.getBoolean("pelvanor.epsight.debug");
    private static String lastLog = "";
    private static void log(ServerPlayer p, String what) {
        if (!debug) return;
        String line = "[EPSIGHT] server " + p.getScoreboardName() + ": " + what;
        // Only the last line is remembered, so two alternating lines will both keep printing.
        if (line.equals(lastLog)) return;
        lastLog = line;
        System.out.println(line);
    }

    /** The viewer's sight level: Beelzebub gives Deep Analysis, Dragon Eye or
     *  Predator give Analysis, Magic Sense gives Magic Sense, otherwise none. */
    public static int sight(Player viewer) {
        List<Skill> known = Skills.known(viewer);
        // Checks go from the highest sight down, and the first match wins.
        if (known.contains(Skill.BEELZEBUB)) return DEEP_ANALYSIS;
        if (known.contains(Skill.DRAGON_EYE) || known.contains(Skill.PREDATOR)) return ANALYSIS;
        if (known.contains(Skill.MAGIC_SENSE)) return MAGIC_SENSE;
        return NONE;
    }

    /** Grades of concealment the target has; 0 means none. */
    public static int concealment(LivingEntity target) {
        // Players conceal only by holding back their aura, and never by more than one grade.
        if (target instanceof Player p)
            return Boolean.TRUE.equals(p.getAttached(AURA_HELD)) ? 1 : 0;
        // Greater Daemons conceal one grade, Archdaemons two.
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString();
        return switch (id) {
            case "pelvanor_tempest:greater_daemon" -> 1;
            case "pelvanor_tempest:archdaemon" -> 2;
            default -> 0;
        };
    }

    /** EP the viewer sees: when the sight doesn't exceed the concealment, each
     *  concealment grade divides the EP by ten, never below 1. */
    public static long apparentEp(long trueEp, int concealment, int sight) {
        // Sight above the concealment sees through it. For example, true EP 12345 with concealment
        // 2 shows 123 at sight 1 or 2, but 12345 at sight 3.
        if (sight > concealment || concealment <= 0) return trueEp;
        long ep = trueEp;
        for (int i = 0; i < concealment; i++) ep /= 10;
        // The result is floored at 1. For example, EP 5 with one grade becomes 0 and is shown as
        // 1.
        return Math.max(1, ep);
    }

    /** Threat from the ratio of the target's EP to the viewer's. */
    public static byte threat(long theirs, long yours) {
        // Both sides are clamped to at least 1 so zero EP never divides by zero. For example, 300
        // against 100 gives 3.0, STRONGER, and 0 against 0 gives 1.0, SIMILAR.
        double r = (double) Math.max(1, theirs) / Math.max(1, yours);
        if (r < 0.3) return MUCH_WEAKER;
        if (r < 2.0) return SIMILAR;
        if (r < 10.0) return STRONGER;
        return RUN;
    }

    /** Bosses are never read: looking at one gives no reading. */
    public static boolean isBoss(Entity e) {
        // Three independent sources can mark an entity as a boss, and any one of them is enough.
        if (e instanceof BossMob || TempestMusic.isBoss(e)) return true;
        EpScale.Creature c = EpScale.creature(e.getType());
        return c != null && c.boss();
    }

    public static SightS2C reading(Player viewer, LivingEntity target) {
        int sight = sight(viewer);
        int conceal = concealment(target);
        long trueEp = EpScale.epOf(target);
        long shown = apparentEp(trueEp, conceal, sight);
        // A concealment is noticed only when sight exactly equals it. Higher sight sees the true
        // EP with no flag, and lower sight gets no hint.
        boolean noticed = conceal > 0 && sight == conceal && sight >= 1;
        int flags = noticed ? NOTICED : 0;
        // Threat is judged from the shown EP, so a concealed target can look weaker than it is.
        byte threat = threat(shown, EpScale.epOf(viewer));
        String rank = "";
        // Below Magic Sense, rank stays the empty string.
        if (sight >= MAGIC_SENSE)
            rank = EpScale.million(shown) ? "million" : EpScale.rank(shown).id();
        // -1 means not analysed. The codec shifts it by one on the wire.
        long ep = -1L;
        Component race = Component.empty();
        List<Component> skills = List.of();
        int more = 0;
        if (sight >= ANALYSIS) {
            // Deep Analysis ignores this refusal, and targets that are not players are never
            // refused.
            if (sight < DEEP_ANALYSIS && target instanceof Player tp
                    && Skills.known(tp).stream().anyMatch(s -> s.kind == Skill.Kind.ULTIMATE)) {
                // Analysis can't read a holder of an Ultimate Skill.
                flags |= FAILED;
            } else {
                flags |= ANALYSED;
                ep = shown;
                race = race(target);
                List<Component> all = skills(target, sight);
                // A copy is taken so the payload keeps no view into the working list.
                skills = List.copyOf(all.subList(0, Math.min(MAX_SKILLS, all.size())));
                // For example, 6 skill lines give 4 shown and more = 2.
                more = Math.max(0, all.size() - MAX_SKILLS);
            }
        }
        return new SightS2C(target.getId(), target.getDisplayName(), threat, rank, ep,
                (byte) flags, race, skills, more, (byte) sight);
    }

    static Component race(LivingEntity target) {
        if (target instanceof Player p) {
            // Players show their species form, or "unborn" before reincarnation.
            Species s = Reincarnation.species(p);
            return s == null ? Component.translatable("ep_sight.pelvanor_tempest.race.unborn")
                    : Evolution.formWithLine(s, Evolution.tier(p), Reincarnation.gender(p));
        }
        return target.getType().getDescription();
    }

    /** Skill lines for the card: a player's skills, Ultimate first, then Unique,
     *  then the rest; other creatures show their physical resistance perk. */
    static List<Component> skills(LivingEntity target, int sight) {
        List<Component> out = new ArrayList<>();
        if (target instanceof Player p) {
            // The list is copied because it is reversed and sorted in place below.
            List<Skill> known = new ArrayList<>(Skills.known(p));
            // Reversing first and then sorting, which keeps equal elements in order, lists each
            // kind in the reverse of Skills.known order.
            Collections.reverse(known);
            known.sort(Comparator.comparingInt(s1 -> s1.kind == Skill.Kind.ULTIMATE ? 0 :
                    s1.kind == Skill.Kind.UNIQUE ? 1 : 2));
            for (Skill s : known) {
                boolean veiled = (s.kind == Skill.Kind.UNIQUE || s.kind == Skill.Kind.ULTIMATE) && sight < DEEP_ANALYSIS;
                // Below Deep Analysis, Unique and Ultimate skills show only their kind.
                if (veiled) {
                    out.add(Component.translatable("ep_sight.pelvanor_tempest.veiled_skill", Component.translatable(s.kind.nameKey())).withColor(s.kind.color));
                } else {
                    out.add(Component.translatable(Passives.nameKey(p, s)).withColor(s.color));
                }
            }
        } else {
            EpScale.Creature c = EpScale.creature(target.getType());
            // Nullification takes precedence, so a creature shows at most one perk line.
            if (c != null && c.nullify()) {
                out.add(Component.translatable("species.pelvanor_tempest.perk.physical_nullification").withColor(0xC8B8FF));
            } else if (c != null && c.resist()) {
                out.add(Component.translatable("species.pelvanor_tempest.perk.physical_resistance").withColor(0xC8B8FF));
            }
        }
        return out;
    }

    /** The nearest living entity along the player's look within {@link #RANGE},
     *  stopped by the first visible block; bosses give null. */
    public static @Nullable LivingEntity lookedAt(Player p) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getViewVector(1f);
        Vec3 end = eye.add(look.scale(RANGE));
        HitResult block = p.level().clip(new ClipContext(eye, end,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p));
        // A block nearer than RANGE stops the look there.
        Vec3 limit = block.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                ? end : block.getLocation();

        // The search box spans the ray from eye to limit, widened by 1.5 blocks. It only gathers
        // candidates, and bb.clip below does the exact test.
        AABB box = new AABB(eye, limit).inflate(1.5);
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        // The viewer is excluded through the first argument, along with the viewer's mount and
        // riders, so the player never reads themselves or what they ride.
        for (var e : p.level().getEntities(p, box, e -> e instanceof LivingEntity l && l.isAlive()
                && !e.isSpectator() && !(e instanceof net.minecraft.world.entity.decoration.ArmorStand)
                && !e.isInvisible() && !e.hasPassenger(p) && !p.hasPassenger(e))) {
            // The hit box is enlarged by 0.3 so small or thin entities are easier to aim at.
            AABB bb = e.getBoundingBox().inflate(0.3);
            // An entity whose enlarged box already contains the eye is skipped.
            if (bb.contains(eye)) continue;
            var hit = bb.clip(eye, limit);
            if (hit.isEmpty()) continue;
            // Squared distance gives the same ordering as true distance without a square root.
            double d = eye.distanceToSqr(hit.get());
            if (d < bestD) { bestD = d; best = (LivingEntity) e; }
        }
        // Debug: say why nothing was read.
        if (debug && p instanceof ServerPlayer sp) {
            String why = best == null ? "look hits nothing (eye " + fmt(eye) + ", yaw "
                    + Math.round(p.getYRot()) + " pitch " + Math.round(p.getXRot()) + ", reach to " + fmt(limit)
                    + (block.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? "" : " where a block stops it") + ")"
                    : isBoss(best) ? "look hits a boss (no tag)" : null;
            if (why != null) log(sp, why);
        }
        // A boss as the nearest hit gives null, not the next entity behind it.
        return best != null && !isBoss(best) ? best : null;
    }

    private static String fmt(Vec3 v) {
        return String.format(java.util.Locale.ROOT, "%.1f %.1f %.1f", v.x, v.y, v.z);
    }

    private static final Map<java.util.UUID, Sent> SENT = new java.util.HashMap<>();

    private record Sent(SightS2C reading, int tick) {}

    /**
     * A reading for the client. "Nothing looked at" is the NOTHING reading with
     * entity == -1, which makes the client clear the card.
     */
    public record SightS2C(int entity, Component name, byte threat, String rank, long ep, byte flags,
                           Component race, List<Component> skills, int more,
                           byte sight) implements CustomPacketPayload {
        public static final Type<SightS2C> TYPE = new Type<>(PelvanorTempest.id("ep_sight"));
        public static final SightS2C NOTHING = new SightS2C(-1, Component.empty(), MUCH_WEAKER, "", -1L, (byte) 0, Component.empty(), List.of(), 0, (byte) 0);

        /**
         * The encoder and decoder must read and write fields in the same order, ending with
         * skills, more and sight.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SightS2C> CODEC = StreamCodec.of((buf, s) -> {
            buf.writeVarInt(s.entity);
            // Any negative entity id is encoded as the id alone, and the decoder turns it back
            // into NOTHING.
            if (s.entity < 0) return; // nothing looked at: no further payload
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, s.name);
            buf.writeByte(s.threat);
            buf.writeUtf(s.rank);
            // Shifted by one so the -1 "no EP" value encodes as a small non-negative number.
            buf.writeVarLong(s.ep + 1);
            buf.writeByte(s.flags);
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, s.race);
            buf.writeVarInt(s.skills.size());
            for (Component c : s.skills) ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, c);
            buf.writeVarInt(s.more);
            buf.writeByte(s.sight);
        }, buf -> {
            int entity = buf.readVarInt();
            if (entity < 0) return NOTHING;
            Component name = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
            byte threat = buf.readByte();
            String rank = buf.readUtf();
            long ep = buf.readVarLong() - 1;
            byte flags = buf.readByte();
            Component race = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
            // The server writes at most MAX_SKILLS lines. The cap of 16 bounds the list allocated
            // from a count read off the wire.
            int n = Math.min(buf.readVarInt(), 16);
            List<Component> skills = new ArrayList<>(n);
            for (int i = 0; i < n; i++) skills.add(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf));
            // more and sight are read last, in the same order the encoder writes them.
            return new SightS2C(entity, name, threat, rank, ep, flags, race, List.copyOf(skills), buf.readVarInt(), buf.readByte());
        });

        public boolean has(int flag) {
            return (flags & flag) != 0;
        }

        @Override
        public Type<SightS2C> type() {
            return TYPE;
        }
    }

    /** Client to server: whether the player is holding back their aura. */
    public record AuraC2S(boolean held) implements CustomPacketPayload {
        public static final Type<AuraC2S> TYPE = new Type<>(PelvanorTempest.id("aura_held"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AuraC2S> CODEC =
                StreamCodec.of((b, p) -> b.writeBoolean(p.held), b -> new AuraC2S(b.readBoolean()));

        @Override
        public Type<AuraC2S> type() {
            return TYPE;
        }
    }
}
