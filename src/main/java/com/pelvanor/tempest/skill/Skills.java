package com.pelvanor.tempest.skill;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.species.Evolution;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * The skill loadout and its use: the player's Species grants skills by evolution tier, which are bound to a fixed
 * eight slots, each cast by a key press and paid for in Magicules.
 *
 * <p>Loadout state (the slots plus every skill learned beyond the species' kit) and the Magicule pool are
 * persistent attachments that are kept on death and synced to their owner.
 */
public final class Skills {
    private Skills() {}

    /** Two bars of four slots each. */
    public static final int SLOTS = 8;

    /**
     * BAR × BARS equals SLOTS.
     */
    public static final int BAR = 4;

    public static final int BARS = 2;

    /**
     * Longest hold in ticks before a channel finishes on its own: 400 ticks is 20 seconds at 20
     * ticks per second.
     */
    private static final int MAX_CHANNEL = 400;

    public static final AttachmentType<Loadout> LOADOUT = AttachmentRegistry.create(
            PelvanorTempest.id("skills"),
            b -> b.persistent(Loadout.CODEC).copyOnDeath().syncWith(Loadout.STREAM_CODEC, AttachmentSyncPredicate.targetOnly()));

    /**
     * Stored as a float so fractional regeneration accumulates. The maximum is an int.
     */
    public static final AttachmentType<Float> MAGICULES = AttachmentRegistry.create(
            PelvanorTempest.id("magicules"),
            b -> b.persistent(Codec.FLOAT).copyOnDeath().syncWith(ByteBufCodecs.FLOAT, AttachmentSyncPredicate.targetOnly()));

    /** Per-player cooldown completion times ({@code gameTime} based), and each player's active channel, if any. */
    private static final Map<UUID, EnumMap<Skill, Long>> READY_AT = new HashMap<>();

    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(KeyC2S.TYPE, KeyC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AssignC2S.TYPE, AssignC2S.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CooldownS2C.TYPE, CooldownS2C.CODEC);
        SkillEffects.registerPayloads();

        ServerPlayNetworking.registerGlobalReceiver(KeyC2S.TYPE, (payload, ctx) ->
                onKey(ctx.player(), payload.slot(), payload.down()));
        ServerPlayNetworking.registerGlobalReceiver(AssignC2S.TYPE, (payload, ctx) ->
                assign(ctx.player(), payload.slot(), Skill.byId(payload.skill())));

        ServerTickEvents.END_SERVER_TICK.register(Skills::tick);
        // Cooldowns and any channel are runtime-only state and are dropped on disconnect, so a
        // rejoining player starts off cooldown.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            cancelChannel(handler.player);
            READY_AT.remove(handler.player.getUUID());
            Buffs.forget(handler.player.getUUID());
        });
        // The static maps outlive a server instance in the same JVM, so they are emptied when it
        // stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            READY_AT.clear();
            CHANNELS.clear();
            SkillEffects.clear();
        });
        // A player who has a species but no loadout yet gets their known skills slotted on login.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.player;
            // Only a player with no stored loadout at all is auto-slotted. An existing loadout is
            // refitted below instead.
            if (player.getAttached(LOADOUT) == null && Reincarnation.species(player) != null) {
                for (Skill skill : known(player)) autoSlot(player, skill);
            }
            refreshLoadout(player);
        });

        SkillEffects.register();
        Passives.register();
        MagiculeFlow.register();
        ConjuredBlade.register();
        // Reading this field forces Partner's class initialisation during register().
        Objects.requireNonNull(Partner.ATTACHMENT);
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> registerCommand(dispatcher));
    }

    public static Loadout loadout(Player player) {
        Loadout loadout = player.getAttached(LOADOUT);
        // The EMPTY fallback is not attached, so reading a loadout never creates one.
        return loadout == null ? Loadout.EMPTY : loadout;
    }

    /** Everything the player can currently cast: species-tier skills plus anything learned. */
    public static List<Skill> known(@Nullable Player player) {
        // Species-tier skills come first, in the order Evolution gives them, then learned ids that
        // resolve and are not duplicates. A null player knows nothing.
        List<Skill> out = new ArrayList<>();
        if (player == null) return out;
        Species species = Reincarnation.species(player);
        if (species != null) out.addAll(Evolution.skills(species, Evolution.tier(player)));
        for (String id : loadout(player).learned()) {
            Skill skill = Skill.byId(id);
            if (skill != null && !out.contains(skill)) out.add(skill);
        }
        return out;
    }

    public static boolean knows(Player player, Skill skill) {
        return known(player).contains(skill);
    }

    public static @Nullable Skill inSlot(Player player, int slot) {
        return Skill.byId(loadout(player).slot(slot));
    }

    public static float magicules(Player player) {
        Float mp = player.getAttached(MAGICULES);
        // A player with no pool has zero Magicules here. The tick fills a missing pool for players
        // with a species.
        return mp == null ? 0 : mp;
    }

    public static int maxMagicules(Player player) {
        Species species = Reincarnation.species(player);
        return species == null ? 0 : Evolution.maxMagicules(species, Evolution.tier(player), Evolution.ep(player));
    }

    public static void fill(ServerPlayer player) {
        player.setAttached(MAGICULES, (float) maxMagicules(player));
    }

    /**
     * Stops everything that is still running, without touching slots, learned skills, or the Magicule pool.
     */
    public static void stopEffects(ServerPlayer player) {
        cancelChannel(player);
        Buffs.stopAll(player);
        SkillEffects.stopTasks();
    }

    /**
     * The full wipe: clears cooldowns, buffs and the loadout, then rebuilds the slots from what the player knows.
     */
    public static void reset(ServerPlayer player) {
        // The channel is cancelled before the loadout is wiped, so it ends against the skill it
        // started with.
        cancelChannel(player);
        READY_AT.remove(player.getUUID());
        Buffs.stopAll(player);
        player.setAttached(LOADOUT, Loadout.EMPTY);
        // Refill the emptied slots from the skills still known.
        for (Skill skill : known(player)) autoSlot(player, skill);
        // Start with a full pool.
        fill(player);
    }

    /**
     * Re-fits the loadout to what the player actually knows: the slot list is padded or trimmed to the slot count,
     * and slots holding unknown or unslottable skills are emptied. Slots keep their indices; only illegal entries
     * empty. Stored Magicules are capped at the current maximum.
     */
    public static void refreshLoadout(ServerPlayer player) {
        Loadout loadout = loadout(player);
        List<Skill> known = known(player);
        List<String> slots = new ArrayList<>(loadout.slots());
        while (slots.size() < SLOTS) slots.add("");
        while (slots.size() > SLOTS) slots.remove(slots.size() - 1);
        // Padding or trimming counts as a change, so the resized list is written back even when no
        // slot is cleared.
        boolean changed = slots.size() != loadout.slots().size();
        for (int i = 0; i < SLOTS; i++) {
            Skill skill = Skill.byId(slots.get(i));
            // Empty slots stay empty. A non-empty id is cleared when it no longer resolves, is no
            // longer known (species tier or learned), or cannot be slotted.
            if (!slots.get(i).isEmpty() && (skill == null || !known.contains(skill) || !skill.slottable())) {
                slots.set(i, "");
                changed = true;
            }
        }
        if (changed) {
            player.setAttached(LOADOUT, new Loadout(List.copyOf(slots), loadout.learned()));
        }
        // A loadout shorter than the slot count had slots added; fill them from the known skills.
        if (loadout.slots().size() < SLOTS && player.getAttached(LOADOUT) != null) {
            for (Skill skill : known) autoSlot(player, skill);
        }
        // The maximum may have dropped below what is stored.
        float max = maxMagicules(player);
        if (magicules(player) > max) player.setAttached(MAGICULES, max);
    }

    /** Auto-bind a skill into the FIRST free slot, so new skills are usable right away. */
    public static void autoSlot(ServerPlayer player, Skill skill) {
        if (!skill.slottable()) return;
        Loadout loadout = loadout(player);
        List<String> slots = new ArrayList<>(loadout.slots());
        while (slots.size() < SLOTS) slots.add("");
        // A skill already bound anywhere is left where it is.
        if (slots.contains(skill.id)) return;
        int free = slots.indexOf("");
        // The stored list may be longer than SLOTS, since autoSlot pads but never trims. So
        // indexOf can find an empty entry past the eighth slot, and that entry must not be bound.
        if (free < 0 || free >= SLOTS) return; // a full loadout does not overwrite what the player chose
        slots.set(free, skill.id);
        player.setAttached(LOADOUT, new Loadout(List.copyOf(slots), loadout.learned()));
    }

    public static boolean learn(ServerPlayer player, Skill skill) {
        // Returns false for anything already known, whether from the species kit or learned
        // earlier.
        if (knows(player, skill)) return false;
        Loadout loadout = loadout(player);
        List<String> learned = new ArrayList<>(loadout.learned());
        learned.add(skill.id);
        player.setAttached(LOADOUT, new Loadout(loadout.slots(), List.copyOf(learned)));
        autoSlot(player, skill);
        return true;
    }

    public static boolean forget(ServerPlayer player, Skill skill) {
        Loadout loadout = loadout(player);
        List<String> learned = new ArrayList<>(loadout.learned());
        // Only learned ids can be removed. A skill still granted by species tier is untouched and
        // stays known.
        if (!learned.remove(skill.id)) return false; // species skills cannot be unlearned
        player.setAttached(LOADOUT, new Loadout(loadout.slots(), List.copyOf(learned)));
        refreshLoadout(player); // clears it from its slot if it is no longer known
        return true;
    }

    /** The chat line when a skill is acquired. */
    public static void announce(ServerPlayer player, Skill skill) {
        player.sendSystemMessage(Component
                .translatable("skill.pelvanor_tempest.acquired", Component.translatable(skill.kind.nameKey()), name(skill))
                .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
    }

    public static MutableComponent name(Skill skill) {
        return Component.translatable(skill.nameKey()).withColor(skill.color);
    }

    private static void assign(ServerPlayer player, int slot, @Nullable Skill skill) {
        // Both the slot and the skill come from the client. An out-of-range slot, or a skill the
        // player does not know or cannot slot, is ignored.
        if (slot < 0 || slot >= SLOTS) return;
        // A null skill passes this check and empties the slot.
        if (skill != null && (!knows(player, skill) || !skill.slottable())) return;
        // Rebinding ends any channel in progress.
        cancelChannel(player);
        Loadout loadout = loadout(player);
        List<String> slots = new ArrayList<>(loadout.slots());
        while (slots.size() < SLOTS) slots.add("");
        String id = skill == null ? "" : skill.id;
        // Drag-and-drop, not overwrite: dropping a skill onto a new slot SWAPS it with where it sat. The old slot
        // takes back whatever the target held (possibly empty), so no skill is ever silently evicted.
        int from = skill == null ? -1 : slots.indexOf(id);
        // Swap example: slots [A, B, …] with A dropped on slot 1 gives from = 0, slot 0 takes B
        // and slot 1 takes A, so [B, A, …]. When from equals slot the two writes cancel out. An id
        // stored past the eighth slot is not treated as a source.
        if (from >= 0 && from < SLOTS) slots.set(from, slots.get(slot));
        slots.set(slot, id);
        player.setAttached(LOADOUT, new Loadout(List.copyOf(slots), loadout.learned()));
    }

    // Casting ------------------------------------------------------------------------------------

    private static void onKey(ServerPlayer player, int slot, boolean down) {
        Channel channel = CHANNELS.get(player.getUUID());
        if (channel != null) {
            // Only releasing the key that started the channel completes it. Pressing that same key
            // again, or releasing any other key, is swallowed below.
            if (!down && channel.slot == slot) {
                finishChannel(player, channel);
                return;
            }
            // A SECOND key while chanting: only allowed when the player can cast while chanting, and only for
            // instant skills. A channelled skill pressed mid-cast is ignored.
            if (down && channel.slot != slot && Passives.castsWhileChanting(player)) {
                Skill skill = inSlot(player, slot);
                // use returns true only after the cast fired and was paid for, so Parallel Thought
                // is credited only for real casts.
                if (skill != null && !skill.channel && skill.slottable() && use(player, skill)) {
                    // Casting alongside a chant counts as a use of Parallel Thought.
                    Passives.use(player, Skill.PARALLEL_THOUGHT, 1);
                }
            }
            return; // a channel in progress swallows other keys
        }
        // Without a channel, key releases do nothing. The slot comes from the client and is
        // range-checked.
        if (!down || slot < 0 || slot >= SLOTS) return;
        Skill skill = inSlot(player, slot);
        if (skill == null || !skill.slottable()) return;
        if (skill.channel) startChannel(player, skill, slot);
        else use(player, skill);
    }

    /** Casts a skill you have, now. Returns whether it fired. Used both by keystrokes and by /skill use. */
    public static boolean use(ServerPlayer player, Skill skill) {
        if (!canUse(player, skill, true)) return false;
        if (skill.channel) {
            // Costs are paid only after the cast succeeds.
            return SkillEffects.castChannelled(player, skill) && spend(player, skill);
        }
        // Landing from Airflight costs no Magicules.
        boolean free = landing(player, skill);
        if (!SkillEffects.use(player, skill)) return false;
        return free ? spend(player, skill, 0) : spend(player, skill);
    }

    /** The common gate: legal, off cooldown, and with Magicules to spare (skipped in creative). */
    private static boolean canUse(ServerPlayer player, Skill skill, boolean feedback) {
        if (!player.isAlive() || player.isSpectator() || !knows(player, skill) || skill.passive) return false;
        // readyAt is 0 for a skill never cast, so the wait is negative and the skill is ready.
        long wait = readyAt(player, skill) - player.level().getGameTime();
        if (wait > 0) {
            // The wait is in ticks, shown in seconds. For example, 30 ticks displays as "1.5".
            if (feedback) fail(player, Component.translatable("skill.pelvanor_tempest.cooling", name(skill), String.format("%.1f", wait / 20f)));
            return false;
        }
        // Creative mode and Airflight landing skip the Magicule check. Cooldown still applies.
        if (!player.getAbilities().instabuild && !landing(player, skill) && magicules(player) < skill.cost) {
            if (feedback) fail(player, Component.translatable("skill.pelvanor_tempest.no_magicules", name(skill), skill.cost));
            return false;
        }
        return true;
    }

    /**
     * Pressing AIRFLIGHT while already flying with it counts as a landing.
     */
    private static boolean landing(ServerPlayer player, Skill skill) {
        return skill == Skill.AIRFLIGHT && SkillMovesB.flightSkill(player) == Skill.AIRFLIGHT;
    }

    private static boolean spend(ServerPlayer player, Skill skill) {
        return spend(player, skill, skill.cost);
    }

    private static boolean spend(ServerPlayer player, Skill skill, int cost) {
        if (!player.getAbilities().instabuild) {
            // Clamped at zero. Creative players pay nothing but still get the cooldown.
            player.setAttached(MAGICULES, Math.max(0, magicules(player) - cost));
        }
        startCastCooldown(player, skill);
        return true;
    }

    private static void startCastCooldown(ServerPlayer player, Skill skill) {
        // cooldownOverride is a one-shot value: it is read and reset here, so it applies only to
        // the cast that just succeeded. A negative value means the skill's own cooldown is used.
        int cooldown = SkillEffects.cooldownOverride >= 0 ? SkillEffects.cooldownOverride : skill.cooldown;
        SkillEffects.cooldownOverride = -1;
        startCooldown(player, skill, cooldown);
    }

    public static void startCooldown(ServerPlayer player, Skill skill, int ticks) {
        // The skill's mastery rank and the player's passives both adjust the cooldown.
        ticks = Passives.cooldown(player, Math.round(ticks * Mastery.cooldown(Mastery.rank(player, skill))));
        // Stored as an absolute game time, so expiry needs no ticking. Only the latest cast of
        // each skill is kept.
        READY_AT.computeIfAbsent(player.getUUID(), id -> new EnumMap<>(Skill.class))
                .put(skill, player.level().getGameTime() + ticks);
        ServerPlayNetworking.send(player, new CooldownS2C(skill.id, ticks));
    }

    public static long cooldownLeft(ServerPlayer player, Skill skill) {
        return Math.max(0, readyAt(player, skill) - player.level().getGameTime());
    }

    /**
     * Absent entries read as 0, meaning ready at any game time.
     */
    private static long readyAt(ServerPlayer player, Skill skill) {
        EnumMap<Skill, Long> map = READY_AT.get(player.getUUID());
        return map == null ? 0 : map.getOrDefault(skill, 0L);
    }

    public static void fail(ServerPlayer player, Component why) {
        player.sendOverlayMessage(why.copy().withStyle(ChatFormatting.RED));
        ModSounds.playTo(player, ModSounds.UI_DENY, 0.8f, 1.0f);
    }

    // Channelling --------------------------------------------------------------------------------

    private static void startChannel(ServerPlayer player, Skill skill, int slot) {
        if (!canUse(player, skill, true)) return;
        Channel channel = new Channel(skill, slot);
        CHANNELS.put(player.getUUID(), channel);
        SkillEffects.channelStart(player, skill);
        Passives.chantStarted(player, MAX_CHANNEL);
    }

    private static void finishChannel(ServerPlayer player, Channel channel) {
        // Removed before any effect runs, so a cancelChannel reached from the end effects finds no
        // channel and does not end it a second time.
        CHANNELS.remove(player.getUUID());
        Passives.chantEnded(player);
        // A release before the skill's required hold time counts as a failed cast. The gate is
        // rechecked without chat feedback, because Magicules or cooldown may have changed during
        // the hold.
        boolean complete = channel.ticks >= SkillEffects.channelTicks(player, channel.skill);
        boolean cast = complete
                && canUse(player, channel.skill, false)
                && SkillEffects.channelEnd(player, channel.skill, true);
        // Magicules and cooldown are paid only when the full cast succeeded. Every other outcome
        // ends the channel as failed.
        if (!cast) SkillEffects.channelEnd(player, channel.skill, false);
        else spend(player, channel.skill);
    }

    public static void cancelChannel(ServerPlayer player) {
        Channel channel = CHANNELS.remove(player.getUUID());
        if (channel != null) {
            Passives.chantEnded(player);
            SkillEffects.channelEnd(player, channel.skill, false);
        }
    }

    public static float channelProgress(ServerPlayer player) {
        Channel channel = CHANNELS.get(player.getUUID());
        // Returns -1 when there is no channel, otherwise the hold fraction capped at 1.
        return channel == null ? -1 : Math.min(1, channel.ticks / (float) SkillEffects.channelTicks(player, channel.skill));
    }

    private static void tick(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Channel channel = CHANNELS.get(player.getUUID());
            if (channel != null) {
                // A channel stops if the player dies, turns spectator, or the slot it was keyed
                // from is rebound to another skill.
                if (!player.isAlive() || inSlot(player, channel.slot) != channel.skill || player.isSpectator()) {
                    cancelChannel(player);
                } else {
                    channel.ticks++;
                    SkillEffects.channelTick(player, channel.skill, channel.ticks);
                    // Auto-release at MAX_CHANNEL. The local channel variable stays non-null, so
                    // no regeneration happens on the tick the channel ends.
                    if (channel.ticks >= MAX_CHANNEL) {
                        finishChannel(player, channel);
                    }
                }
            }
            // Periodic Magicule regeneration for players with a species who are not channelling. A missing pool
            // starts full.
            int every = Balance.REGEN.intervalTicks();
            // Regeneration is paused while channelling and skipped for players without a species.
            if (server.getTickCount() % every == 0 && channel == null && Reincarnation.species(player) != null) {
                float max = maxMagicules(player);
                float mp = magicules(player);
                if (player.getAttached(MAGICULES) == null) player.setAttached(MAGICULES, max);
                else if (mp < max) player.setAttached(MAGICULES, Math.min(max, mp + MagiculeFlow.regenPerSecond(player) * every / 20f));
                else if (mp > max) player.setAttached(MAGICULES, max); // the maximum dropped
            }
        }
        SkillEffects.tick(server);
    }

    /** One in-flight charge: its skill, the slot it was keyed from, and for how long it has been held. */
    private static final class Channel {
        final Skill skill;
        final int slot;
        int ticks;

        Channel(Skill skill, int slot) {
            this.skill = skill;
            this.slot = slot;
        }
    }

    // The loadout (persisted + synced) -----------------------------------------------------------

    /** The ids of all eight slots, and everything learned beyond the species' own kit. */
    public record Loadout(List<String> slots, List<String> learned) {

        /**
         * Eight empty ids, matching SLOTS, and nothing learned.
         */
        public static final Loadout EMPTY = new Loadout(Collections.nCopies(SLOTS, ""), List.of());

        /**
         * The decoded slot list length is not checked here. refreshLoadout pads or trims it to
         * SLOTS.
         */
        public static final Codec<Loadout> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.listOf().fieldOf("slots").forGetter(Loadout::slots),
                Codec.STRING.listOf().fieldOf("learned").forGetter(Loadout::learned)
        ).apply(i, Loadout::new));

        public static final StreamCodec<ByteBuf, Loadout> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), Loadout::slots,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), Loadout::learned,
                Loadout::new);

        public String slot(int i) {
            // Out-of-range indices read as an empty slot rather than throwing.
            return i >= 0 && i < slots.size() ? slots.get(i) : "";
        }
    }

    // Networking ---------------------------------------------------------------------------------

    /** A slot key pressed or released; the release lets a channel finish. */
    public record KeyC2S(int slot, boolean down) implements CustomPacketPayload {
        public static final Type<KeyC2S> TYPE = new Type<>(PelvanorTempest.id("skill_key"));
        public static final StreamCodec<RegistryFriendlyByteBuf, KeyC2S> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, KeyC2S::slot, ByteBufCodecs.BOOL, KeyC2S::down, KeyC2S::new);

        @Override public Type<KeyC2S> type() { return TYPE; }
    }

    /** Drag a skill onto a slot (or {@code skill = ""} to clear it). */
    public record AssignC2S(int slot, String skill) implements CustomPacketPayload {
        public static final Type<AssignC2S> TYPE = new Type<>(PelvanorTempest.id("skill_assign"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AssignC2S> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, AssignC2S::slot, ByteBufCodecs.STRING_UTF8, AssignC2S::skill, AssignC2S::new);

        @Override public Type<AssignC2S> type() { return TYPE; }
    }

    /** Tells the client how long a skill is locked, so the HUD can grey it out immediately. */
    public record CooldownS2C(String skill, int ticks) implements CustomPacketPayload {
        public static final Type<CooldownS2C> TYPE = new Type<>(PelvanorTempest.id("skill_cooldown"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CooldownS2C> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, CooldownS2C::skill, ByteBufCodecs.VAR_INT, CooldownS2C::ticks, CooldownS2C::new);

        @Override public Type<CooldownS2C> type() { return TYPE; }
    }

    // Commands -----------------------------------------------------------------------------------

    private static void registerCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        List<String> ids = Arrays.stream(Skill.values()).map(s -> s.id).toList();
        dispatcher.register(Commands.literal("skill")
                .requires(Commands.hasPermission(new PermissionCheck.Require(Permissions.COMMANDS_GAMEMASTER)))
                .then(Commands.literal("grant")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.literal("all").executes(c -> grantAll(c.getSource(), EntityArgument.getPlayers(c, "targets"))))
                                .then(Commands.argument("skill", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(ids, b))
                                        .executes(c -> grant(c.getSource(), EntityArgument.getPlayers(c, "targets"), StringArgumentType.getString(c, "skill"))))))
                .then(Commands.literal("revoke")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.argument("skill", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(ids, b))
                                        .executes(c -> revoke(c.getSource(), EntityArgument.getPlayers(c, "targets"), StringArgumentType.getString(c, "skill"))))))
                .then(Commands.literal("use")
                        .then(Commands.argument("skill", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(ids, b))
                                .executes(c -> useCommand(c.getSource(), StringArgumentType.getString(c, "skill")))))
                .then(Commands.literal("refill")
                        .executes(c -> refill(c.getSource(), List.of(c.getSource().getPlayerOrException())))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(c -> refill(c.getSource(), EntityArgument.getPlayers(c, "targets")))))
                .then(Commands.literal("list")
                        .executes(c -> list(c.getSource(), c.getSource().getPlayerOrException()))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(c -> list(c.getSource(), EntityArgument.getPlayer(c, "target")))))
        );
    }

    private static int grant(CommandSourceStack source, Collection<ServerPlayer> players, String id) {
        Skill skill = Skill.byId(id);
        if (skill == null) {
            source.sendFailure(Component.translatable("commands.pelvanor_tempest.skill.unknown", id));
            return 0;
        }
        // Counts only targets who did not already know the skill.
        int count = 0;
        for (ServerPlayer player : players) {
            if (learn(player, skill)) {
                announce(player, skill);
                count++;
            }
        }
        int granted = count;
        source.sendSuccess(() -> Component.translatable("commands.pelvanor_tempest.skill.granted", name(skill), granted), true);
        return count;
    }

    /**
     * /skill grant &lt;targets&gt; all: teaches every skill to the targets; skills they already know are skipped.
     */
    private static int grantAll(CommandSourceStack source, Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            for (Skill skill : Skill.values()) {
                learn(player, skill);
            }
        }
        source.sendSuccess(() -> Component.translatable("commands.pelvanor_tempest.skill.granted_all",
                players.size()), true);
        // Reports the number of targets, not the number of skills taught.
        return players.size();
    }

    private static int revoke(CommandSourceStack source, Collection<ServerPlayer> players, String id) {
        Skill skill = Skill.byId(id);
        if (skill == null) {
            source.sendFailure(Component.translatable("commands.pelvanor_tempest.skill.unknown", id));
            return 0;
        }
        int count = 0;
        for (ServerPlayer player : players) {
            if (forget(player, skill)) count++;
        }
        int revoked = count;
        source.sendSuccess(() -> Component.translatable("commands.pelvanor_tempest.skill.revoked", name(skill), revoked), true);
        return count;
    }

    private static int useCommand(CommandSourceStack source, String id) throws CommandSyntaxException {
        Skill skill = Skill.byId(id);
        if (skill == null) {
            source.sendFailure(Component.translatable("commands.pelvanor_tempest.skill.unknown", id));
            return 0;
        }
        ServerPlayer player = source.getPlayerOrException();
        // A known skill is cast normally, with its usual checks and costs.
        if (knows(player, skill)) return use(player, skill) ? 1 : 0;
        // Not known: cast it anyway without spending Magicules, then start its cooldown.
        if (skill.channel ? !SkillEffects.castChannelled(player, skill) : !SkillEffects.use(player, skill)) return 0;
        // The base cooldown, or the effect's one-shot override, is passed in, and startCooldown
        // still applies mastery and passives to it.
        startCastCooldown(player, skill);
        return 1;
    }

    private static int refill(CommandSourceStack source, Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            fill(player);
            READY_AT.remove(player.getUUID());
            // Zero every cooldown client-side too, or the HUD stays locked while this server map is empty.
            for (Skill skill : Skill.values()) ServerPlayNetworking.send(player, new CooldownS2C(skill.id, 0));
        }
        source.sendSuccess(() -> Component.translatable("commands.pelvanor_tempest.skill.refilled", players.size()), true);
        return players.size();
    }

    private static int list(CommandSourceStack source, ServerPlayer player) {
        List<Skill> known = known(player);
        MutableComponent names = Component.empty();
        for (int i = 0; i < known.size(); i++) {
            if (i > 0) names.append(", ");
            names.append(name(known.get(i)));
        }
        source.sendSuccess(() -> Component.translatable("commands.pelvanor_tempest.skill.list",
                player.getDisplayName(), known.size(), names, Math.round(magicules(player)), maxMagicules(player)), false);
        return known.size();
    }
}
