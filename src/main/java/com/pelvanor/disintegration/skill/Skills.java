/*
 * Runs the server side of a player skill system. Two attachments hold each player's state: one
 * stores the slot bar with the directly learned skill ids, the other stores a float magicule pool.
 * Both are saved, kept on death and synced only to their owner, while cooldown ready times and
 * active channels live in static maps keyed by player UUID. Key and assign payloads from the
 * client enter through onKey and assign. A key either fires a skill at once through use, or starts
 * a channel that the end-of-tick handler advances and finishes on release or at a cap. Activations
 * pass canUse and then spend, which charges magicules and starts a cooldown that is announced to
 * the client, and the /skill commands reuse learn, forget, use and fill.
 */
package com.pelvanor.disintegration.skill;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.disintegration.DisintegrationMod;
import com.pelvanor.disintegration.species.Evolution;
import com.pelvanor.disintegration.species.Reincarnation;
import com.pelvanor.disintegration.species.Species;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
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
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * The skill system: learning, slots, cooldowns, activation and the magicule
 * pool.
 */
public final class Skills {
    private Skills() {}

    /**
     * Number of bar slots. Every slot list is padded to this length before it is indexed, and
     * Loadout.EMPTY holds exactly this many entries, so the two must change together.
     */
    public static final int SLOTS = 4;

    /**
     * Read through loadout(), which substitutes Loadout.EMPTY when the attachment is absent, so
     * callers never see null.
     */
    public static final AttachmentType<Loadout> LOADOUT = AttachmentRegistry.create(
            DisintegrationMod.id("skills"),
            builder -> builder.persistent(Loadout.CODEC).copyOnDeath()
                    .syncWith(Loadout.STREAM_CODEC, AttachmentSyncPredicate.targetOnly()));

    /**
     * An absent pool reads as 0 through magicules(), and the tick handler sets an absent pool
     * straight to the maximum for players with a species.
     */
    public static final AttachmentType<Float> MAGICULES = AttachmentRegistry.create(
            DisintegrationMod.id("magicules"),
            builder -> builder.persistent(Codec.FLOAT).copyOnDeath()
                    .syncWith(ByteBufCodecs.FLOAT, AttachmentSyncPredicate.targetOnly()));

    /** PlayerUUID → (skill → game time the skill is ready again). */
    private static final Map<UUID, EnumMap<Skill, Long>> READY_AT = new HashMap<>();
    /** Players currently holding a channelled key, and how long. */
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    /** A channel cannot outlast this, whatever the effect asks for. */
    private static final int MAX_CHANNEL = 400;

    /**
     * Wires payload types, receivers, tick and connection events, and the command tree, so it has
     * to run before any skill payload can arrive.
     */
    public static void register() {
        // Payload types are registered before the receivers below that listen for them.
        PayloadTypeRegistry.serverboundPlay().register(KeyC2S.TYPE, KeyC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AssignC2S.TYPE, AssignC2S.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CooldownS2C.TYPE, CooldownS2C.CODEC);
        SkillEffects.registerPayloads();

        // The slot number from the client is passed on unchecked; an out-of-range slot reads as an
        // empty string through Loadout.slot.
        ServerPlayNetworking.registerGlobalReceiver(KeyC2S.TYPE,
                (payload, ctx) -> onKey(ctx.player(), payload.slot(), payload.down()));
        // A null from Skill.byId reaches assign, which treats it as clearing the slot.
        ServerPlayNetworking.registerGlobalReceiver(AssignC2S.TYPE,
                (payload, ctx) -> assign(ctx.player(), payload.slot(), Skill.byId(payload.skill())));

        // After each server tick, channels advance, magicules regenerate and then SkillEffects
        // gets its own tick.
        ServerTickEvents.END_SERVER_TICK.register(Skills::tick);
        // The channel is cancelled first so its end effect still runs for the leaving player.
        // Dropping the READY_AT entry means cooldowns do not survive a relog, because readyAt then
        // returns 0.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            cancelChannel(handler.player);
            READY_AT.remove(handler.player.getUUID());
            Buffs.forget(handler.player.getUUID());
        });
        // The static maps outlive a single server, so they are emptied here and a later server in
        // the same process starts with no stale channels or cooldowns.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            READY_AT.clear();
            CHANNELS.clear();
            SkillEffects.clear();
        });
        // A player with a species but no loadout yet gets the known skills slotted.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.player;
            // A null attachment means no loadout was ever written for this player, so an existing
            // bar arrangement is never overwritten. Each autoSlot call writes the attachment, so
            // only the first join with a species triggers this.
            if (player.getAttached(com.pelvanor.disintegration.skill.Skills.LOADOUT) == null
                    && Reincarnation.species(player) != null) {
                for (Skill skill : known(player)) {
                    autoSlot(player, skill);
                }
            }
            // Runs for every joining player. It pads short bars, clears skills no longer known and
            // caps a pool above the current maximum.
            refreshLoadout(player);
        });
        SkillEffects.register();
        // Loads Partner so its attachment is registered.
        Objects.requireNonNull(Partner.ATTACHMENT);

        // The command tree is registered the same way for every environment selection.
        CommandRegistrationCallback.EVENT.register((dispatcher, access, selection) -> registerCommand(dispatcher));
    }

    // ---- Reading state -------------------------------------------------------

    public static Loadout loadout(Player player) {
        Loadout loadout = player.getAttached(LOADOUT);
        // Never returns null, so the callers below can read slots and learned ids directly.
        return loadout == null ? Loadout.EMPTY : loadout;
    }

    /**
     * Everything the player may try to activate: the species' skills for the
     * current tier, plus the skills learned directly.
     */
    public static List<Skill> known(@Nullable Player player) {
        // Species skills for the current tier come first in the order Evolution gives, then
        // learned ids in stored order. A null player yields an empty list.
        List<Skill> out = new ArrayList<>();
        if (player == null) {
            return out;
        }
        Species species = Reincarnation.species(player);
        if (species != null) {
            out.addAll(Evolution.skills(species, Evolution.tier(player)));
        }
        for (String id : loadout(player).learned()) {
            Skill skill = Skill.byId(id);
            // Ids that no longer map to a skill are dropped, and a learned skill that the species
            // also grants is listed only once.
            if (skill != null && !out.contains(skill)) {
                out.add(skill);
            }
        }
        return out;
    }

    public static boolean knows(Player player, Skill skill) {
        // Rebuilds the whole known list on every call.
        return known(player).contains(skill);
    }

    /** What the key will do right now — null is an empty slot, not an error. */
    public static @Nullable Skill inSlot(Player player, int slot) {
        // Goes through Loadout.slot, so an index outside the stored list reads as an empty slot.
        return Skill.byId(loadout(player).slot(slot));
    }

    public static float magicules(Player player) {
        Float mp = player.getAttached(MAGICULES);
        // No attachment counts as an empty pool.
        return mp == null ? 0 : mp;
    }

    public static int maxMagicules(Player player) {
        Species species = Reincarnation.species(player);
        // A player without a species has a maximum of 0, so refreshLoadout caps any stored pool
        // down to 0.
        return species == null ? 0 : Evolution.maxMagicules(species, Evolution.tier(player), Evolution.ep(player));
    }

    /** Sets the magicule pool to its maximum. */
    public static void fill(ServerPlayer player) {
        // The integer maximum is stored as a float, and any current value is replaced.
        player.setAttached(MAGICULES, (float) maxMagicules(player));
    }

    /** Cancels the channel, the timed buffs and the running skill tasks. */
    public static void stopEffects(ServerPlayer player) {
        // Unlike reset, this keeps cooldowns, the bar and the pool untouched.
        cancelChannel(player);
        Buffs.stopAll(player);
        SkillEffects.stopTasks();
    }

    /**
     * Clear the slate: channel, cooldowns, buffs and bar are dropped, then the
     * known skills are slotted again and the pool is refilled.
     */
    public static void reset(ServerPlayer player) {
        cancelChannel(player);
        READY_AT.remove(player.getUUID());
        Buffs.stopAll(player);
        // Loadout.EMPTY carries no learned ids, so directly learned skills are dropped as well.
        // Only the species skills for the current tier are slotted again, from slot 0 in known()
        // order.
        player.setAttached(LOADOUT, Loadout.EMPTY);
        for (Skill skill : known(player)) {
            autoSlot(player, skill);
        }
        // Refilling comes after re-slotting; the pool is set to the maximum of the player's
        // current species and tier.
        fill(player);
    }

    /** Clear slots holding skills the player no longer knows, and cap the pool. */
    public static void refreshLoadout(ServerPlayer player) {
        // Example: a stored bar of three ids whose third the player no longer knows is padded to
        // four entries, which sets changed, and the third entry is then cleared. Entries beyond
        // index SLOTS-1 in an overlong list are left as they are.
        Loadout loadout = loadout(player);
        List<Skill> known = known(player);
        List<String> slots = new ArrayList<>(loadout.slots());
        while (slots.size() < SLOTS) {
            slots.add("");
        }
        // Padding alone counts as a change, so a short stored list is rewritten at full length.
        boolean changed = slots.size() != loadout.slots().size();
        for (int i = 0; i < SLOTS; i++) {
            Skill skill = Skill.byId(slots.get(i));
            // Empty entries are skipped. Any other entry is cleared when its id maps to no skill
            // or the skill is not in the known list.
            if (!slots.get(i).isEmpty() && (skill == null || !known.contains(skill))) {
                slots.set(i, "");
                changed = true;
            }
        }
        if (changed) {
            // Only the slots are rewritten, and the learned list is carried over as is.
            player.setAttached(LOADOUT, new Loadout(List.copyOf(slots), loadout.learned()));
        }
        // The pool is only lowered, never raised. An absent pool reads as 0, so it stays absent
        // here.
        float max = maxMagicules(player);
        if (magicules(player) > max) {
            player.setAttached(MAGICULES, max);
        }
    }

    // ---- Bar management ------------------------------------------------------

    public static void autoSlot(ServerPlayer player, Skill skill) {
        // Does not check whether the player knows the skill; callers pass skills from known() or
        // ones just learned.
        Loadout loadout = loadout(player);
        List<String> slots = new ArrayList<>(loadout.slots());
        while (slots.size() < SLOTS) {
            slots.add("");
        }
        // A skill already on the bar, at any index, is left where it is.
        if (slots.contains(skill.id)) {
            return;
        }
        int free = slots.indexOf("");
        // Example: a bar of a, empty, b, empty puts the skill at index 1. A full bar, or one whose
        // only empty entry lies past SLOTS, is left unchanged.
        if (free < 0 || free >= SLOTS) {
            return; // no free slot; leave the bar alone
        }
        slots.set(free, skill.id);
        player.setAttached(LOADOUT, new Loadout(List.copyOf(slots), loadout.learned()));
    }

    /** Teach the player a skill. Returns false if they already knew it. */
    public static boolean learn(ServerPlayer player, Skill skill) {
        // Species skills count as known, so a skill the species already grants returns false and
        // is never added to the learned list.
        if (knows(player, skill)) {
            return false;
        }
        Loadout loadout = loadout(player);
        List<String> learned = new ArrayList<>(loadout.learned());
        learned.add(skill.id);
        // The learned list is written before autoSlot. autoSlot rereads the attachment and writes
        // back the learned list it found, so reversing the order would lose the new id.
        player.setAttached(LOADOUT, new Loadout(loadout.slots(), List.copyOf(learned)));
        autoSlot(player, skill);
        return true;
    }

    /**
     * Only directly learned ids are removed. A skill the species grants returns false and stays
     * known.
     */
    public static boolean forget(ServerPlayer player, Skill skill) {
        Loadout loadout = loadout(player);
        List<String> learned = new ArrayList<>(loadout.learned());
        if (!learned.remove(skill.id)) {
            return false;
        }
        player.setAttached(LOADOUT, new Loadout(loadout.slots(), List.copyOf(learned)));
        // Clears the skill's slot, unless the species still grants it.
        refreshLoadout(player);
        return true;
    }

    public static void announce(ServerPlayer player, Skill skill) {
        // Sends a chat message built from the skill kind's name and the coloured skill name, in
        // aqua italics, to this player only.
        player.sendSystemMessage(Component.translatable("skill.disintegration.acquired",
                Component.translatable(skill.kind.nameKey()), name(skill))
                .withStyle(net.minecraft.ChatFormatting.AQUA, net.minecraft.ChatFormatting.ITALIC));
    }

    public static MutableComponent name(Skill skill) {
        // Uses the skill's own colour, so every listing and message shows the skill the same way.
        return Component.translatable(skill.nameKey()).withColor(skill.color);
    }

    private static void assign(ServerPlayer player, int slot, @Nullable Skill skill) {
        // Out-of-range slots and skills the player does not know are ignored without any feedback.
        if (slot < 0 || slot >= SLOTS) {
            return;
        }
        if (skill != null && !knows(player, skill)) {
            return;
        }
        // Any channel ends, even when the target slot is not the channelled one.
        cancelChannel(player); // the bar under your hand just changed
        Loadout loadout = loadout(player);
        List<String> slots = new ArrayList<>(loadout.slots());
        while (slots.size() < SLOTS) {
            slots.add("");
        }
        // If the skill is already in the bar, swap it with the target slot.
        String id = skill == null ? "" : skill.id;
        // Example: with a bar of a, b, empty, empty, assigning b to slot 0 gives from=1, so slot 1
        // takes a and slot 0 takes b. A skill not yet on the bar simply overwrites the target, and
        // null clears it.
        int from = skill == null ? -1 : slots.indexOf(id);
        if (from >= 0 && from < SLOTS) {
            slots.set(from, slots.get(slot));
        }
        slots.set(slot, id);
        player.setAttached(LOADOUT, new Loadout(List.copyOf(slots), loadout.learned()));
    }

    // ---- Activation ----------------------------------------------------------

    private static void onKey(ServerPlayer player, int slot, boolean down) {
        // While channelling, every other key event is ignored. Only the release of the channelled
        // slot ends the channel, and pressing that slot again does nothing.
        Channel channel = CHANNELS.get(player.getUUID());
        if (channel != null) {
            if (!down && channel.slot == slot) {
                finishChannel(player, channel);
            }
            return;
        }
        // Instant skills fire on press, so a release outside a channel has no effect.
        if (!down) {
            return;
        }
        Skill skill = inSlot(player, slot);
        if (skill == null) {
            return;
        }
        // Channelled skills start a hold here; the cost and cooldown are charged only when the
        // hold finishes.
        if (skill.channel) {
            startChannel(player, skill, slot);
        } else {
            use(player, skill);
        }
    }

    /**
     * Activate a skill now. Checks ownership, cooldown and cost; charges both
     * on success. Returns whether it fired.
     */
    public static boolean use(ServerPlayer player, Skill skill) {
        // Feedback is on, so a cooldown or a lack of magicules is reported to the player.
        if (!canUse(player, skill, true)) {
            return false;
        }
        if (skill.channel) {
            // When use is called directly for a channelled skill, the whole effect fires at once
            // through castChannelled. Because of the short-circuit, spend runs only if that cast
            // returned true.
            return SkillEffects.castChannelled(player, skill) && spend(player, skill);
        }
        if (!SkillEffects.use(player, skill)) {
            return false; // the effect did not fire: nothing is charged
        }
        return spend(player, skill);
    }

    private static boolean canUse(ServerPlayer player, Skill skill, boolean feedback) {
        // These rejections give no feedback, even when feedback is requested.
        if (!player.isAlive() || player.isSpectator() || !knows(player, skill)) {
            return false;
        }
        // Example: ready at game time 1200 and now at 1150 gives wait 50, shown as 2.5 seconds.
        // With no entry, readyAt is 0 and the wait is negative.
        long wait = readyAt(player, skill) - player.level().getGameTime();
        if (wait > 0) {
            if (feedback) {
                fail(player, Component.translatable("skill.disintegration.cooling",
                        name(skill), String.format("%.1f", wait / 20f)));
            }
            return false;
        }
        // Players with instabuild skip the cost check.
        if (!player.getAbilities().instabuild && magicules(player) < skill.cost) {
            if (feedback) {
                fail(player, Component.translatable("skill.disintegration.no_magicules",
                        name(skill), skill.cost));
            }
            return false;
        }
        return true;
    }

    private static boolean spend(ServerPlayer player, Skill skill) {
        if (!player.getAbilities().instabuild) {
            // The pool never drops below 0. Instabuild players pay nothing but still get the
            // cooldown.
            player.setAttached(MAGICULES, Math.max(0, magicules(player) - skill.cost));
        }
        // An effect may override the cooldown of this cast; read it and reset it.
        int cooldown = SkillEffects.cooldownOverride >= 0 ? SkillEffects.cooldownOverride : skill.cooldown;
        // An effect sets this shared static during its cast. Resetting it right after reading
        // stops it from also shortening or lengthening the next skill spent, by any player.
        SkillEffects.cooldownOverride = -1;
        startCooldown(player, skill, cooldown);
        return true;
    }

    /**
     * Start — or replace — a skill's wait, and tell the client so the number
     * it shows stays in step.
     */
    public static void startCooldown(ServerPlayer player, Skill skill, int ticks) {
        // The mastery rank scales the wait.
        ticks = Math.round(ticks * Mastery.cooldown(Mastery.rank(player, skill)));
        // Stores an absolute game time. Example: a base of 100 ticks with a factor of 0.8 becomes
        // 80, so at time 5000 the skill is ready at 5080, and the client receives 80.
        READY_AT.computeIfAbsent(player.getUUID(), id -> new EnumMap<>(Skill.class))
                .put(skill, player.level().getGameTime() + ticks);
        ServerPlayNetworking.send(player, new CooldownS2C(skill.id, ticks));
    }

    private static long readyAt(ServerPlayer player, Skill skill) {
        // With no map or no entry the result is 0, so the skill counts as ready.
        EnumMap<Skill, Long> map = READY_AT.get(player.getUUID());
        return map == null ? 0 : map.getOrDefault(skill, 0L);
    }

    public static void fail(ServerPlayer player, Component why) {
        // Shows a red overlay line and plays a bass note at the player's position, with volume and
        // pitch 0.6. The sound goes to this player's connection only.
        player.sendOverlayMessage(why.copy().withStyle(net.minecraft.ChatFormatting.RED));
        player.connection.send(new ClientboundSoundPacket(SoundEvents.NOTE_BLOCK_BASS, SoundSource.PLAYERS,
                player.getX(), player.getY(), player.getZ(), 0.6F, 0.6F, player.getRandom().nextLong()));
    }

    // ---- Channelled skills ---------------------------------------------------

    private static void startChannel(ServerPlayer player, Skill skill, int slot) {
        // Readiness is checked up front with feedback, but nothing is charged until finishChannel.
        if (!canUse(player, skill, true)) {
            return;
        }
        // The channel starts at 0 ticks. onKey reaches this point only when the player has no
        // channel yet.
        CHANNELS.put(player.getUUID(), new Channel(skill, slot));
        SkillEffects.channelStart(player, skill);
    }

    private static void finishChannel(ServerPlayer player, Channel channel) {
        // The channel is removed first, so a later key release or the cap in tick cannot finish it
        // twice.
        CHANNELS.remove(player.getUUID());
        // Example: an effect that needs 40 ticks, released at 25, is incomplete. It ends with
        // channelEnd(false) and nothing is charged.
        boolean complete = channel.ticks >= SkillEffects.channelTicks(player, channel.skill);
        // A completed channel is checked like any activation; only a cast that
        // went off pays cost and cooldown, anything else just ends the effect.
        boolean cast = complete && canUse(player, channel.skill, false)
                && SkillEffects.channelEnd(player, channel.skill, true);
        // canUse is checked again without feedback, because the pool or cooldown may have changed
        // during the hold. If channelEnd(true) itself returns false, the else branch calls
        // channelEnd again with false.
        if (cast) {
            spend(player, channel.skill);
        } else {
            SkillEffects.channelEnd(player, channel.skill, false);
        }
    }

    public static void cancelChannel(ServerPlayer player) {
        // A no-op when there is no channel. A cancelled channel never pays cost or cooldown.
        Channel channel = CHANNELS.remove(player.getUUID());
        if (channel != null) {
            SkillEffects.channelEnd(player, channel.skill, false);
        }
    }

    /** Channel progress for the HUD, 0..1, or -1 when not channelling. */
    public static float channelProgress(ServerPlayer player) {
        Channel channel = CHANNELS.get(player.getUUID());
        // Example: 30 of 40 ticks gives 0.75, and holding past the requirement stays at 1.
        return channel == null ? -1 : Math.min(1f, channel.ticks / (float) SkillEffects.channelTicks(player, channel.skill));
    }

    private static void tick(MinecraftServer server) {
        // Only online players are visited, so channels of players who left were already cancelled
        // on disconnect.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Channel channel = CHANNELS.get(player.getUUID());
            if (channel != null) {
                // Dying, spectating, or a bar change that moves the skill out of its slot ends the
                // channel without charging.
                if (!player.isAlive() || player.isSpectator() || inSlot(player, channel.slot) != channel.skill) {
                    cancelChannel(player);
                } else {
                    // The counter is raised before channelTick, so the first tick the effect sees
                    // is 1.
                    channel.ticks++;
                    SkillEffects.channelTick(player, channel.skill, channel.ticks);
                    // At 400 ticks, 20 seconds at the normal rate, the channel finishes as if the
                    // key had been released.
                    if (channel.ticks >= MAX_CHANNEL) {
                        finishChannel(player, channel);
                    }
                }
            }
            // Every 10 ticks, outside a channel, magicules regenerate by 1% of
            // the maximum and are capped at it.
            if (player.tickCount % 10 == 0 && channel == null
                    && Reincarnation.species(player) != null) {
                // Uses the channel value read before the block above, so regeneration is still
                // skipped on the tick a channel ends. Example: a maximum of 500 adds 5 every 10
                // ticks, refilling an empty pool in 1000 ticks.
                float max = maxMagicules(player);
                float mp = magicules(player);
                // The first time a pool is seen, it starts full.
                if (player.getAttached(MAGICULES) == null) {
                    player.setAttached(MAGICULES, max);
                } else if (mp < max) {
                    player.setAttached(MAGICULES, Math.min(max, mp + max * 0.01F));
                } else if (mp > max) {
                    player.setAttached(MAGICULES, max);
                }
            }
        }
        // Skill effects tick once per server tick, after all players are handled.
        SkillEffects.tick(server);
    }

    // ---- Commands --------------------------------------------------------------

    private static void registerCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The id list is built once and only feeds suggestions. The skill argument accepts any
        // word, and each handler checks it with byId.
        List<String> ids = Arrays.stream(Skill.values()).map(skill -> skill.id).toList();
        // The whole /skill tree needs gamemaster permission. The forms without targets use the
        // command source's player, so they fail when run from the console.
        dispatcher.register(Commands.literal("skill")
                .requires(Commands.hasPermission(new PermissionCheck.Require(Permissions.COMMANDS_GAMEMASTER)))
                .then(Commands.literal("grant")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.literal("all")
                                        .executes(c -> grantAll(c.getSource(), EntityArgument.getPlayers(c, "targets"))))
                                .then(Commands.argument("skill", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(ids, b))
                                        .executes(c -> grant(c.getSource(),
                                                EntityArgument.getPlayers(c, "targets"),
                                                StringArgumentType.getString(c, "skill"))))))
                .then(Commands.literal("revoke")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.argument("skill", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(ids, b))
                                        .executes(c -> revoke(c.getSource(),
                                                EntityArgument.getPlayers(c, "targets"),
                                                StringArgumentType.getString(c, "skill"))))))
                .then(Commands.literal("use")
                        .then(Commands.argument("skill", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(ids, b))
                                .executes(c -> useCommand(c.getSource(),
                                        StringArgumentType.getString(c, "skill")))))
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

    /**
     * An unknown id fails with 0. Targets who already know the skill are skipped silently, and the
     * returned count covers only new learners.
     */
    private static int grant(CommandSourceStack source, java.util.Collection<ServerPlayer> players, String id) {
        Skill skill = Skill.byId(id);
        if (skill == null) {
            source.sendFailure(Component.translatable("commands.disintegration.skill.unknown", id));
            return 0;
        }
        int count = 0;
        for (ServerPlayer player : players) {
            if (learn(player, skill)) {
                announce(player, skill);
                count++;
            }
        }
        // The count is copied into a final local so the message lambda can use it.
        int granted = count;
        source.sendSuccess(() -> Component.translatable("commands.disintegration.skill.granted",
                name(skill), granted), true);
        return count;
    }

    /** Teaches every skill to each target. */
    private static int grantAll(CommandSourceStack source, java.util.Collection<ServerPlayer> players) {
        // learn results are ignored and no announcement is sent. Skills the species already grants
        // are not added to the learned list.
        for (ServerPlayer player : players) {
            for (Skill skill : Skill.values()) {
                learn(player, skill);
            }
        }
        source.sendSuccess(() -> Component.translatable("commands.disintegration.skill.granted_all",
                players.size()), true);
        // Returns the number of targets, not the number of skills taught.
        return players.size();
    }

    /**
     * Only directly learned ids are removed, so species skills survive a revoke and are not
     * counted.
     */
    private static int revoke(CommandSourceStack source, java.util.Collection<ServerPlayer> players, String id) {
        Skill skill = Skill.byId(id);
        if (skill == null) {
            source.sendFailure(Component.translatable("commands.disintegration.skill.unknown", id));
            return 0;
        }
        int count = 0;
        for (ServerPlayer player : players) {
            if (forget(player, skill)) {
                count++;
            }
        }
        int revoked = count;
        source.sendSuccess(() -> Component.translatable("commands.disintegration.skill.revoked",
                name(skill), revoked), true);
        return count;
    }

    /**
     * Acts on the command source's player and fails for a non-player source.
     */
    private static int useCommand(CommandSourceStack source, String id) throws CommandSyntaxException {
        Skill skill = Skill.byId(id);
        if (skill == null) {
            source.sendFailure(Component.translatable("commands.disintegration.skill.unknown", id));
            return 0;
        }
        ServerPlayer player = source.getPlayerOrException();
        if (!knows(player, skill)) {
            // A skill the player does not know is cast without checks or cost;
            // only the cooldown is started.
            if (skill.channel ? !SkillEffects.castChannelled(player, skill) : !SkillEffects.use(player, skill)) {
                // For a skill the player does not know, the alive, cooldown and cost checks are
                // bypassed and no magicules are charged. Only a cast that fired starts a cooldown.
                return 0;
            }
            int cooldown = SkillEffects.cooldownOverride >= 0 ? SkillEffects.cooldownOverride : skill.cooldown;
            // Handles the override the same way spend does, so the override of this cast does not
            // leak into the next one.
            SkillEffects.cooldownOverride = -1;
            startCooldown(player, skill, cooldown);
            return 1;
        }
        // Known skills take the normal path through use, with every check and charge.
        return use(player, skill) ? 1 : 0;
    }

    /** Refills the magicules and clears all cooldowns of each target. */
    private static int refill(CommandSourceStack source, java.util.Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            // fill sets the pool to the current maximum, and dropping the READY_AT entry makes
            // every skill ready.
            fill(player);
            READY_AT.remove(player.getUUID());
            // And the clients' overlays: slot cooldowns are also shown client-side.
            for (Skill skill : Skill.values()) {
                // A zero-length cooldown is sent for every skill so the client's slot overlay
                // clears as well.
                ServerPlayNetworking.send(player, new CooldownS2C(skill.id, 0));
            }
        }
        source.sendSuccess(() -> Component.translatable("commands.disintegration.skill.refilled", players.size()), true);
        return players.size();
    }

    private static int list(CommandSourceStack source, ServerPlayer player) {
        List<Skill> known = known(player);
        MutableComponent names = Component.empty();
        // Builds one comma-separated line of coloured names, in known() order.
        for (int i = 0; i < known.size(); i++) {
            if (i > 0) {
                names.append(", ");
            }
            names.append(name(known.get(i)));
        }
        source.sendSuccess(() -> Component.translatable("commands.disintegration.skill.list",
                player.getDisplayName(), known.size(), names,
                Math.round(magicules(player)), maxMagicules(player)), false);
        return known.size();
    }

    // ---- Types -----------------------------------------------------------------

    /** The bar: one skill id per slot, empty string for none, plus the learned skill ids. */
    public record Loadout(List<String> slots, List<String> learned) {
        /**
         * Four empty slots, matching SLOTS, and no learned ids. It is also what reset writes.
         */
        public static final Loadout EMPTY = new Loadout(List.of("", "", "", ""), List.of());

        /**
         * Both fields use fieldOf and so are required in saved data. Decoding does not pad the
         * slots; readers pad them to SLOTS.
         */
        public static final Codec<Loadout> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.listOf().fieldOf("slots").forGetter(Loadout::slots),
                Codec.STRING.listOf().fieldOf("learned").forGetter(Loadout::learned))
                .apply(i, Loadout::new));

        /**
         * The same two string lists in UTF-8, synced only to the owner through the attachment.
         */
        public static final StreamCodec<ByteBuf, Loadout> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), Loadout::slots,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), Loadout::learned,
                Loadout::new);

        public String slot(int i) {
            // Any out-of-range index, including a negative one, reads as an empty slot instead of
            // throwing.
            return i < 0 || i >= slots.size() ? "" : slots.get(i);
        }
    }

    /**
     * Mutable state of one hold, stored in CHANNELS under the player's UUID. Only the tick handler
     * raises ticks.
     */
    private static final class Channel {
        final Skill skill;
        final int slot;
        int ticks;

        Channel(Skill skill, int slot) {
            this.skill = skill;
            this.slot = slot;
        }
    }

    /** Server telling a client which skill is cooling, for the HUD. */
    public record CooldownS2C(String skill, int ticks) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CooldownS2C> TYPE =
                new CustomPacketPayload.Type<>(DisintegrationMod.id("skill_cooldown"));

        /**
         * The skill id is sent as a UTF-8 string and the length as a VarInt. refill sends 0 to
         * mark a skill as ready.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CooldownS2C> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, CooldownS2C::skill,
                ByteBufCodecs.VAR_INT, CooldownS2C::ticks,
                CooldownS2C::new);

        @Override
        public CustomPacketPayload.Type<CooldownS2C> type() {
            return TYPE;
        }
    }

    /** Client telling the server a bound key went down or up. */
    public record KeyC2S(int slot, boolean down) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<KeyC2S> TYPE =
                new CustomPacketPayload.Type<>(DisintegrationMod.id("skill_key"));

        /**
         * The slot is a VarInt that the server does not range-check; down is true on press and
         * false on release.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, KeyC2S> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, KeyC2S::slot,
                ByteBufCodecs.BOOL, KeyC2S::down,
                KeyC2S::new);

        @Override
        public CustomPacketPayload.Type<KeyC2S> type() {
            return TYPE;
        }
    }

    /** Slot assignment from the client; empty skill = clear the slot. */
    public record AssignC2S(int slot, String skill) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<AssignC2S> TYPE =
                new CustomPacketPayload.Type<>(DisintegrationMod.id("skill_assign"));

        /**
         * The skill id is looked up with Skill.byId on arrival, and the slot is range-checked in
         * assign.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AssignC2S> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, AssignC2S::slot,
                ByteBufCodecs.STRING_UTF8, AssignC2S::skill,
                AssignC2S::new);

        @Override
        public CustomPacketPayload.Type<AssignC2S> type() {
            return TYPE;
        }
    }
}
