package com.pelvanor.tempest.entity.angel;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Angels: holy winged soldiers — the common Angel, the Archangel and the
 * Seraphs that may answer a fallen Archangel (server-side, after a short delay).
 *
 * <p>Spawning uses a day/sky/surface predicate with per-type control through
 * biome tags — {@code #spawns_angel}, {@code #spawns_archangel} and
 * {@code #spawns_seraph}.
 */
public final class Angels {
    private Angels() {}

    // ---- Biome tags: which biomes can produce each kind ----------------------

    /** Biomes where common Angels spawn. */
    public static final TagKey<Biome> SPAWNS_ANGEL = TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_angel"));
    /** Biomes where Archangels spawn. */
    public static final TagKey<Biome> SPAWNS_ARCHANGEL = TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_archangel"));
    /** Biomes where Seraphs spawn. */
    public static final TagKey<Biome> SPAWNS_SERAPH = TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_seraph"));

    // ---- Entity types --------------------------------------------------------

    public static final EntityType<Angel> ANGEL = entity("angel",
            EntityType.Builder.of(Angel::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.8F).eyeHeight(1.6F).clientTrackingRange(10));

    public static final EntityType<Archangel> ARCHANGEL = entity("archangel",
            EntityType.Builder.of(Archangel::new, MobCategory.MONSTER)
                    .sized(0.7F, 1.95F).eyeHeight(1.72F).clientTrackingRange(12));

    public static final EntityType<Seraph> SERAPH = entity("seraph",
            EntityType.Builder.of(Seraph::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.0F).eyeHeight(1.76F).clientTrackingRange(16)
                    .canSpawnFarFromPlayer());

    // ---- Sounds --------------------------------------------------------------

    public static final SoundEvent ANGEL_AMBIENT = sound("angel.ambient");
    public static final SoundEvent ANGEL_HURT = sound("angel.hurt");
    public static final SoundEvent ANGEL_DEATH = sound("angel.death");
    public static final SoundEvent ANGEL_WINGS = sound("angel.wings");
    public static final SoundEvent SPEAR = sound("angel.spear");
    public static final SoundEvent LIGHT_HIT = sound("angel.light_hit");
    public static final SoundEvent RAY = sound("archangel.ray");
    public static final SoundEvent DIVE = sound("archangel.dive");
    public static final SoundEvent SERAPH_VOICE = sound("seraph.voice");
    public static final SoundEvent RAIN = sound("seraph.rain");
    public static final SoundEvent FLARE = sound("angel.flare");
    public static final SoundEvent BASH = sound("archangel.bash");
    public static final SoundEvent VOLLEY = sound("archangel.volley");
    public static final SoundEvent HOLY_RAY = sound("seraph.holy_ray");
    public static final SoundEvent FLASH = sound("seraph.flash");

    // ---- Materials & eggs ----------------------------------------------------

    public static final Item ANGEL_FEATHER = item("angel_feather", Item::new);
    public static final Item SERAPH_FEATHER = item("seraph_feather", Item::new);
    public static final Item ANGEL_HOLY_CORE = item("angel_holy_core", Item::new);
    public static final Item ARCHANGEL_HOLY_CORE = item("archangel_holy_core", Item::new);
    public static final Item SERAPH_HOLY_CORE = item("seraph_holy_core", Item::new);
    /**
     * Spawn eggs read ANGEL, ARCHANGEL and SERAPH during static initialisation, so these fields
     * must stay declared below the entity types or they would get null.
     */
    public static final Item ANGEL_SPAWN_EGG =
            item("angel_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(ANGEL)));
    public static final Item ARCHANGEL_SPAWN_EGG =
            item("archangel_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(ARCHANGEL)));
    public static final Item SERAPH_SPAWN_EGG =
            item("seraph_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(SERAPH)));

    // ---- Plumbing ------------------------------------------------------------

    private static <T extends Entity> EntityType<T> entity(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id(name));
        // The type is built with the same key it is registered under.
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    private static Item item(String name, Function<Item.Properties, Item> make) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        // The id goes on the properties before the factory runs, so each item is built already
        // knowing its key.
        return Registry.register(BuiltInRegistries.ITEM, key, make.apply(new Item.Properties().setId(key)));
    }

    private static SoundEvent sound(String name) {
        // The same id names both the registry entry and the sound event.
        return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name),
                SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
    }

    /**
     * Spawn the caller's angel kind on a bright surfaced column, with the
     * per-kind {@code odds} rate-limiter and a local-population cap of
     * {@code most} within {@code radius}. Non-natural spawns always pass.
     */
    static boolean canSpawn(EntityType<? extends AngelMob> type, ServerLevelAccessor level,
                            EntitySpawnReason reason, BlockPos pos, RandomSource random,
                            int odds, int most, int radius) {
        if (level.getDifficulty() == Difficulty.PEACEFUL) return false;
        // Spawn eggs, spawners and commands skip the roll, light, ground and population checks,
        // but only after the peaceful check, so peaceful blocks every reason.
        if (reason != EntitySpawnReason.NATURAL && reason != EntitySpawnReason.CHUNK_GENERATION) return true;
        // The guard keeps nextInt off a bound of 1 or less, which would throw at zero or below;
        // odds of 1 means every attempt continues. With odds 3, two attempts in three stop here
        // before any world lookups.
        if (odds > 1 && random.nextInt(odds) != 0) return false;
        // The cap counts only mobs of this exact type in a cube 2 * radius + 1 blocks wide around
        // the spot. For Angels that is fewer than 6 within 64 blocks each way.
        return level.getLevel().isBrightOutside()
                && level.canSeeSky(pos)
                && level.getFluidState(pos.below()).isEmpty()
                && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                && level.getEntitiesOfClass(AngelMob.class, new AABB(pos).inflate(radius), a -> a.getType() == type).size() < most;
    }

    /** A pending Seraph answer: summon one at {@code at}/{@code player} when {@code arrive} hits. */
    private record Answer(ServerLevel level, Vec3 at, Player player, long arrive) {}

    /**
     * Holds due times for pending answers. It is filled by the death hook and drained by the tick
     * hook.
     */
    private static final List<Answer> ANSWERS = new ArrayList<>();

    /** Ticks between the Archangel's death and the Seraph's arrival. */
    public static final int ANSWER_DELAY = 60;

    /** Entity tag on an Archangel that suppresses any Seraph answer to its death. */
    public static final String NO_ANSWER = "pelvanor_tempest.no_seraph_answer";

    /** Summon a Seraph that descends from the sky onto its mark. */
    public static Seraph answer(ServerLevel level, Vec3 at, Player player) {
        Seraph s = SERAPH.create(level, EntitySpawnReason.EVENT);
        // Returns null without a Seraph; the tick delivery ignores the result.
        if (s == null) return null;
        // Find the highest free slot in a column over the mark (6 down to 2 blocks
        // up), falling back to 6 blocks up if none is free.
        Vec3 p = at.add(0, 6, 0);
        // Heights are tried from 6 down to 2, so the first free one found is the highest.
        for (int up = 6; up >= 2; up--) {
            s.snapTo(at.x, at.y + up, at.z, player.getYRot() + 180F, 0F);
            if (level.noCollision(s)) {
                p = s.position();
                break;
            }
        }
        // This re-snap is needed because a failed search leaves the Seraph at 2 blocks up; it
        // moves it to the chosen height and keeps the yaw set in the loop.
        s.snapTo(p.x, p.y, p.z, s.getYRot(), 0F);
        DifficultyInstance d = level.getCurrentDifficultyAt(s.blockPosition());
        // Finalised before entering the world, with no group data.
        s.finalizeSpawn(level, d, EntitySpawnReason.EVENT, null);
        s.setTarget(player);      // descend on its assailant
        level.addFreshEntity(s);
        // Called only once the Seraph has been added to the level.
        s.descend(level);
        return s;
    }

    /** Odds (one in this many) that a player's Archangel kill draws a Seraph answer. */
    public static final int SERAPH_ANSWERS = 6;

    // ---- Registration --------------------------------------------------------

    /** Registers attributes, spawn placements, biome modifiers, the Seraph answer hooks and creative tab entries. */
    public static void register() {
        FabricDefaultAttributeRegistry.register(ANGEL, Angel.attributes());
        FabricDefaultAttributeRegistry.register(ARCHANGEL, Archangel.attributes());
        FabricDefaultAttributeRegistry.register(SERAPH, Seraph.attributes());

        // Per kind: odds, population cap and the radius it is counted in.
        SpawnPlacements.register(ANGEL, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) ->
                        canSpawn(type, level, reason, pos, random, 3, 6, 64));
        // One attempt in 6 continues, with at most 1 Archangel within 128 blocks.
        SpawnPlacements.register(ARCHANGEL, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) ->
                        canSpawn(type, level, reason, pos, random, 6, 1, 128));
        // One attempt in 40 continues, with at most 1 Seraph within 384 blocks.
        SpawnPlacements.register(SERAPH, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) ->
                        canSpawn(type, level, reason, pos, random, 40, 1, 384));

        // Weight 3, groups of 2 to 3 Angels in biomes tagged spawns_angel; the other two kinds
        // come singly at weight 1.
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_ANGEL), MobCategory.MONSTER, ANGEL, 3, 2, 3);
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_ARCHANGEL), MobCategory.MONSTER, ARCHANGEL, 1, 1, 1);
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_SERAPH), MobCategory.MONSTER, SERAPH, 1, 1, 1);

        // A player cutting down an Archangel may earn a Seraph answering
        // ANSWER_DELAY ticks later.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (!(entity instanceof Archangel a) || !(entity.level() instanceof ServerLevel level)) return;
            // Only kills by a player in survival or adventure count; creative and spectator kills
            // never draw a Seraph.
            if (!(source.getEntity() instanceof Player p) || p.isCreative() || p.isSpectator()) return;
            // Archangels carrying the no-answer tag never draw a Seraph.
            if (a.entityTags().contains(NO_ANSWER)) return;
            // One kill in SERAPH_ANSWERS, so one in 6, gets past this roll.
            if (level.getRandom().nextInt(SERAPH_ANSWERS) != 0) return;
            // A Seraph already nearby: drop this trigger rather than add another.
            if (!level.getEntitiesOfClass(Seraph.class, a.getBoundingBox().inflate(384)).isEmpty()) return;
            // The due time is in this level's game time. 60 ticks is 3 seconds at 20 ticks per
            // second.
            ANSWERS.add(new Answer(level, a.position(), p, level.getGameTime() + ANSWER_DELAY));
        });

        // Deliver pending Seraph answers once their delay comes due (per tick).
        ServerTickEvents.END_SERVER_TICK.register(server -> ANSWERS.removeIf(ans -> {
            // Every due entry is removed whether or not a Seraph comes, so a dead player or one in
            // another dimension quietly loses the answer.
            if (ans.level().getGameTime() < ans.arrive()) return false;
            if (ans.player().isAlive() && ans.player().level() == ans.level()) {
                answer(ans.level(), ans.at(), ans.player());
            }
            return true;
        }));
        // Don't carry answers across server restarts (they hold level and player refs).
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ANSWERS.clear());

        ResourceKey<CreativeModeTab> items = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_items"));
        CreativeModeTabEvents.modifyOutputEvent(items).register(out -> {
            out.accept(ANGEL_FEATHER); out.accept(SERAPH_FEATHER);
            out.accept(ANGEL_HOLY_CORE); out.accept(ARCHANGEL_HOLY_CORE); out.accept(SERAPH_HOLY_CORE);
        });
        ResourceKey<CreativeModeTab> mobs = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_mobs"));
        CreativeModeTabEvents.modifyOutputEvent(mobs).register(out -> {
            out.accept(ANGEL_SPAWN_EGG); out.accept(ARCHANGEL_SPAWN_EGG); out.accept(SERAPH_SPAWN_EGG);
        });
    }
}
