/*
 * Turns one mob per cave lair into a stronger ruler, keeps a per-lair rest timer that decides when
 * a new ruler may appear, and sends a boss bar to players fighting a ruler. A caller passes a lair
 * and candidate spots to keep(); it looks for a living tagged ruler near the lair, then checks the
 * rest map on the level, and only then spawns a resident and crowns it. crown() attaches the RULER
 * marker, a lair-id tag and attribute modifiers, and adds the mob to the weak TRACKED set that
 * bars() walks each tick. register() must run for the load, unload, death and tick handlers to
 * work; fallen() and the unload handler write the rest end time into the overworld's map, keyed
 * "ruler" plus the lair id.
 */
package com.pelvanor.tempest.entity.cave;

import com.mojang.serialization.Codec;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.boss.BossBars;
import com.pelvanor.tempest.entity.beast.dragon.GroundDwellingDragon;
import com.pelvanor.tempest.world.gen.caverns.Lair;
import com.pelvanor.tempest.world.gen.caverns.LairKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

public final class LairRulers {

    /** the lair kind a mob rules, by serialized name */
    public static final AttachmentType<String> RULER = AttachmentRegistry.create(PelvanorTempest.id("lair_ruler"),
            b -> b.persistent(Codec.STRING).syncWith(ByteBufCodecs.STRING_UTF8, AttachmentSyncPredicate.all()));
    /** per-lair rest end times, by {@link #key} */
    public static final AttachmentType<Map<String, Long>> RESTS = AttachmentRegistry.create(PelvanorTempest.id("ruler_rests"),
            b -> b.persistent(Codec.unboundedMap(Codec.STRING, Codec.LONG)));
    /**
     * Marker stored in the rest map while a ruler is alive; keep() writes and tests the same -1L
     * as a literal.
     */
    public static final long ALIVE = -1L;
    /**
     * 1200 ticks, one minute at 20 ticks per second, the same amount the unload handler adds as
     * 1200L.
     */
    static final int LOST_REST = 1200;
    /**
     * One id shared by every ruler modifier, so modifier() can remove the old one before adding
     * the new and crowning twice replaces rather than stacks.
     */
    static final Identifier MOD = PelvanorTempest.id("lair_ruler");
    /**
     * Prefix of the lair-id tag; crown() and keep() build the same string inline, and lairIdOf()
     * parses the number after it.
     */
    public static final String TAG = "pelvanor_ruler_";
    /**
     * 144000 ticks is two hours at 20 ticks per second; the dragon hoard spec doubles it to
     * 288000.
     */
    static final int LONG_REST = 144000;

    /**
     * A lair's ruler: how much stronger it is than an ordinary resident of
     * its kind, how long its lair rests after it dies, and its moves.
     *
     * @param lair    which den
     * @param scale   size multiplier
     * @param health  max health multiplier
     * @param damage  attack damage multiplier
     * @param armor   flat armor points
     * @param rest    ticks before it can come back after dying
     * @param crown   crown colour, RGB
     * @param aura    aura colour, RGB
     * @param crownPx crown size
     * @param moves   moves from {@link RulerMoves}
     * @param dress   applied to the mob when it is crowned
     * @param busy    whether the mob is in the middle of an action
     */
    public record Spec(LairKind lair, double scale, double health, double damage,
                       double armor, int rest, int crown, int aura, float crownPx,
                       List<RulerMoves.Move> moves, Consumer<Mob> dress,
                       Predicate<Mob> busy) {

        /** translation key for the name and the boss bar */
        public String title() {
            // The lair kind's serialized name is appended, so each kind gets its own key under the
            // same prefix.
            return "ruler.pelvanor_tempest." + lair.getSerializedName();
        }

        /** the ruler's own loot table */
        public ResourceKey<LootTable> loot() {
            // Resolves to entities/ruler/ plus the serialized name in the mod's namespace.
            return ResourceKey.create(Registries.LOOT_TABLE,
                    PelvanorTempest.id("entities/ruler/" + lair.getSerializedName()));
        }
    }

    /**
     * Shared no-op dress for specs that change nothing on the mob when it is crowned.
     */
    private static final java.util.function.Consumer<Mob> NONE = m -> {};
    /**
     * Shared busy test for specs whose mob is never reported as busy.
     */
    private static final java.util.function.Predicate<Mob> NEVER = m -> false;

    /**
     * Filled only by the static block; a kind with no entry makes keep() return null and crown()
     * do nothing.
     */
    public static final Map<LairKind, Spec> SPECS = new EnumMap<>(LairKind.class);
    /**
     * Holds one item for every LairKind value, including kinds with no spec.
     */
    public static final Map<LairKind, net.minecraft.world.item.Item> TROPHIES;

    /** rulers whose boss bars get sent, weak so unloaded mobs drop out */
    static final Set<net.minecraft.world.entity.Mob> TRACKED;

    /** the bar shows within this range, and for this many ticks after the last hit */
    static final double BAR_RANGE = 96.0;
    /**
     * 200 ticks, ten seconds at 20 ticks per second.
     */
    static final int BAR_HOLD = 200;

    static {
        // Worked example: scale 1.6 becomes a SCALE modifier of 0.6 on the base, so a base of 1
        // ends at 1.6; health 3.0 adds 2.0 times base max health, tripling it.
        spec(new Spec(LairKind.BAT_ROOST, 1.6, 3.0, 1.6, 4, LONG_REST, 0xFFB238, 0xE07A2A, 3F,
                List.of(RulerMoves.ROOST_CALL, RulerMoves.SONIC_STORM),
                m -> { if (m instanceof GiantBat b) b.roost(); },
                m -> m instanceof GiantBat b && b.busy()));

        spec(new Spec(LairKind.SERPENT_DEN, 1.3, 2.5, 1.5, 6, LONG_REST, 0xFFD25A, 0x8A5AD8, 6F,
                List.of(RulerMoves.COIL_LASH, RulerMoves.VENOM_MIRE),
                NONE, m -> m instanceof TempestSerpent s && s.busy()));

        // The only spec with a doubled rest; its busy test is NEVER while its dress calls
        // crownLook().
        spec(new Spec(LairKind.DRAGON_HOARD, 1.25, 2.0, 1.4, 6, LONG_REST * 2, 0xFFB43A, 0xFF7A2A, 5F,
                List.of(RulerMoves.HOARD_QUAKE, RulerMoves.RULER_ROAR),
                m -> { if (m instanceof GroundDwellingDragon d) d.crownLook(); },
                NEVER));

        spec(new Spec(LairKind.SPIDER_CHASM, 1.5, 3.0, 1.6, 4, LONG_REST, 0xE8E4FF, 0x6A5AD8, 4F,
                List.of(RulerMoves.RULER_ROAR, RulerMoves.QUAKE), NONE, NEVER));

        spec(new Spec(LairKind.CENTIPEDE_WARREN, 1.3, 2.5, 1.5, 4, LONG_REST, 0xD8FF6A, 0x7AA82A, 4F,
                List.of(RulerMoves.PARALYSIS_FOG, RulerMoves.TUNNEL_BURST), NONE, m -> m instanceof EvilCentipede c && c.busy()));

        spec(new Spec(LairKind.ARMORSAURUS_HERD, 1.4, 3.0, 1.5, 8, LONG_REST, 0xFFD27A, 0xA0602A, 4F,
                List.of(RulerMoves.HERD_CHARGE, RulerMoves.QUAKE), NONE, m -> m instanceof Armorsaurus a && a.charging()));

        spec(new Spec(LairKind.ANT_HIVE, 1.4, 3.0, 1.5, 6, LONG_REST, 0xFFE07A, 0xC8902A, 4F,
                List.of(RulerMoves.RULER_ROAR, RulerMoves.QUAKE), NONE, NEVER));

        spec(new Spec(LairKind.GRAVE_LIZARD_PASTURE, 1.3, 2.5, 1.5, 6, LONG_REST, 0xE8D8B0, 0x8A7A60, 5F,
                List.of(RulerMoves.ROCK_SPIT, RulerMoves.ROCK_SHED), NONE, NEVER));

        // Trophy items are registered when this class is first loaded, so that load has to happen
        // while the item registry still accepts entries.
        TROPHIES = new EnumMap<>(LairKind.class);
        for (LairKind k : LairKind.values()) {
            ResourceKey<net.minecraft.world.item.Item> key =
                    ResourceKey.create(Registries.ITEM, PelvanorTempest.id(trophyId(k)));
            // Each trophy is rare, stacks to 16, and is stored under the id from trophyId().
            TROPHIES.put(k, Registry.register(BuiltInRegistries.ITEM, key,
                    new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()
                            .setId(key).rarity(Rarity.RARE).stacksTo(16))));
        }

        // Weak keys let the garbage collector drop mobs that nothing else references; the set is
        // not synchronized and is used from server event callbacks.
        TRACKED = Collections.newSetFromMap(new WeakHashMap<>());
    }

    private LairRulers() {}

// --- lookups ---------------------------------------------------------------

    private static void spec(Spec s) {
        SPECS.put(s.lair(), s);
    }

    public static String trophyId(LairKind k) {
        return k.getSerializedName() + "_ruler_trophy";
    }

    /** which ruler a mob is, null if it isn't one */
    public static @Nullable LairKind rulerOf(Entity e) {
        // Linear scan over all kinds; an attached name that matches none gives null.
        String id = e.getAttached(RULER);
        if (id == null) return null;
        for (LairKind k : LairKind.values()) if (k.getSerializedName().equals(id)) return k;
        return null;
    }

    public static boolean isRuler(Entity e) {
        // Tests only that the attachment is present, so a mob whose name matches no kind still
        // counts here while rulerOf() returns null.
        return e.hasAttached(RULER);
    }

    public static @Nullable Spec spec(Entity e) {
        LairKind k = rulerOf(e);
        return k == null ? null : SPECS.get(k);
    }

    public static @Nullable EntityType<?> residentType(LairKind k) {
        // Looks up the kind's species name in the mod's namespace; null if no entity type is
        // registered under it.
        return BuiltInRegistries.ENTITY_TYPE.getOptional(PelvanorTempest.id(k.species())).orElse(null);
    }

// --- keep ------------------------------------------------------------------

    /** key of a lair in the rest map */
    public static String key(Lair lair) {
        // The unload handler and fallen() build the same "ruler" plus id string inline.
        return "ruler" + lair.id();
    }

    /** when the rest is up, null if there isn't one */
    public static @Nullable Long restOf(ServerLevel level, Lair lair) {
        // A level with no attachment yet reads as an empty map, so the answer is null.
        return level.getAttachedOrElse(RESTS, Map.<String, Long>of()).get(key(lair));
    }

    public static void setRest(ServerLevel level, String key, @Nullable Long until) {
        // Copies into a new HashMap because the default from Map.of() cannot be modified, and
        // setting a fresh map writes the change back to the attachment.
        Map<String, Long> m = new java.util.HashMap<>(level.getAttachedOrElse(RESTS, Map.of()));
        // A null until clears the lair's entry entirely.
        if (until == null) m.remove(key); else m.put(key, until);
        level.setAttached(RESTS, m);
    }

    /** null when there's a ruler, a rest running, or nowhere to put it */
    public static @Nullable Mob keep(ServerLevel level, Lair lair, List<BlockPos> spots,
                                     java.util.function.Predicate<BlockPos> clear) {
        // Both the spec and the resident type must exist, or no ruler can be made.
        Spec spec = SPECS.get(lair.kind());
        EntityType<?> type = residentType(lair.kind());
        if (spec == null || type == null) return null;

        String key = key(lair);
        // Same tag that crown() adds, so it matches only this lair's ruler, not rulers of other
        // lairs of the same kind.
        String tag = "pelvanor_ruler_" + lair.id();

        // this lair's ruler is still around
        AABB box = lair.bounds().inflate(BAR_RANGE);
        // Searches the lair bounds grown by 96 blocks on every side for a living entity of the
        // resident type carrying this lair's tag.
        if (!level.getEntities((Entity) null, box, candidate -> candidate.isAlive()
                && candidate.getType() == type && candidate.entityTags().contains(tag)).isEmpty()) {
            // Compares with equals because restOf() may return null; the ALIVE marker is written
            // only when it is not already stored.
            if (!Long.valueOf(-1L).equals(restOf(level, lair))) setRest(level, key, -1L);
            return null;
        }

        Long rest = restOf(level, lair);
        // Example: a ruler dies at game time 10000 with LONG_REST, storing 154000; at time 153999
        // this returns null, and at 154000 spawning goes ahead.
        if (rest != null && (rest == -1L || level.getGameTime() < rest)) return null;

        // The heart is tried first, then the given spots in order; the first spot that yields a
        // mob wins.
        List<BlockPos> at = new ArrayList<>();
        at.add(lair.heart());
        at.addAll(spots);
        for (BlockPos s : at) {
            // The caller's predicate decides which spots are usable.
            if (!clear.test(s)) continue;
            // A spot with no floor for this type is skipped.
            BlockPos floor = CaveDens.floor(level, type, s);
            if (floor == null) continue;
            Entity e = type.spawn(level, floor, EntitySpawnReason.NATURAL);
            // Drops the roamer tag from the new entity before it is crowned.
            if (e != null) e.removeTag("pelvanor_tempest.roamer");
            if (e instanceof Mob m) {
                crown(m, lair.kind(), lair.id());
                // Marks the lair as having a living ruler so later calls stop at the rest check.
                setRest(level, key, -1L);
                return m;
            }
            // A spawned entity that is not a Mob cannot be crowned, so it is discarded and the
            // next spot is tried.
            if (e != null) e.discard();
        }
        return null;
    }

    /**
     * Makes a mob the ruler of the given lair.
     */
    public static void crown(Mob m, LairKind kind, long lairId) {
        // Kinds without a spec leave the mob unchanged.
        Spec spec = SPECS.get(kind);
        if (spec == null) return;

        m.setAttached(RULER, kind.getSerializedName());
        m.addTag("pelvanor_ruler_" + lairId);

        // mini-boss music
        com.pelvanor.tempest.music.TempestMusic.markMiniBoss(m, true);

        // ADD_MULTIPLIED_BASE adds amount times base, so spec 1.3 is passed as 0.3 and gives 1.3
        // times the base.
        modifier(m, Attributes.SCALE, spec.scale() - 1, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(m, Attributes.MAX_HEALTH, spec.health() - 1, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(m, Attributes.ATTACK_DAMAGE, spec.damage() - 1, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Armor is a flat addition of the spec's points, not a multiplier.
        modifier(m, Attributes.ARMOR, spec.armor(), AttributeModifier.Operation.ADD_VALUE);
        // Every ruler gets a flat 0.3 extra knockback resistance.
        modifier(m, Attributes.KNOCKBACK_RESISTANCE, 0.3, AttributeModifier.Operation.ADD_VALUE);

        // Max health has just risen, so health is refilled to the new maximum instead of staying
        // at the old value.
        m.setHealth(m.getMaxHealth());
        // same key the boss bar uses
        m.setCustomName(Component.translatable(spec.title()));
        // never despawns
        m.setPersistenceRequired();
        // Dress runs after the attributes are set.
        spec.dress().accept(m);

        // Only mobs in a server level join the boss-bar set.
        if (m.level() instanceof ServerLevel) {
            TRACKED.add(m);
        }
    }

    private static void modifier(Mob m, Holder<Attribute> attr, double amount, AttributeModifier.Operation op) {
        AttributeInstance a = m.getAttribute(attr);
        // Mobs without this attribute are left unchanged.
        if (a == null) return;
        a.removeModifier(MOD);
        a.addPermanentModifier(new AttributeModifier(MOD, amount, op));
    }

    /** the lair id from the ruler tag, null if there is none */
    static @Nullable Long lairIdOf(Entity e) {
        // The first tag with the prefix decides; a non-numeric suffix returns null without looking
        // at later tags. Example: "pelvanor_ruler_42" gives 42.
        for (String t : e.entityTags()) {
            if (t.startsWith(TAG)) try {
                return Long.parseLong(t.substring(TAG.length()));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

// --- hooks -------------------------------------------------------------------

    /**
     * Hooks the rulers into the entity, death, tick, lifecycle and creative
     * tab events.
     */
    public static void register() {
        // the trophies are registered in the static block
        TROPHIES.size();

        // crown() is not run again when a ruler loads from disk or a reloaded chunk, so this puts
        // it back into the weak set.
        ServerEntityEvents.ENTITY_LOAD.register((e, level) -> {
            if (e instanceof Mob m && isRuler(m)) TRACKED.add(m);
        });

        ServerEntityEvents.ENTITY_UNLOAD.register((e, level) -> {
            if (!(e instanceof Mob m) || !isRuler(m)) return;
            TRACKED.remove(m);

            // Returns for a null reason, a kill (fallen() handles deaths), chunk or player
            // unloads, and dying mobs; any other removal, such as being discarded, starts a short
            // rest.
            Entity.RemovalReason why = m.getRemovalReason();
            if (why == null || why == Entity.RemovalReason.KILLED || why == Entity.RemovalReason.UNLOADED_TO_CHUNK
                    || why == Entity.RemovalReason.UNLOADED_WITH_PLAYER || m.isDeadOrDying()) return;

            // The id comes from the tag; the rest is written to the overworld's map, 1200 ticks
            // past this level's game time.
            Long id = lairIdOf(m);
            if (id == null) return;
            // removed without dying, short rest
            setRest(level.getServer().overworld(), "ruler" + id, level.getGameTime() + 1200L);
        });

        // Deaths go to fallen(), which filters out mobs that are not rulers.
        ServerLivingEntityEvents.AFTER_DEATH.register(LairRulers::fallen);

        // Both handlers run at the end of each level's tick, moves first, then bars.
        ServerTickEvents.END_LEVEL_TICK.register(RulerMoves::tick);
        ServerTickEvents.END_LEVEL_TICK.register(LairRulers::bars);

        // Static state outlives a server, so moves and tracked rulers are cleared when one stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {RulerMoves.clear(); TRACKED.clear();});

        // Adds every trophy to the mod's creative tab.
        CreativeModeTabEvents.modifyOutputEvent(
                ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_items"))
        ).register(out -> TROPHIES.values().forEach(out::accept));
    }

    /**
     * Every 5 ticks, sends the bar of each tracked ruler to the players in
     * range who are fighting it.
     */
    private static void bars(ServerLevel level) {
        // Runs on ticks where this level's game time is a multiple of 5.
        if (level.getGameTime() % 5 != 0) return;
        if (TRACKED.isEmpty()) return;

        for (Mob m : TRACKED) {
            // TRACKED holds rulers of every level, so rulers in other levels are skipped here, as
            // are removed or dead ones.
            if (m.isRemoved() || !m.isAlive() || m.level() != level) continue;
            Spec spec = spec(m);
            if (spec == null) continue;

            BossBars.BarS2C bar = null;
            for (ServerPlayer p : level.players()) {
                if (p.isSpectator()) continue;
                // Compares squared distances: 96 squared is 9216.
                if (p.distanceToSqr(m) > BAR_RANGE * BAR_RANGE) continue;
                // Players whose client cannot receive the payload are skipped.
                if (!ServerPlayNetworking.canSend(p, BossBars.BarS2C.TYPE)) continue;

                // only players in the fight see it
                boolean fight = m.getTarget() == p
                        || m.getLastHurtByPlayer() == p
                                && m.tickCount - m.getLastHurtByMobTimestamp() < BAR_HOLD
                        || p.getLastHurtByMob() == m
                                && p.tickCount - p.getLastHurtByMobTimestamp() < BAR_HOLD;
                // A player counts when the ruler targets them, hurt it within the last 200 ticks,
                // or was hurt by it within the last 200 ticks.
                if (!fight) continue;

                // The packet is built once per ruler per pass and only if someone is fighting it,
                // then sent to each of those players.
                if (bar == null) {
                    // Health fraction, e.g. 150 of 300 gives 0.5; the divisor is at least 1 so a
                    // zero max health cannot divide by zero.
                    bar = new BossBars.BarS2C(m.getId(), spec.title(),
                            "", "", "", "",
                            m.getHealth() / Math.max(1F, m.getMaxHealth()),
                            0, 1, "", -1F, (byte) 1, false);
                }
                ServerPlayNetworking.send(p, bar);
            }
        }
    }

    /**
     * Drops the ruler's loot table and starts its lair's rest.
     */
    private static void fallen(LivingEntity e, DamageSource source) {
        // Only mobs in a server level with a ruler spec are handled.
        if (!(e instanceof Mob m) || !(m.level() instanceof ServerLevel level)) return;
        Spec spec = spec(m);
        if (spec == null) return;

        // Dead rulers stop getting bars at once instead of waiting for the weak set to drop them.
        TRACKED.remove(m);

        // Loot is dropped only when the mob-drops game rule is on.
        if (level.getGameRules().get(GameRules.MOB_DROPS)) {
            // Counts as a player kill when the killer is a player or a player hurt the mob last.
            m.dropFromLootTable(level, source, source.getEntity() instanceof Player || m.getLastHurtByPlayer() != null, spec.loot());
        }

        // The rest end is this level's game time plus the spec's rest, stored in the overworld's
        // map.
        Long id = lairIdOf(m);
        if (id != null) setRest(level.getServer().overworld(), "ruler" + id, level.getGameTime() + spec.rest());
    }

// --- debug -----------------------------------------------------------------

    /** one line per spec */
    public static List<String> describe() {
        // Example line for the bat roost spec: its serialized name, then " x1.6 2 moves".
        List<String> out = new ArrayList<>();
        for (Spec s : SPECS.values()) {
            out.add(s.lair().getSerializedName() + " x" + s.scale() + " " + s.moves().size() + " moves");
        }
        return out;
    }
}
