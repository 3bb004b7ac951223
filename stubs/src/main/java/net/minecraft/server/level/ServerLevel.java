/** Stand-in for Minecraft's ServerLevel: only what this mod uses; not the real library. The server's side of a dimension. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.damagesource.DamageSources;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import org.jspecify.annotations.Nullable;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements WorldGenLevel, AttachmentTarget {
    private final MinecraftServer server;
    private final long seed;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureManager structureManager = new StructureManager();
    private @Nullable DamageSources damageSources;
    private GlobalPos respawnData;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        this.respawnData = GlobalPos.of(dimension, new BlockPos(0, GROUND_Y + 1, 0));
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public synchronized DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public boolean canSpawnEntitiesInChunk(ChunkPos pos) {
        return true;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entitiesView()) if (e instanceof ServerPlayer p && !p.isRemoved()) out.add(p);
        return out;
    }

    /** Every entity of the level that the test accepts. */
    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> type, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            T t = type.tryCast(e);
            if (t != null && test.test(t)) out.add(t);
        }
        return out;
    }

    /** Adds the entity to the level's entities and runs the entity load event. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    /** Adds a player that joined or arrived. */
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    /** Takes a player that left out of the level. */
    public void removePlayer(ServerPlayer player) {
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(player, this);
        purgeRemovedEntities();
    }

    /** One tick of this level: time moves on, booked block ticks that fell due run, then every entity ticks; removed entities are unloaded. */
    public void tick() {
        advanceTime();
        for (BlockPos pos : takeDueBlockTicks()) {
            getBlockState(pos).tick(this, pos, getRandom());
        }
        for (Entity e : getAllEntities()) {
            if (!e.isRemoved()) e.tick();
        }
        for (Entity e : entitiesView()) {
            if (e.isRemoved()) ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(e, this);
        }
        purgeRemovedEntities();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    /** Where players of this level respawn by default. */
    public GlobalPos getRespawnData() {
        return respawnData;
    }

    public void setRespawnData(GlobalPos respawnData) {
        this.respawnData = respawnData;
    }
}
