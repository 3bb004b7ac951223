/*
 * Keeps each player's timed skill effects in two static stores shared by every player: BUFFS holds
 * each applied attribute modifier with its expiry game time, and STATES holds, per player, the
 * game time until which each skill counts as active. add applies a modifier, records it and marks
 * the skill; start marks a skill with no modifier. tick must run each server tick so expired or
 * orphaned buffs are taken off. stop, stopAll, forget and clear end effects early, at the scope of
 * one skill, one player, one absent player or everyone.
 */
package com.pelvanor.disintegration.skill;

import com.pelvanor.disintegration.DisintegrationMod;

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
 * Timed player buffs: transient attribute modifiers tagged per skill, plus
 * the game time until which each skill counts as active for each player.
 */
public final class Buffs {

    /**
     * One modifier on one player's attribute; tick removes it once game time reaches until.
     */
    private record Buff(UUID player, Holder<Attribute> attribute, Identifier id, long until) {}

    /**
     * Holds one entry per player and modifier id, because add drops any matching entry before
     * adding the new one.
     */
    private static final List<Buff> BUFFS = new ArrayList<>();
    /**
     * Read by active; each value is the game time at which that skill stops counting as active.
     */
    private static final Map<UUID, EnumMap<Skill, Long>> STATES = new HashMap<>();

    private Buffs() {}

    static void add(ServerPlayer player, Skill skill, int index,
            Holder<Attribute> attribute, double amount,
            AttributeModifier.Operation op, int ticks) {
        AttributeInstance instance = player.getAttribute(attribute);
        // A player without this attribute gets no modifier and no record, and the skill is not
        // marked active either.
        if (instance == null) return;
        // Damage, armour and health buffs scale with the caster's mastery of the skill.
        boolean grows = attribute == Attributes.ATTACK_DAMAGE
                || attribute == Attributes.ARMOR
                || attribute == Attributes.ARMOR_TOUGHNESS
                || attribute == Attributes.MAX_HEALTH;
        // Only positive amounts scale: at rank 2 the factor is 1.3, so +4 armour becomes +5.2,
        // while a penalty such as -2 stays -2.
        if (grows && amount > 0) amount *= Mastery.support(Mastery.rank(player, skill));
        // The id depends only on skill and index, so one skill can hold several modifiers, and
        // recasting reuses the same ids.
        Identifier id = DisintegrationMod.id("skill/" + skill.id + "/" + index);
        // Takes off a modifier of the same id left by an earlier cast, so a recast refreshes the
        // buff instead of stacking it.
        instance.removeModifier(id);
        instance.addTransientModifier(new AttributeModifier(id, amount, op));
        long until = player.level().getGameTime() + ticks;
        BUFFS.removeIf(b -> b.player().equals(player.getUUID()) && b.id().equals(id));
        BUFFS.add(new Buff(player.getUUID(), attribute, id, until));
        // Scale changes the player's size, so their dimensions are recomputed at once.
        if (attribute == Attributes.SCALE) player.refreshDimensions();
        mark(player, skill, ticks);
    }

    /** For lasting effects that are not attribute modifiers. */
    static void start(ServerPlayer player, Skill skill, int ticks) {
        mark(player, skill, ticks);
    }

    private static void mark(ServerPlayer player, Skill skill, int ticks) {
        // Merging with max keeps the later expiry: a skill marked active until tick 1200 stays so
        // if a new mark would end it at 1100.
        STATES.computeIfAbsent(player.getUUID(), u -> new EnumMap<>(Skill.class))
                .merge(skill, player.level().getGameTime() + ticks, Math::max);
    }

    static void stop(ServerPlayer player, Skill skill) {
        SkillMoves.endLasting(player, skill);
        EnumMap<Skill, Long> p = STATES.get(player.getUUID());
        if (p != null) p.remove(skill);
        // Iterates a copy because remove takes entries out of BUFFS.
        for (Buff b : List.copyOf(BUFFS)) {
            if (b.player().equals(player.getUUID())
                    && b.id().getPath().startsWith("skill/" + skill.id + "/"))
                remove(player, b);
        }
    }

    public static boolean active(Player player, Skill skill) {
        EnumMap<Skill, Long> p = STATES.get(player.getUUID());
        Long until = p == null ? null : p.get(skill);
        // The comparison is strict, so a skill stops counting as active on the very tick its
        // stored time is reached.
        return until != null && until > player.level().getGameTime();
    }

    private static void remove(ServerPlayer player, Buff buff) {
        BUFFS.remove(buff);
        AttributeInstance instance = player.getAttribute(buff.attribute());
        // The modifier may already be gone, so it is removed and dimensions refreshed only when it
        // is still on the player.
        if (instance != null && instance.hasModifier(buff.id())) {
            instance.removeModifier(buff.id());
            if (buff.attribute() == Attributes.SCALE) player.refreshDimensions();
        }
    }

    static void clear() {
        // Drops the records only and takes no modifiers off any player.
        BUFFS.clear();
        STATES.clear();
    }

    /** Ends every lasting effect and buff the player has. */
    static void stopAll(ServerPlayer player) {
        SkillMoves.endAllLasting(player);
        STATES.remove(player.getUUID());
        for (Buff b : List.copyOf(BUFFS)) {
            if (b.player().equals(player.getUUID())) remove(player, b);
        }
    }

    static void forget(UUID player) {
        SkillMoves.forgetLasting(player);
        // Only the UUID is known here, so the records are dropped without touching any entity's
        // attributes.
        BUFFS.removeIf(b -> b.player().equals(player));
        STATES.remove(player);
    }

    /** Removes expired buffs and those of offline or dead players. */
    static void tick(MinecraftServer server) {
        for (Buff b : List.copyOf(BUFFS)) {
            ServerPlayer player = server.getPlayerList().getPlayer(b.player());
            // A player who is not online has no instance to edit, so only the record is dropped.
            if (player == null) { BUFFS.remove(b); continue; }
            // Kept while unexpired and the player is alive; a dead player loses the buff at once.
            if (player.level().getGameTime() < b.until() && player.isAlive()) continue;
            remove(player, b);
        }
        // Every 100 server ticks, skill states of players no longer online are pruned.
        if (server.getTickCount() % 100 == 0) {
            STATES.entrySet().removeIf(e ->
                    server.getPlayerList().getPlayer(e.getKey()) == null);
        }
    }
}
