package com.pelvanor.tempest.story;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dialogue runtime: opening, walking the node graph, sending lines and
 * choices to the client, and every guard (distance, disconnect, reload).
 *
 * Server side is the source of truth. The client only renders what it's sent
 * and reports which choice was picked; the server re-tests conditions at pick time, so a tampered client
 * gains nothing.
 *
 * A session is one open dialogue on one player. Single-threaded: everything
 * runs on the server thread (netty handlers are scheduled back onto it by
 * Fabric).
 */
public final class Dialogue {
    private static final Logger LOG = LoggerFactory.getLogger("pelvanor_tempest/story");

    /** Cap on consecutive branch nodes in one jump; a data cycle fails here instead of hanging the server. */
    private static final int MAX_HOPS = 16;

    /** Choice index sentinel: "no numbered choice; advance on continue". */
    public static final int CONTINUE = -1;
    /** Choice index sentinel from the client: "close the dialogue". */
    public static final int CLOSED = -2;

    /** Wire modes: how the client lays out the continue control. */
    public static final byte MODE_CONTINUE = 0;
    public static final byte MODE_CHOICES = 1;
    public static final byte MODE_END = 2;

    /**
     * Keyed by player UUID, so a player has at most one session.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Ids only grow, so a pick sent for an earlier session of the same player never matches the
     * current one.
     */
    private static int nextSession = 1;

    private Dialogue() {}

    /** Registers the payloads, the choice receiver, the disconnect cleanup and the tick guard. */
    static void register() {
        PayloadTypeRegistry.clientboundPlay().register(LineS2C.TYPE, LineS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CloseS2C.TYPE, CloseS2C.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ChooseC2S.TYPE, ChooseC2S.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(ChooseC2S.TYPE,
                (payload, context) -> choose(context.player(), payload.session(), payload.choice()));
        // A disconnect drops the session without a close packet or running its afterClose actions.
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> SESSIONS.remove(handler.player.getUUID()));
        ServerTickEvents.END_SERVER_TICK.register(Dialogue::tick);
    }

    // ---- Wire ----

    /**
     * Everything for one line in one packet. Translation keys travel together
     * with their fallback text.
     */
    public record LineS2C(
            int session,
            String speakerKey, String speaker,
            String portrait,
            String textKey, String text,
            List<String> choiceKeys, List<String> choices,
            byte mode
    ) implements CustomPacketPayload {
        public static final Type<LineS2C> TYPE = new Type<>(PelvanorTempest.id("dialogue_line"));
        public static final StreamCodec<RegistryFriendlyByteBuf, LineS2C> CODEC = StreamCodec.ofMember(LineS2C::write, LineS2C::read);

        /**
         * Field order here must match read exactly; the two lists go keys first, then texts.
         */
        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(session);
            buf.writeUtf(speakerKey);
            buf.writeUtf(speaker);
            buf.writeUtf(portrait);
            buf.writeUtf(textKey);
            buf.writeUtf(text);
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, choiceKeys);
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, choices);
            buf.writeByte(mode);
        }

        private static LineS2C read(RegistryFriendlyByteBuf buf) {
            return new LineS2C(
                    buf.readVarInt(),
                    buf.readUtf(), buf.readUtf(), buf.readUtf(),
                    buf.readUtf(), buf.readUtf(),
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf),
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf),
                    buf.readByte());
        }

        @Override
        public Type<LineS2C> type() {
            return TYPE;
        }
    }

    /** Closes the dialogue session on the client. */
    public record CloseS2C(int session) implements CustomPacketPayload {
        public static final Type<CloseS2C> TYPE = new Type<>(PelvanorTempest.id("dialogue_close"));
        public static final StreamCodec<FriendlyByteBuf, CloseS2C> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, CloseS2C::session, CloseS2C::new);

        @Override
        public Type<CloseS2C> type() {
            return TYPE;
        }
    }

    /** The player used the line's control: a numbered choice, CONTINUE, or
     * CLOSED (the client asks the server to close the session). */
    public record ChooseC2S(int session, int choice) implements CustomPacketPayload {
        public static final Type<ChooseC2S> TYPE = new Type<>(PelvanorTempest.id("dialogue_choose"));
        public static final StreamCodec<FriendlyByteBuf, ChooseC2S> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, ChooseC2S::session,
                        ByteBufCodecs.VAR_INT, ChooseC2S::choice, ChooseC2S::new);

        @Override
        public Type<ChooseC2S> type() {
            return TYPE;
        }
    }

    // ---- Session ----

    private static final class Session {
        final int id;
        final ServerPlayer player;
        /** The entity id the dialogue started from, or -1 when none. */
        final int npc;
        DialogueDef def;
        /** Current node id, or null before the first line is shown. */
        String node;
        /** The choices last shown (to interpret the pick index). */
        List<DialogueDef.Choice> visible = List.of();
        /** An effect asked to end the dialogue; the next continue closes it. */
        boolean ending;
        /** Run once the dialogue finally closes (carried over when switching
         *  to another dialogue). */
        final List<Runnable> afterClose = new ArrayList<>();
        /** Dialogue an effect asked to open; the switch happens on the next
         *  continue while the current line still shows. */
        @Nullable Identifier switchTo;
        @Nullable String switchNode;

        Session(int id, ServerPlayer player, int npc, DialogueDef def) {
            this.id = id;
            this.player = player;
            this.npc = npc;
            this.def = def;
        }
    }

    // ---- Opening and walking ----

    /**
     * Opens a dialogue for a player. False (with a message) when the id is
     * unknown, malformed, or failed to load. Opening a dialogue for a player
     * who already has one open replaces the first.
     */
    public static boolean open(ServerPlayer player, String id) {
        return open(player, id, null, null);
    }

    /** Opens from an NPC: the dialogue's maxDistance is measured against it. */
    public static boolean open(ServerPlayer player, String id, @Nullable Entity npc) {
        return open(player, id, npc, null);
    }

    /**
     * Opens a dialogue starting at an explicit node. A node the definition
     * does not have falls back to the dialogue's start (warned).
     */
    public static boolean open(ServerPlayer player, String id, @Nullable Entity npc, @Nullable String node) {
        Identifier key = StoryData.parseId(id);
        DialogueDef def = key == null ? null : StoryData.dialogue(key).orElse(null);
        if (def == null) {
            LOG.warn("No dialogue '{}' (missing, or it failed to load: /story check)", id);
            player.sendSystemMessage(Component.translatable(
                    "story.pelvanor_tempest.dialogue.missing", id).withStyle(ChatFormatting.RED));
            return false;
        }
        if (node != null && !def.nodes().containsKey(node)) {
            LOG.warn("Dialogue {} has no node '{}'", def.id(), node);
            node = null;
        }
        // Any session the player already has is overwritten here, with no close packet and without
        // running its afterClose actions. The new one is stored before enter so effects run inside
        // it can find it.
        Session s = new Session(nextSession++, player, npc == null ? -1 : npc.getId(), def);
        SESSIONS.put(player.getUUID(), s);
        enter(s, node == null ? def.start() : node);
        return true;
    }

    public static boolean isTalking(ServerPlayer player) {
        return SESSIONS.containsKey(player.getUUID());
    }

    /** Closes any open dialogue for the player (sends the close packet so the
     * client screen goes too). */
    public static void close(ServerPlayer player) {
        Session s = SESSIONS.remove(player.getUUID());
        if (s != null) ServerPlayNetworking.send(player, new CloseS2C(s.id));
    }

    /**
     * Moves to a node, running its effects. A missing node ends the session;
     * branch nodes jump (skipping their text), and an "open" effect on one
     * swaps to another dialogue at once.
     */
    private static void enter(Session s, String name) {
        DialogueDef.Node node = s.def.nodes().get(name);
        int hop = 0;
        while (node != null && node.isBranch()) {
            // Up to 16 branch nodes are followed; reaching a 17th in one jump logs the loop and
            // ends the session.
            if (hop++ >= MAX_HOPS) {
                LOG.error("Dialogue {}: branch nodes loop at '{}'", s.def.id(), node.id());
                node = null;
                break;
            }
            // Branch nodes run their effects before jumping.
            DialogueDef.Node branch = node;
            StoryHooks.Context ctx = new StoryHooks.Context(s.player);
            StoryHooks.run(branch.effects(), ctx);
            // An effect may open or close a dialogue itself, so identity with the stored session
            // is checked before touching it.
            if (SESSIONS.get(s.player.getUUID()) != s) return; // an effect closed or replaced this session
            s.afterClose.addAll(ctx.afterClose);
            // s.ending may have been set during the effects by applyOutside.
            if (ctx.endDialogue || s.ending) {
                finish(s);
                return;
            }
            if (ctx.openDialogue != null) {
                switchDialogue(s, ctx.openDialogue, ctx.openNode);
                return;
            }
            // When no branch condition holds, next stays null and the session finishes.
            DialogueDef.Node next = null;
            for (DialogueDef.Branch b : branch.branch()) {
                if (b.condition().test(s.player)) {
                    next = s.def.nodes().get(b.next());
                    break;
                }
            }
            node = next;
        }
        if (node == null) {
            finish(s);
            return;
        }
        s.node = node.id();
        StoryHooks.Context ctx = new StoryHooks.Context(s.player);
        StoryHooks.run(node.effects(), ctx);
        // On a text node, end and switch requests are deferred so this line still shows; the next
        // continue acts on them.
        if (ctx.endDialogue) s.ending = true;
        s.afterClose.addAll(ctx.afterClose);
        if (ctx.openDialogue != null) {
            // Switch on the next continue, after this line has shown.
            s.switchTo = ctx.openDialogue;
            s.switchNode = ctx.openNode;
        }
        if (SESSIONS.get(s.player.getUUID()) != s) return; // an effect closed or replaced this session
        send(s);
    }

    /**
     * Applies the results of effects that ran outside a dialogue step. With no
     * session open, an "open" starts that dialogue and the after-close actions
     * run at once. Otherwise they are queued on the open session (an earlier
     * pending switch wins) and its line is resent.
     */
    static void applyOutside(StoryHooks.Context ctx) {
        Session s = SESSIONS.get(ctx.player.getUUID());
        if (s == null) {
            if (ctx.openDialogue != null) open(ctx.player, ctx.openDialogue.toString(), null, ctx.openNode);
            for (Runnable r : ctx.afterClose) r.run();
            return;
        }
        // Nothing to apply means no resend.
        if (!ctx.endDialogue && ctx.openDialogue == null && ctx.afterClose.isEmpty()) return;
        s.afterClose.addAll(ctx.afterClose);
        if (ctx.endDialogue) s.ending = true;
        // Only the first pending switch is kept.
        if (ctx.openDialogue != null && s.switchTo == null) {
            s.switchTo = ctx.openDialogue;
            s.switchNode = ctx.openNode;
        }
        // Before the first line is shown there is nothing to resend.
        if (s.node != null) send(s);
    }

    private static void send(Session s) {
        DialogueDef.Node node = s.def.nodes().get(s.node);
        // Branch nodes and missing nodes have no text, so nothing is sent.
        if (node == null || node.text() == null) return;
        List<DialogueDef.Choice> visible = new ArrayList<>();
        // While ending or a switch is pending, choices are hidden, leaving only continue.
        if (!s.ending && s.switchTo == null) {
            for (DialogueDef.Choice c : node.choices()) {
                if (c.condition().test(s.player)) visible.add(c);
            }
        }
        s.visible = List.copyOf(visible);
        // Any visible choice gives CHOICES; otherwise CONTINUE when more follows (a next node or a
        // pending switch) and the dialogue is not ending; otherwise END.
        byte mode = !visible.isEmpty() ? MODE_CHOICES
                : (!s.ending && (node.next() != null || s.switchTo != null)) ? MODE_CONTINUE : MODE_END;
        String base = DialogueDef.key(s.def.id());
        // A node's own speaker uses a per-node key (base.node.speaker); otherwise the
        // dialogue-level key base.speaker.
        String speakerKey = node.speaker() != null ? base + "." + node.id() + ".speaker" : base + ".speaker";
        String speaker = node.speaker() != null ? node.speaker() : s.def.speaker();
        Identifier portrait = node.portrait() != null ? node.portrait() : s.def.portrait();
        ServerPlayNetworking.send(s.player, new LineS2C(s.id,
                speakerKey, speaker,
                portrait == null ? "" : portrait.toString(),
                base + "." + node.id(), node.text(),
                visible.stream().map(DialogueDef.Choice::key).toList(),
                visible.stream().map(DialogueDef.Choice::text).toList(),
                mode));
    }

    /** The player's pick arrived. Conditions are re-tested (the tampered-client
     * guard). CLOSED from the client finishes the session. */
    private static void choose(ServerPlayer player, int session, int index) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null || s.id != session) return; // stale packet from a closed session
        if (index == CLOSED) {
            finish(s);
            return;
        }
        DialogueDef.Node node = s.def.nodes().get(s.node);
        if (index == CONTINUE) {
            // While numbered choices are shown, a continue is ignored.
            if (!s.visible.isEmpty()) return; // numbered choices own the control
            if (s.ending || node == null) finish(s);
            else if (s.switchTo != null) switchDialogue(s, s.switchTo, s.switchNode);
            else if (node.next() != null) enter(s, node.next());
            else finish(s);
            return;
        }
        // Any other negative or out-of-range index is ignored.
        if (index < 0 || index >= s.visible.size()) return;
        DialogueDef.Choice choice = s.visible.get(index);
        // State may have changed since the choice was shown, so its condition is tested again.
        if (!choice.condition().test(player)) {
            send(s); // resync: the choice is no longer available
            return;
        }
        StoryHooks.Context ctx = new StoryHooks.Context(player);
        StoryHooks.run(choice.effects(), ctx);
        if (SESSIONS.get(player.getUUID()) != s) return; // an effect closed or replaced this session
        s.afterClose.addAll(ctx.afterClose);
        if (ctx.endDialogue) finish(s);
        else if (ctx.openDialogue != null) switchDialogue(s, ctx.openDialogue, ctx.openNode);
        else if (choice.next() == null) finish(s);
        else enter(s, choice.next());
    }

    private static void switchDialogue(Session s, Identifier dialogue, @Nullable String node) {
        // open replaces this session in SESSIONS, so its pending actions are copied first and
        // handed to the successor. If open fails, s is still stored and finish runs them.
        List<Runnable> after = List.copyOf(s.afterClose);
        Entity npc = s.npc >= 0 ? s.player.level().getEntity(s.npc) : null;
        if (!open(s.player, dialogue.toString(), npc, node)) {
            finish(s);
            return;
        }
        // enter may already have finished or replaced the new session, hence the fresh lookup; with
        // no session left open, the carried actions run now.
        Session now = SESSIONS.get(s.player.getUUID());
        if (now != null) now.afterClose.addAll(after);
        else for (Runnable r : after) r.run();
    }

    private static void finish(Session s) {
        // Removes only when still current, so finishing a replaced session leaves its successor
        // alone.
        if (SESSIONS.get(s.player.getUUID()) == s) SESSIONS.remove(s.player.getUUID());
        ServerPlayNetworking.send(s.player, new CloseS2C(s.id));
        // Actions run after removal, so one that opens a dialogue starts a fresh session; clearing
        // keeps them from running twice.
        for (Runnable r : s.afterClose) r.run();
        s.afterClose.clear();
    }

    // ---- Guards ----

    /** Every 10 ticks: drops sessions of removed or dead players, and closes
     * the dialogue when its NPC is gone, dead, or farther than maxDistance. */
    private static void tick(MinecraftServer server) {
        // At 20 ticks per second this checks twice a second.
        if (SESSIONS.isEmpty() || server.getTickCount() % 10 != 0) return;
        // A copy, because close and remove change the map during the loop.
        for (Session s : List.copyOf(SESSIONS.values())) {
            // Removed or dead players are dropped without a close packet or their afterClose
            // actions.
            if (s.player.isRemoved() || !s.player.isAlive()) {
                SESSIONS.remove(s.player.getUUID());
                continue;
            }
            if (s.npc < 0) continue; // not entity-driven: nothing to walk away from
            Entity npc = s.player.level().getEntity(s.npc);
            int max = s.def.maxDistance();
            // A maxDistance of 0 or less turns off the distance check; an NPC that can't be found
            // by id also closes.
            if (npc == null || !npc.isAlive() || (max > 0 && npc.distanceTo(s.player) > max)) close(s.player);
        }
    }

    /** /story reload: reposition in the same node if it still exists, else close. */
    static void afterReload() {
        for (Session s : List.copyOf(SESSIONS.values())) {
            DialogueDef def = StoryData.dialogue(s.def.id()).orElse(null);
            DialogueDef.Node node = def == null ? null : def.nodes().get(s.node);
            // The session closes when its node is gone after the reload or no longer has text.
            if (node == null || node.text() == null) close(s.player);
            else {
                s.def = def;
                // The resend runs as a later server task; the session may close before then, hence
                // the check.
                s.player.level().getServer().execute(() -> {
                    if (SESSIONS.get(s.player.getUUID()) == s) send(s);
                });
            }
        }
    }
}
