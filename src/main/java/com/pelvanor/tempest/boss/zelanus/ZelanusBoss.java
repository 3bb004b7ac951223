/*
 * Creates and registers, as static fields, the Zelanus, Peliod and brood cluster entity types,
 * their sounds, damage-type keys, drop items, spawn eggs and the brood throne block with its block
 * item, all at class load. register() then adds default attributes, creative-tab entries and a
 * server tick hook. Once a second that hook makes sure the Otherworld hive exists when a player is
 * near it, then lets the first survival player inside the wake cylinder summon the boss from an
 * unspent, idle throne. The persistent HIVE_PLACED attachment on the Otherworld level is the state
 * shared by tick and ensureHive, so the placement check stops after it succeeds once.
 */
package com.pelvanor.tempest.boss.zelanus;

import com.mojang.serialization.Codec;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.TempestSoundTypes;
import com.pelvanor.tempest.boss.BossPart;
import com.pelvanor.tempest.world.realm.other.Otherworld;
import com.pelvanor.tempest.world.realm.other.SealedPalaceStructure;

import java.util.function.Function;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the Zelanus / Peliod boss fight: its entities, damage types, sounds, items, the brood
 * throne, and the Otherworld hive that holds the throne.
 */
public final class ZelanusBoss {
    /**
     * No instances are made; every member is static and works on the registries or the passed
     * level.
     */
    private ZelanusBoss() {
    }

    public static final Identifier ZELANUS_ID = PelvanorTempest.id("zelanus");
    public static final Identifier PELIOD_ID = PelvanorTempest.id("peliod");

    // The fight's arena in the Otherworld.
    public static final BlockPos THRONE = new BlockPos(0, 118, -150);
    /** Surface Y of the arena floor (the throne sits 4 below it). */
    public static final int FLOOR_Y = 122;
    public static final double PIT_RADIUS = 7.0;
    public static final double FLOOR_RADIUS = 34.0;
    /**
     * The gate lies at floor height, 22 blocks toward positive Z from the throne's Z of -150.
     */
    public static final BlockPos GATE = new BlockPos(0, FLOOR_Y, -128);
    /** The throne summons when a player comes within this horizontal distance of it. */
    public static final double WAKE_RADIUS = 30.0;
    /**
     * Vertical half-span of the wake zone, measured from the throne top at Y 119, so only players
     * between Y 99 and Y 139 count.
     */
    public static final double WAKE_HEIGHT = 20.0;

    /** The centre of the top face of the throne block. */
    public static Vec3 throneTop(BlockPos throne) {
        // For THRONE at (0, 118, -150) this gives (0.5, 119, -149.5), the point that both the hive
        // check and the wake check measure distance from.
        return new Vec3(throne.getX() + 0.5, throne.getY() + 1, throne.getZ() + 0.5);
    }

    // Damage types (data/.../damage_type/).
    public static final ResourceKey<DamageType> VIRUS = ResourceKey.create(Registries.DAMAGE_TYPE,
            PelvanorTempest.id("zelanus_virus"));
    public static final ResourceKey<DamageType> DRAIN = ResourceKey.create(Registries.DAMAGE_TYPE,
            PelvanorTempest.id("zelanus_drain"));
    public static final ResourceKey<DamageType> GRIT = ResourceKey.create(Registries.DAMAGE_TYPE,
            PelvanorTempest.id("peliod_grit"));
    public static final ResourceKey<DamageType> SPACE = ResourceKey.create(Registries.DAMAGE_TYPE,
            PelvanorTempest.id("peliod_space"));
    public static final ResourceKey<DamageType> METEOR = ResourceKey.create(Registries.DAMAGE_TYPE,
            PelvanorTempest.id("peliod_meteor"));

    /**
     * Each type is built and registered through entity(), which names it from the given string;
     * clientTrackingRange is counted in chunks.
     */
    public static final EntityType<Zelanus> ZELANUS = entity("zelanus", EntityType.Builder
            .of(Zelanus::new, MobCategory.MONSTER)
            .sized(1.3f, 3.2f)
            .eyeHeight(2.9f)
            .fireImmune()
            .clientTrackingRange(12));
    /**
     * updateInterval(1) sends Peliod's position to clients every tick, unlike the other two types,
     * which keep the builder's default interval.
     */
    public static final EntityType<Peliod> PELIOD = entity("peliod", EntityType.Builder
            .of(Peliod::new, MobCategory.MONSTER)
            .sized(3.6f, 4.9f)
            .eyeHeight(3.6f)
            .fireImmune()
            .clientTrackingRange(14)
            .updateInterval(1));
    public static final EntityType<BroodCluster> BROOD_CLUSTER = entity("brood_cluster", EntityType.Builder
            .of(BroodCluster::new, MobCategory.MONSTER)
            .sized(2.0f, 2.4f)
            .eyeHeight(1.6f)
            .clientTrackingRange(12));

    /**
     * Each sound's registry id and event id are the same mod id, so the name here must match the
     * key in the sound definitions.
     */
    public static final SoundEvent SOUND_VOICE = sound("zelanus.voice");
    public static final SoundEvent SOUND_REVEAL = sound("zelanus.reveal");
    public static final SoundEvent SOUND_FORM = sound("zelanus.form");
    public static final SoundEvent SOUND_BLADE = sound("zelanus.blade");
    public static final SoundEvent SOUND_VIRUS = sound("zelanus.virus");
    public static final SoundEvent SOUND_DRAIN = sound("zelanus.drain");
    public static final SoundEvent SOUND_HURT = sound("zelanus.hurt");
    public static final SoundEvent SOUND_DEATH = sound("zelanus.death");
    public static final SoundEvent SOUND_PELIOD_VOICE = sound("peliod.voice");
    public static final SoundEvent SOUND_PELIOD_RISE = sound("peliod.rise");
    public static final SoundEvent SOUND_PELIOD_WINGS = sound("peliod.wings");
    public static final SoundEvent SOUND_PELIOD_HURT = sound("peliod.hurt");
    public static final SoundEvent SOUND_PELIOD_DEATH = sound("peliod.death");
    public static final SoundEvent SOUND_PELIOD_PRISM = sound("peliod.prism");
    public static final SoundEvent SOUND_PELIOD_PRISM_BREAK = sound("peliod.prism_break");
    public static final SoundEvent SOUND_PELIOD_REFLECT = sound("peliod.reflect");
    public static final SoundEvent SOUND_PELIOD_RIFT = sound("peliod.rift");
    public static final SoundEvent SOUND_PELIOD_DOMAIN = sound("peliod.domain");
    public static final SoundEvent SOUND_PELIOD_METEOR_FALL = sound("peliod.meteor_fall");
    public static final SoundEvent SOUND_PELIOD_METEOR = sound("peliod.meteor");
    public static final SoundEvent SOUND_BROOD_BURST = sound("brood.burst");
    public static final SoundEvent SOUND_BROOD_HATCH = sound("brood.hatch");

    /**
     * fireResistant keeps these drops from burning up as item entities in fire or lava; the two
     * Peliod drops lack it.
     */
    public static final Item CORE = item("zelanus_core", p -> new Item(p.rarity(Rarity.EPIC).fireResistant()));
    public static final Item HIHIIROKANE_SHELL = item("hihiirokane_shell", p -> new Item(p.rarity(Rarity.EPIC).fireResistant()));
    public static final Item ALIENIUM_SHARD = item("alienium_shard", p -> new Item(p.rarity(Rarity.RARE).fireResistant()));
    public static final Item PELIOD_MAGIC_STONE = item("peliod_magic_stone", p -> new Item(p.rarity(Rarity.EPIC)));
    public static final Item RAINBOW_WING_SCALE = item("rainbow_wing_scale", p -> new Item(p.rarity(Rarity.RARE)));
    /**
     * stacksTo(1) keeps each brood scent in its own slot.
     */
    public static final Item BROOD_SCENT = item("brood_scent", p -> new BroodScentItem(p.stacksTo(1)));
    /**
     * A push reaction of BLOCK keeps pistons from shifting the throne off THRONE, the one
     * position tick and ensureHive read. The block's light level is 10 while the throne is unspent
     * and 3 once SPENT is set.
     */
    public static final Block BROOD_THRONE = block("brood_throne", BroodThroneBlock::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_BLACK)
            .requiresCorrectToolForDrops()
            .strength(50f, 1200f)
            .sound(TempestSoundTypes.steps(SoundType.NETHERITE_BLOCK))
            .pushReaction(PushReaction.BLOCK)
            .lightLevel(s -> s.getValue(BroodThroneBlock.SPENT) ? 3 : 10));

    /**
     * Spawn eggs read ZELANUS, PELIOD and BROOD_CLUSTER while they initialize, so they must stay
     * below those fields; static fields initialize in text order, and moving these higher would
     * hand spawnEgg a null type.
     */
    public static final Item ZELANUS_SPAWN_EGG = item("zelanus_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(ZELANUS)));
    public static final Item PELIOD_SPAWN_EGG = item("peliod_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(PELIOD)));
    public static final Item BROOD_CLUSTER_SPAWN_EGG = item("brood_cluster_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(BROOD_CLUSTER)));

    /**
     * Calling this first loads the class, which runs every static registration in the file,
     * including HIVE and HIVE_PLACED declared below, before this body adds attributes, the tick
     * hook and tab contents.
     */
    public static void register() {
        BossPart.init();

        FabricDefaultAttributeRegistry.register(ZELANUS, Zelanus.attributes());
        FabricDefaultAttributeRegistry.register(PELIOD, Peliod.attributes());
        FabricDefaultAttributeRegistry.register(BROOD_CLUSTER, BroodCluster.attributes());

        // The hook runs after each whole server tick; tick throttles itself to one pass per
        // second.
        ServerTickEvents.END_SERVER_TICK.register(ZelanusBoss::tick);

        ResourceKey<CreativeModeTab> items = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_items"));
        // Items appear in the shared items tab in the order accepted here, throne first.
        CreativeModeTabEvents.modifyOutputEvent(items).register(out -> {
            out.accept(BROOD_THRONE);
            out.accept(BROOD_SCENT);
            out.accept(CORE);
            out.accept(HIHIIROKANE_SHELL);
            out.accept(ALIENIUM_SHARD);
            out.accept(PELIOD_MAGIC_STONE);
            out.accept(RAINBOW_WING_SCALE);
        });
        ResourceKey<CreativeModeTab> mobs = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_mobs"));
        CreativeModeTabEvents.modifyOutputEvent(mobs).register(out -> {
            out.accept(ZELANUS_SPAWN_EGG);
            out.accept(PELIOD_SPAWN_EGG);
            out.accept(BROOD_CLUSTER_SPAWN_EGG);
        });
    }

    /** The structure that holds the brood throne. */
    public static final ResourceKey<Structure> HIVE = ResourceKey.create(Registries.STRUCTURE,
            PelvanorTempest.id("queen_hive"));
    /** Set true once the hive is known to be in place (from worldgen, an existing throne, or the fallback). */
    public static final AttachmentType<Boolean> HIVE_PLACED = AttachmentRegistry.create(
            PelvanorTempest.id("queen_hive_placed"), b -> b.persistent(Codec.BOOL));

    /** Only look at the throne once a player is within this horizontal distance of it. */
    static final double HIVE_CHECK = 200.0;

    /**
     * Once the throne's chunk is loaded: marks the hive as placed if worldgen or an existing throne
     * already put it there, otherwise places the hive's pieces as a fallback.
     */
    public static void ensureHive(ServerLevel level) {
        // Returns at once when the level is already marked or the throne's chunk is not loaded; in
        // the latter case nothing is marked, so tick calls again a second later and the check
        // waits until the chunk is present.
        if (level.getAttachedOrElse(HIVE_PLACED, false) || !level.isLoaded(THRONE)) return;

        Logger log = LoggerFactory.getLogger("pelvanor_tempest/boss");
        // Checks run in order: a worldgen structure piece at THRONE, then a throne block already
        // standing there, and only then placement, so an existing hive is never placed twice.
        if (level.structureManager().getStructureWithPieceAt(THRONE, h -> h.is(HIVE)).isValid()) {
            log.info("The Queen's Hive came from worldgen (its structure start is in place)");
            level.setAttached(HIVE_PLACED, true);
            return;
        }
        if (level.getBlockState(THRONE).getBlock() instanceof BroodThroneBlock) {
            log.info("The Queen's Hive is in place (its throne stands; no structure start in this world)");
            level.setAttached(HIVE_PLACED, true);
            return;
        }
        var structure = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .getValue(HIVE);
        // If HIVE does not resolve to a SealedPalaceStructure, nothing is placed and the flag
        // stays false, so tick retries every second while a player is in range.
        if (structure instanceof SealedPalaceStructure hive) {
            int placed = hive.placeAll(level);
            log.warn("The Queen's Hive had no worldgen start (structures off, or Otherworld chunks older than the hive): " +
                            "the fallback placed its {} parts (generate structures: {})",
                    placed, level.getServer().getWorldGenSettings().options().generateStructures());
            // The flag is set only after placeAll returns, so the fallback placement runs at most
            // once for a level whose attachment persists.
            level.setAttached(HIVE_PLACED, true);
        }
    }

    /**
     * Acts only when the tick count modulo 20 equals 7, for example on ticks 7, 27 and 47. Returns
     * early when the Otherworld level is missing or has no players.
     */
    private static void tick(MinecraftServer server) {
        // Runs once a second.
        if (server.getTickCount() % 20 != 7) return;
        ServerLevel level = Otherworld.level(server);
        if (level == null || level.players().isEmpty()) return;
        // Any player near the throne makes sure the hive exists.
        if (!level.getAttachedOrElse(HIVE_PLACED, false)) {
            Vec3 top = throneTop(THRONE);
            for (ServerPlayer p : level.players()) {
                // Horizontal distance to the throne top, e.g. a player at x 120, z 0 is about
                // 187.5 away and triggers the check; one nearby player is enough, hence the break.
                if (Math.hypot(p.getX() - top.x, p.getZ() - top.z) < HIVE_CHECK) {
                    ensureHive(level);
                    break;
                }
            }
        }
        // Same point as top above, computed again because top exists only inside the unmarked
        // branch.
        Vec3 center = throneTop(THRONE);
        for (ServerPlayer p : level.players()) {
            // Spectators and creative players are skipped, so they can neither wake the throne nor
            // block a survival player from doing so.
            if (p.isSpectator() || p.isCreative()) continue;
            // Squared distances are compared against 30 squared, 900, avoiding a square root: a
            // player at dx 20, dz 25 gives 1025 and is skipped.
            double dx = p.getX() - center.x;
            double dz = p.getZ() - center.z;
            // The first survival player in wake range summons from an unspent, idle throne.
            if (dx * dx + dz * dz > WAKE_RADIUS * WAKE_RADIUS
                    || Math.abs(p.getY() - center.y) > WAKE_HEIGHT) continue;
            // From here any failing throne check returns rather than continues, because each check
            // concerns the throne and not the player, so trying other players this second would
            // fail the same way.
            if (!level.isLoaded(THRONE)) return;
            var state = level.getBlockState(THRONE);
            if (!(state.getBlock() instanceof BroodThroneBlock)) return;
            // A spent throne never summons again through this path.
            if (state.getValue(BroodThroneBlock.SPENT)) return;
            if (BroodThroneBlock.busy(level, THRONE)) return;
            // Only the first qualifying player is passed as the summoner; the method returns so at
            // most one summon happens per second.
            BroodThroneBlock.summon(level, THRONE, p, "hive");
            return;
        }
    }

    // -- registration helpers -------------------------------------------------

    private static <T extends Entity> EntityType<T> entity(String name, EntityType.Builder<T> builder) {
        // The key is made first so the built type and its registry entry share the same id.
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    private static Item item(String name, Function<Item.Properties, Item> make) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        // The properties are given the item's key before the factory builds the item, so every
        // item here carries its own id from construction.
        return Registry.register(BuiltInRegistries.ITEM, key, make.apply(new Item.Properties().setId(key)));
    }

    private static Block block(String name, Function<BlockBehaviour.Properties, Block> make,
                               BlockBehaviour.Properties props) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        // Registers a matching block item under the same name; useBlockDescriptionPrefix makes it
        // use the block's translation key, and the returned value is the block itself.
        Block block = Registry.register(BuiltInRegistries.BLOCK, key, make.apply(props.setId(key)));
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        return block;
    }

    private static SoundEvent sound(String name) {
        // Variable-range events have no fixed range; their audible distance follows the volume
        // each sound is played at.
        return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name),
                SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
    }
}
