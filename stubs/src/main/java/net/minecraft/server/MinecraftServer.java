/** Stand-in for Minecraft's MinecraftServer: only what this mod uses; not the real library. The integrated server: levels, players, commands, ticks. */
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.nio.file.Path;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.damagesource.DamageType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.biome.v1.BiomeModificationContext;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagLoader;
import net.minecraft.server.players.UserNameToIdResolver;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/**
 * How a start uses it: {@code new MinecraftServer(dir, levelName, seed)}, {@link #start()}, {@link #addPlayer} (placed in
 * the overworld), connect the client through Fabric's networking, {@link #playerReady} (join event), then
 * {@link #tickServer()} 20 times a second; a typed command runs through
 * {@code getCommands().performPrefixedCommand(player.createCommandSourceStack(), line)}; {@link #stop()} at the end.
 * Texts sent to players go to {@link ServerPlayer#messageSink}.
 */
public class MinecraftServer {
    private final Path serverDirectory;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final ResourceManager resourceManager = new ResourceManager(PackType.SERVER_DATA);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Services services = new Services(new UserNameToIdResolver());
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final WorldData worldData;
    private final WorldGenSettings worldGenSettings;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final GameRules gameRules = new GameRules();
    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder(registryAccess);
    private @Nullable Commands commands;
    private int tickCount;
    private boolean running;

    /** An integrated server in {@code serverDirectory} with one overworld level. */
    public MinecraftServer(Path serverDirectory, String levelName, long seed) {
        this.serverDirectory = serverDirectory;
        this.worldData = new WorldData(levelName);
        this.worldGenSettings = new WorldGenSettings(new WorldOptions(seed, true));
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, seed));
    }

    /** Starts the server: loads the data (tags, the biomes' spawns, the reload listeners), builds the commands, runs the starting and started events. */
    public void start() {
        loadDamageTypes();
        createLevels();
        TagLoader.loadAll(registryAccess, resourceManager);
        applyBiomeModifications();
        loadLootTables();
        advancements.load(resourceManager);
        ResourceLoader.get(PackType.SERVER_DATA).reload(new PreparableReloadListener.SharedState(resourceManager));
        commands = new Commands(Commands.CommandSelection.INTEGRATED, new CommandBuildContext(registryAccess));
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        running = true;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /**
     * Reads {@code data/<namespace>/damage_type/<path>.json} ({@code message_id}, {@code exhaustion}) into the damage
     * type registry; a type that code names but no file gives is a plain one under its own name.
     */
    private void loadDamageTypes() {
        registryAccess.lookupOrThrow(Registries.DAMAGE_TYPE).setMissingFactory(k -> new DamageType(k.identifier().getPath(), 0.0F));
        forEachFile("damage_type", (id, json) -> Registry.register(registryAccess.lookupOrThrow(Registries.DAMAGE_TYPE), id,
                new DamageType(json.has("message_id") ? json.get("message_id").getAsString() : id.getPath(),
                        json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F)));
    }

    /**
     * Fabric's part once the biomes and their tags are loaded: each biome a level can generate gets its mob spawns as the
     * biome modifications make them, selected by its key, its tags and the dimensions it generates in.
     */
    private void applyBiomeModifications() {
        Map<Holder<Biome>, Set<ResourceKey<LevelStem>>> dimensions = new LinkedHashMap<>();
        for (ServerLevel level : getAllLevels()) {
            for (Holder<Biome> biome : level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes()) {
                dimensions.computeIfAbsent(biome, b -> new java.util.HashSet<>())
                        .add(ResourceKey.create(Registries.LEVEL_STEM, level.dimension().identifier()));
            }
        }
        dimensions.forEach((biome, in) -> {
            BiomeModificationContext context = new BiomeModificationContext();
            BiomeModifications.apply(new BiomeSelectionContext(biome.unwrapKey().orElseThrow(),
                    biome.tags().collect(java.util.stream.Collectors.toSet()), in), context);
            Map<MobCategory, List<MobSpawnSettings.SpawnerData>> spawns = new java.util.EnumMap<>(MobCategory.class);
            for (MobCategory category : MobCategory.values()) spawns.put(category, context.getMobSpawnSettings().getSpawns(category));
            biome.value().setMobSettings(new MobSpawnSettings(spawns));
        });
    }

    /**
     * Reads {@code data/<namespace>/loot_table/<path>.json} into the loot table registry; a table that code names but no
     * file gives is the empty one.
     */
    private void loadLootTables() {
        registryAccess.lookupOrThrow(Registries.LOOT_TABLE).setMissingFactory(k -> new net.minecraft.world.level.storage.loot.LootTable());
        readData(Registries.LOOT_TABLE, "loot_table", net.minecraft.world.level.storage.loot.LootTable::fromJson);
    }

    /** The world preset the world is made with, as the create-world screen's World Type; unset, the flat overworld. */
    public static final String PRESET_PROPERTY = "pelvanor.worldPreset";

    /**
     * Reads the world gen data ({@code dimension_type/}, {@code worldgen/configured_feature/} and {@code placed_feature/},
     * {@code worldgen/biome/} ({@code temperature}, {@code features}: placed feature ids by generation step),
     * {@code worldgen/structure/}, {@code worldgen/world_preset/}); the overworld takes its generator from the preset named
     * by {@link #PRESET_PROPERTY}, and each {@code dimension/<path>.json} ({@code type}, {@code generator}) gets a level of
     * its own.
     */
    private void createLevels() {
        readData(Registries.DIMENSION_TYPE, "dimension_type", json -> new DimensionType());
        readData(Registries.BIOME, "worldgen/biome", json -> new Biome(json.get("temperature").getAsFloat(),
                json.getAsJsonArray("features").asList().stream().map(step -> step.getAsJsonArray().asList().stream()
                        .map(id -> ResourceKey.create(Registries.PLACED_FEATURE, Identifier.parse(id.getAsString()))).toList()).toList()));
        readData(Registries.FEATURE, "worldgen/configured_feature", json -> decode(BuiltInRegistries.FEATURE_TYPE::getOptional,
                json, json.has("config") ? json.get("config") : new JsonObject()));
        readData(Registries.PLACED_FEATURE, "worldgen/placed_feature", json -> new PlacedFeature(registryAccess
                .lookupOrThrow(Registries.FEATURE).getOrThrow(ResourceKey.create(Registries.FEATURE, Identifier.parse(json.get("feature").getAsString()))), List.of()));
        readData(Registries.STRUCTURE, "worldgen/structure", json -> decode(type -> BuiltInRegistries.STRUCTURE_TYPE
                .getOptional(type).map(StructureType::codec), json, json));
        readData(Registries.WORLD_PRESET, "worldgen/world_preset", json -> {
            Map<ResourceKey<LevelStem>, LevelStem> stems = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("dimensions").entrySet()) {
                stems.put(ResourceKey.create(Registries.LEVEL_STEM, Identifier.parse(e.getKey())), stem(e.getValue().getAsJsonObject()));
            }
            return new WorldPreset(stems);
        });
        String preset = System.getProperty(PRESET_PROPERTY);
        if (preset != null) {
            LevelStem stem = registryAccess.lookupOrThrow(Registries.WORLD_PRESET).getOptional(Identifier.parse(preset))
                    .map(p -> p.createWorldDimensions().dimensions().get(LevelStem.OVERWORLD)).orElse(null);
            if (stem == null) org.slf4j.LoggerFactory.getLogger(MinecraftServer.class).warn("No world preset {} with an overworld", preset);
            else useGenerator(overworld(), stem.generator());
        }
        forEachFile("dimension", (id, json) ->
                useGenerator(addLevel(ResourceKey.create(Registries.DIMENSION, id)), stem(json).generator()));
    }

    /** A dimension as the data gives it: its type from the registry and its generator. */
    private LevelStem stem(JsonObject json) {
        Holder<DimensionType> type = registryAccess.lookupOrThrow(Registries.DIMENSION_TYPE)
                .getOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.parse(json.get("type").getAsString())));
        return new LevelStem(type, new ChunkGenerator(biomeSource(json.getAsJsonObject("generator").getAsJsonObject("biome_source"))));
    }

    /**
     * A generator's biome source by its {@code type}: {@code minecraft:fixed} (one {@code biome}), else a type of the
     * biome source registry, decoded by its codec. The stand-in's terrain is its flat base whatever the generator.
     */
    private static BiomeSource biomeSource(JsonObject json) {
        if (json.get("type").getAsString().equals("minecraft:fixed")) {
            Holder<Biome> biome = Biome.CODEC.parse(JsonOps.INSTANCE, json.get("biome")).getOrThrow();
            return new BiomeSource() {
                @Override
                protected MapCodec<? extends BiomeSource> codec() {
                    return MapCodec.unit(this);
                }

                @Override
                protected java.util.stream.Stream<Holder<Biome>> collectPossibleBiomes() {
                    return java.util.stream.Stream.of(biome);
                }

                @Override
                public BiomeResolver createResolver(Climate.Sampler sampler) {
                    return (x, y, z) -> biome;
                }
            };
        }
        return decode(BuiltInRegistries.BIOME_SOURCE::getOptional, json, json);
    }

    /** The value of the codec its {@code type} names, by {@code types}. */
    private static <T> T decode(java.util.function.Function<Identifier, java.util.Optional<? extends MapCodec<? extends T>>> types,
            JsonObject json, JsonElement body) {
        Identifier type = Identifier.parse(json.get("type").getAsString());
        MapCodec<? extends T> codec = types.apply(type).orElseThrow(() -> new IllegalArgumentException("unknown type " + type));
        return codec.codec().parse(JsonOps.INSTANCE, body).getOrThrow();
    }

    /**
     * The level's chunks come from the generator, and its biome at a position is the generator's biome source's (the
     * climate's depth is the flat base's: below its ground, 128 blocks a unit).
     */
    private void useGenerator(ServerLevel level, ChunkGenerator generator) {
        level.getChunkSource().setGenerator(generator, new RandomState(level.getSeed()));
        Climate.Sampler sampler = (x, y, z) -> new Climate.TargetPoint(Climate.quantizeCoord((Level.GROUND_Y - QuartPos.toBlock(y)) / 128.0F));
        level.setBiomes(pos -> generator.getBiomeSource().getNoiseBiome(QuartPos.fromBlock(pos.getX()),
                QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()), sampler));
    }

    /** Registers the value each {@code data/<namespace>/<folder>/<path>.json} makes under {@code <namespace>:<path>}. */
    private <T> void readData(ResourceKey<? extends Registry<T>> key, String folder, java.util.function.Function<JsonObject, T> read) {
        Registry<T> registry = registryAccess.lookupOrThrow(key);
        forEachFile(folder, (id, json) -> Registry.register(registry, id, read.apply(json)));
    }

    /** Each {@code data/<namespace>/<folder>/<path>.json}, by {@code <namespace>:<path>}; one that can't be read is logged and skipped. */
    private void forEachFile(String folder, java.util.function.BiConsumer<Identifier, JsonObject> use) {
        FileToIdConverter files = FileToIdConverter.json(folder);
        for (Map.Entry<Identifier, Resource> e : files.listMatchingResources(resourceManager).entrySet()) {
            Identifier id = files.fileToId(e.getKey());
            try (Reader in = e.getValue().openAsReader()) {
                use.accept(id, JsonParser.parseReader(in).getAsJsonObject());
            } catch (Exception ex) {
                org.slf4j.LoggerFactory.getLogger(MinecraftServer.class).warn("Couldn't read {} {}: {}", folder, id, ex.toString());
            }
        }
    }

    /**
     * A data pack reload (the {@code /reload} command): the loot tables and the registered data reload listeners read
     * the data again, then the end-of-reload event runs.
     */
    public void reloadResources() {
        loadLootTables();
        ResourceLoader.get(PackType.SERVER_DATA).reload(new PreparableReloadListener.SharedState(resourceManager));
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(this, resourceManager, true);
    }

    /** Brings a player into the overworld, at its respawn point. */
    public ServerPlayer addPlayer(GameProfile profile) {
        return playerList.placeNewPlayer(profile, overworld());
    }

    /**
     * The player's connection is ready to play (after the start connected its client): runs the join event, with a
     * sender that sends payloads to this player's client.
     */
    public void playerReady(ServerPlayer player) {
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
                payload -> ServerPlayNetworking.send(player, payload), this);
    }

    /** The player leaves: the disconnect event runs, then the player is taken out of its level and the list. */
    public void disconnectPlayer(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, this);
        playerList.remove(player);
    }

    /** One game tick: queued tasks, the client's payloads, every level, then the tick events. */
    public void tickServer() {
        tickCount++;
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        ServerPlayNetworking.flush();
        for (ServerLevel level : getAllLevels()) {
            level.tick();
            ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        if (tickCount % AUTOSAVE_TICKS == 0) saveAllLevels();
    }

    /** How often the game saves on its own: every five minutes. */
    private static final int AUTOSAVE_TICKS = 6000;

    /** Writes each level's saved data into the world folder. */
    private void saveAllLevels() {
        for (ServerLevel level : getAllLevels()) level.getDataStorage().saveAndJoin();
    }

    /** Stops the server: the stopping event, every player leaves, the levels' saved data is written, the stopped event. */
    public void stop() {
        if (!running) return;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerPlayer p : List.copyOf(playerList.getPlayers())) disconnectPlayer(p);
        saveAllLevels();
        running = false;
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    public void halt(boolean wait) {
        stop();
    }

    public boolean isRunning() {
        return running;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    /** Adds a level for another dimension. */
    public ServerLevel addLevel(ResourceKey<Level> key) {
        return levels.computeIfAbsent(key, k -> new ServerLevel(this, k, worldGenSettings.options().seed()));
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        if (commands == null) throw new IllegalStateException("Server not started");
        return commands;
    }

    /** The source the server console runs commands as. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        BlockPos spawn = level.getRespawnData().pos();
        return new CommandSourceStack(this, level, new Vec3(spawn.getX(), spawn.getY(), spawn.getZ()), Vec2.ZERO, null,
                PermissionSet.ALL_PERMISSIONS, "Server", Component.literal("Server"), false);
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public StructureTemplateManager getStructureTemplateManager() {
        return structureTemplateManager;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    /** A folder of this world's save. */
    public Path getWorldPath(LevelResource resource) {
        return serverDirectory.resolve("saves").resolve(worldData.getLevelName()).resolve(resource.id()).normalize();
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public int getTickCount() {
        return tickCount;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Services services() {
        return services;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public WorldGenSettings getWorldGenSettings() {
        return worldGenSettings;
    }

    public boolean isUnderSpawnProtection(ServerLevel level, BlockPos pos, Player player) {
        return false;
    }

    public boolean isSingleplayer() {
        return true;
    }

    public boolean isDedicatedServer() {
        return false;
    }
}
