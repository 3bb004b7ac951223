package com.pelvanor.tempest.skill;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.species.GrowthRoom;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Transient modifiers and cast states on a timer.
 *
 * Skills need to change player stats for a while and then give them back.
 * This owns all of it. Apply a buff, give it a duration, it comes off on
 * time. Also owns the cast-state timers that tell whether a skill is running.
 */
public final class Buffs {

    /** One timed stat change. Kept so it can be removed when the clock runs out. */
    private record Buff(UUID player, Holder<Attribute> attribute, Identifier id, long until) {}

    /**
     * These are shared across all players. Entries are told apart by player UUID.
     */
    private static final List<Buff> BUFFS = new ArrayList<>();
    private static final Map<UUID, EnumMap<Skill, Long>> STATES = new HashMap<>();

    private Buffs() {}

    /**
     * Apply a stat change that fades on its own after {@code ticks}.
     *
     * Positive attack, armor, toughness and max-health amounts are scaled by
     * the skill's mastery support. A positive scale change also fits the
     * player into the space around them.
     */
    static void add(ServerPlayer player, Skill skill, int slot, Holder<Attribute> attribute,
                    double amount, AttributeModifier.Operation op, int ticks) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;

        // Only these stats grow with mastery.
        boolean grows = (attribute == Attributes.ATTACK_DAMAGE
                || attribute == Attributes.ARMOR
                || attribute == Attributes.ARMOR_TOUGHNESS
                || attribute == Attributes.MAX_HEALTH);
        // Negative amounts on these stats are never scaled, so a penalty stays at its authored
        // size.
        if (grows && amount > 0) {
            double support = Mastery.support(Mastery.rank(player, skill));
            amount *= support;
        }

        // The id is unique per skill and slot. stop() finds a skill's buffs by the "skill/<id>/"
        // prefix, so the id format and that prefix must match.
        Identifier id = PelvanorTempest.id("skill/" + skill.id + "/" + slot);
        // Removing the old modifier first lets a re-cast replace it. Adding a modifier whose id is
        // already applied throws.
        instance.removeModifier(id);
        instance.addTransientModifier(new AttributeModifier(id, amount, op));
        long until = player.level().getGameTime() + ticks;

        // Replace a buff with the same id rather than stacking: re-casting
        // refreshes the duration.
        BUFFS.removeIf(b -> b.player().equals(player.getUUID()) && b.id().equals(id));
        BUFFS.add(new Buff(player.getUUID(), attribute, id, until));

        // A scale change needs the hitbox recomputed.
        if (attribute == Attributes.SCALE) {
            player.refreshDimensions();
            if (amount > 0) GrowthRoom.fit(player);
        }

        mark(player, skill, ticks);
    }

    /** Record that a skill is active for {@code ticks} without tying it to a timed modifier. */
    static void start(ServerPlayer player, Skill skill, int ticks) {
        mark(player, skill, ticks);
    }

    /** Keep the later deadline. */
    private static void mark(ServerPlayer player, Skill skill, int ticks) {
        // A shorter re-cast never cuts a running state short. If the state runs until tick 500 and
        // the skill is re-cast at tick 400 for 50 ticks, the deadline stays 500.
        STATES.computeIfAbsent(player.getUUID(), uuid -> new EnumMap<>(Skill.class))
              .merge(skill, player.level().getGameTime() + ticks, Math::max);
    }

    /** End a skill early — used by skills whose effect runs until you turn it off. */
    static void stop(ServerPlayer player, Skill skill) {
        // The skill's lasting effect ends with it.
        SkillMoves.endLasting(player, skill);
        EnumMap<Skill, Long> states = STATES.get(player.getUUID());
        if (states != null) states.remove(skill);

        // This walks a copy because remove() deletes from BUFFS.
        for (Buff buff : List.copyOf(BUFFS)) {
            if (buff.player().equals(player.getUUID())
                    && buff.id().getPath().startsWith("skill/" + skill.id + "/")) {
                remove(player, buff);
            }
        }
    }

    /** Is this skill currently running? */
    public static boolean active(Player player, Skill skill) {
        EnumMap<Skill, Long> states = STATES.get(player.getUUID());
        Long until = states == null ? null : states.get(skill);
        // The state counts as over at exactly the deadline tick, the same point at which tick()
        // lifts a buff.
        return until != null && until > player.level().getGameTime();
    }

    private static void remove(ServerPlayer player, Buff buff) {
        BUFFS.remove(buff);
        AttributeInstance instance = player.getAttribute(buff.attribute());
        // Removal and the hitbox refresh happen only if the modifier is still applied.
        if (instance != null && instance.hasModifier(buff.id())) {
            instance.removeModifier(buff.id());
            if (buff.attribute() == Attributes.SCALE) player.refreshDimensions();
        }
    }

    /** Drop every tracked buff and cast state. */
    static void clear() {
        BUFFS.clear();
        STATES.clear();
    }

    /**
     * End every skill of one player — lasting effects, cast states and every
     * timed modifier.
     */
    static void stopAll(ServerPlayer player) {
        SkillMoves.endAllLasting(player);
        STATES.remove(player.getUUID());
        for (Buff buff : List.copyOf(BUFFS)) {
            if (buff.player().equals(player.getUUID())) remove(player, buff);
        }
    }

    /**
     * Disconnecting: forget the player's lasting effects, timed buffs and
     * cast states without touching attributes.
     */
    static void forget(UUID player) {
        SkillMoves.forgetLasting(player);
        // Attributes are left alone because the modifiers were added as transient.
        BUFFS.removeIf(b -> b.player().equals(player));
        STATES.remove(player);
    }

    /** Count timers down and lift buffs whose time is up. */
    static void tick(MinecraftServer server) {
        for (Buff buff : List.copyOf(BUFFS)) {
            ServerPlayer player = server.getPlayerList().getPlayer(buff.player());
            // An offline player's attributes can't be reached, so only the tracking entry goes.
            if (player == null) {
                // Player is offline; drop the entry.
                BUFFS.remove(buff);
                continue;
            }
            // A dead player loses every buff, whatever time is left.
            if (player.level().getGameTime() >= buff.until() || !player.isAlive()) {
                remove(player, buff);
            }
        }
        // Maps stop growing with every player who ever cast anything.
        if (server.getTickCount() % 100 == 0) {
            STATES.entrySet().removeIf(e ->
                    server.getPlayerList().getPlayer(e.getKey()) == null);
        }
    }
}
