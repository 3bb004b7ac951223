package com.pelvanor.tempest.world.realm.daemon;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.pelvanor.tempest.PelvanorTempest;

import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.entity.EntityTypeTest;

/**
 * Realm evolution: item entities lying in the Daemon Realm turn into another item once they
 * have soaked there long enough.
 *
 * <p>Rules come from the data file {@link #FILE} (a {@code rules} list of {@code from},
 * {@code to} and optional {@code seconds}, reloaded with the data packs) and from code via
 * {@link #register(Item, Item, int)}. A data rule for the same item wins over a code rule.
 */
public final class DaemonRealmEvolution {
    private DaemonRealmEvolution() {}

    public static final Identifier FILE = PelvanorTempest.id("daemon_realm/evolution.json");

    /**
     * The soaked ticks, on the item entity. Persistent, so a chunk reload or a server restart
     * does not reset a soak.
     */
    public static final AttachmentType<Integer> SOAKED = AttachmentRegistry.create(
            PelvanorTempest.id("daemon_soaked"), builder -> builder.persistent(Codec.INT));

    /** An evolution rule: which item becomes which, after how many ticks in the Realm. */
    public record Rule(Item from, Item to, int ticks) {}

    /** Rules registered from code. */
    private static final Map<Item, Rule> CODE = new ConcurrentHashMap<>();
    /** The data-driven rules, replaced on datapack reload. */
    private static volatile Map<Item, Rule> data = Map.of();

    /** The clock ticks this often, in game ticks. */
    static final int EVERY = 20;

    /**
     * Registers a from → to rule from code.
     * @param seconds the soak time in seconds, at least one
     */
    public static void register(Item from, Item to, int seconds) {
        // Seconds become ticks: 30 gives 600 ticks, and 0 or less counts as one second (20 ticks).
        // A second rule for the same item replaces the first.
        CODE.put(from, new Rule(from, to, Math.max(1, seconds) * EVERY));
    }

    /**
     * The rule for this item: the data rule if there is one, otherwise the code rule, or null.
     */
    public static Rule rule(Item item) {
        // Data rules take precedence over code rules.
        Rule r = data.get(item);
        return r != null ? r : CODE.get(item);
    }

    static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(DaemonRealmEvolution::load);
        // A reload replaces only the data rules. Code rules stay.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, manager, ok) -> load(server));
        ServerTickEvents.END_LEVEL_TICK.register(level -> {
            // ResourceKey instances are interned, so an identity check matches the Realm. The
            // clock runs once every EVERY game ticks.
            if (level.dimension() == DaemonRealm.LEVEL && level.getGameTime() % EVERY == 0) tick(level);
        });
    }

    /** Reads the evolution file. A missing file means no data rules. */
    static void load(MinecraftServer server) {
        // A fresh map is filled and swapped in at the end, so tick never sees a half-built set.
        Map<Item, Rule> out = new ConcurrentHashMap<>();
        Optional<Resource> res = server.getResourceManager().getResource(FILE);
        if (res.isPresent()) {
            try (Reader r = res.get().openAsReader()) {
                JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
                for (JsonElement e : root.getAsJsonArray("rules")) {
                    JsonObject o = e.getAsJsonObject();
                    Optional<Item> from = item(o.get("from").getAsString());
                    Optional<Item> to = item(o.get("to").getAsString());
                    if (from.isEmpty() || to.isEmpty()) {
                        // Rules naming unknown items are skipped.
                        HellGates.LOG.info("Daemon Realm evolution {} -> {}: item not in the game (yet), skipped",
                                o.get("from"), o.get("to"));
                        continue;
                    }
                    // The default is 600 seconds, which is 12000 ticks.
                    int seconds = o.has("seconds") ? o.get("seconds").getAsInt() : 600;
                    // A later entry for the same item replaces an earlier one.
                    out.put(from.get(), new Rule(from.get(), to.get(), Math.max(1, seconds) * EVERY));
                }
            } catch (Exception ex) {
                // Reading stops at the first error. Rules parsed before it still take effect.
                HellGates.LOG.error("{} could not be read", FILE, ex);
            }
        }
        data = out;
    }

    private static Optional<Item> item(String id) {
        // A malformed id and an unregistered id both give empty.
        Identifier key = Identifier.tryParse(id);
        return key == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(key);
    }

    /** One clock round: every item entity with a rule soaks a little more and evolves when done. */
    static void tick(ServerLevel level) {
        // With no rules at all, the entity scan is skipped.
        if (data.isEmpty() && CODE.isEmpty()) return;
        List<? extends ItemEntity> items = level.getEntities(EntityTypeTest.forClass(ItemEntity.class),
                e -> rule(e.getItem().getItem()) != null);
        for (ItemEntity e : items) {
            Rule r = rule(e.getItem().getItem());
            // The soak grows by EVERY per round. A 12000-tick rule evolves on round 600. A soak
            // carries over if the rule changes meanwhile.
            int soaked = e.getAttachedOrElse(SOAKED, 0) + EVERY;
            // Keep the item from despawning while it soaks.
            e.setExtendedLifetime();
            if (soaked < r.ticks()) {
                e.setAttached(SOAKED, soaked);
                continue;
            }
            // Soak done: turn the stack into the target item, keeping the count.
            e.setItem(new ItemStack(r.to(), e.getItem().getCount()));
            // The soak is cleared so that a rule for the target item starts from zero.
            e.removeAttached(SOAKED);
            e.setExtendedLifetime();
            // A null player means every nearby player hears the sound.
            level.playSound(null, e.getX(), e.getY(), e.getZ(),
                    SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 1.2f, 0.5f);
        }
    }
}
