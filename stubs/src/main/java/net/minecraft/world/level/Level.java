/** Stand-in for Minecraft's Level: only what this mod uses; not the real library. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import org.jspecify.annotations.Nullable;

/**
 * A dimension's world: a block map over a flat base (stone below y 64, grass at 64, air above,
 * unless set), its block entities, its entity list, time and booked ticks.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    /** The y of the grass layer of the flat base. */
    public static final int GROUND_Y = 64;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<Long, BlockState[]> sections = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final List<Tick> ticks = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private final WorldBorder worldBorder = new WorldBorder();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private Function<BlockPos, Holder<Biome>> biomes;
    private net.minecraft.world.damagesource.@Nullable DamageSources damageSources;
    private long gameTime;
    private long dayTime;
    private int skyDarken;
    private boolean raining;
    private Difficulty difficulty = Difficulty.NORMAL;

    protected Level() {
        this(OVERWORLD, false);
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    // ---- identity and time ----

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Moves time on by one tick. */
    public void advanceTime() {
        gameTime++;
        dayTime++;
    }

    public boolean isBrightOutside() {
        long t = Math.floorMod(dayTime, 24000L);
        return t < 12542L || t > 23460L;
    }

    public boolean isDarkOutside() {
        return !isBrightOutside();
    }

    public boolean isRaining() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    public boolean isRainingAt(BlockPos pos) {
        // Only the weather flag and sky access count; the biome's precipitation is not checked, so
        // snowy or dry biomes report rain here, unlike Minecraft, which also needs the biome to
        // rain at that spot.
        return raining && canSeeSky(pos);
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public @Nullable MinecraftServer getServer() {
        return null;
    }

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** Environment attributes here: this world sets none, so each has its default. */
    public net.minecraft.world.attribute.EnvironmentAttributeReader environmentAttributes() {
        return net.minecraft.world.attribute.EnvironmentAttributeReader.DEFAULTS;
    }

    /** The damage sources of this level's damage types. */
    public synchronized net.minecraft.world.damagesource.DamageSources damageSources() {
        if (damageSources == null) damageSources = new net.minecraft.world.damagesource.DamageSources(registryAccess());
        return damageSources;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    @Override
    public int getSkyDarken() {
        return skyDarken;
    }

    public void setSkyDarken(int skyDarken) {
        this.skyDarken = skyDarken;
    }

    /**
     * Works the sky darkening out from the sun's height: none while the sun is well up, 11 at night (sky light 4 under
     * the open sky); rain takes 5/16 of the daylight.
     */
    public void updateSkyBrightness() {
        // The time of day runs from noon (0) to the next noon (1), the night passing a little faster than the day.
        double sinceNoon = Math.floorMod(dayTime - 6000L, 24000L) / 24000.0;
        double timeOfDay = (sinceNoon * 2 + 0.5 - Math.cos(sinceNoon * Math.PI) / 2) / 3;
        double daylight = Math.clamp(Math.cos(timeOfDay * 2 * Math.PI) * 2 + 0.5, 0, 1);
        if (isRaining()) daylight *= 1 - 5 / 16.0;
        skyDarken = (int) ((1 - daylight) * 11);
    }

    // ---- size ----

    @Override
    public int getMinY() {
        // The floor, height and sea level below are fixed for every dimension, unlike Minecraft,
        // where they come from the dimension and its generator (the Nether spans y 0 to 255 with
        // sea level 32).
        return -64;
    }

    @Override
    public int getHeight() {
        return 384;
    }

    @Override
    public int getSeaLevel() {
        return 63;
    }

    // ---- biomes ----

    /** Who answers {@link #getBiome}; by default every position is plains. */
    public void setBiomes(Function<BlockPos, Holder<Biome>> biomes) {
        this.biomes = biomes;
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        if (biomes == null) {
            Registry<Biome> reg = registryAccess.lookupOrThrow(Registries.BIOME);
            Identifier plains = Identifier.withDefaultNamespace("plains");
            Holder<Biome> h = reg.get(plains).map(r -> (Holder<Biome>) r)
                    .orElseGet(() -> Registry.registerForHolder(reg, plains, new Biome()));
            biomes = p -> h;
        }
        return biomes.apply(pos);
    }

    // ---- blocks ----

    private static long sectionKey(int sx, int sy, int sz) {
        return BlockPos.asLong(sx, sy, sz);
    }

    /** The flat base: stone below the ground layer, grass on it, air above. */
    protected BlockState baseState(int x, int y, int z) {
        if (y < GROUND_Y) return Blocks.STONE.defaultBlockState();
        if (y == GROUND_Y) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    /** The 16x16x16 block array of a section, or null while it still is the flat base. */
    public @Nullable BlockState[] sectionArray(int sx, int sy, int sz) {
        synchronized (sections) {
            return sections.get(sectionKey(sx, sy, sz));
        }
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        // Outside the build height this gives plain air, whereas Minecraft gives void air, so code
        // telling the two apart sees no void here.
        if (isOutsideBuildHeight(y)) return Blocks.AIR.defaultBlockState();
        BlockState[] s = sectionArray(x >> 4, y >> 4, z >> 4);
        return s == null ? baseState(x, y, z) : s[(y & 15) << 8 | (z & 15) << 4 | x & 15];
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are never read: no neighbour or shape updates, client sync or place and remove
        // hooks run, whatever they ask for, unlike Minecraft, where they choose those steps.
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (isOutsideBuildHeight(y)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        synchronized (sections) {
            BlockState[] s = sections.computeIfAbsent(sectionKey(x >> 4, y >> 4, z >> 4), k -> {
                BlockState[] fresh = new BlockState[4096];
                int bx = x & ~15, by = y & ~15, bz = z & ~15;
                for (int i = 0; i < 4096; i++) fresh[i] = baseState(bx + (i & 15), by + (i >> 8), bz + (i >> 4 & 15));
                return fresh;
            });
            s[(y & 15) << 8 | (z & 15) << 4 | x & 15] = state;
        }
        long key = pos.asLong();
        BlockEntity be = blockEntities.get(key);
        if (be != null && (old.getBlock() != state.getBlock() || !(state.getBlock() instanceof EntityBlock))) {
            blockEntities.remove(key);
            be.setRemoved();
            be = null;
        }
        if (state.getBlock() instanceof EntityBlock eb) {
            if (be == null) {
                BlockEntity made = eb.newBlockEntity(pos.immutable(), state);
                if (made != null) {
                    made.setLevel(this);
                    blockEntities.put(key, made);
                }
            } else {
                be.setBlockState(state);
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && getServer() != null && this instanceof net.minecraft.server.level.ServerLevel server) {
            dropResources(server, pos, state, breaker);
        }
        // Unlike Minecraft, no break particles or sound and no block-destroy game event are sent
        // before the block is cleared.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    /**
     * The block's loot table rolled where it stood (with the breaker and its tool), Fabric's drop listeners run over
     * the stacks, and the stacks pop out.
     */
    private static void dropResources(net.minecraft.server.level.ServerLevel level, BlockPos pos, BlockState state,
                                      @Nullable Entity breaker) {
        var key = state.getBlock().getLootTable();
        if (key.isEmpty()) return;
        var builder = new net.minecraft.world.level.storage.loot.LootContext.Builder(level)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN,
                        net.minecraft.world.phys.Vec3.atCenterOf(pos))
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_STATE, state);
        if (breaker != null) {
            builder.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, breaker);
        }
        if (breaker instanceof net.minecraft.world.entity.LivingEntity living) {
            // Minecraft's destroyBlock rolls the loot with an empty tool; here a living breaker's
            // main-hand item is passed, so tool conditions in a loot table can pass that would
            // fail there.
            builder.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.TOOL, living.getMainHandItem());
        }
        for (var stack : level.getServer().reloadableRegistries().rollLoot(key.get(), builder.create())) {
            Block.popResource(level, pos, stack);
        }
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        // Each call makes a new chunk object, unlike Minecraft, which hands back the same loaded
        // chunk, so identity checks or state kept on a chunk do not carry between calls.
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    /** The y of the top of the highest collision box at or below y in the column (the bottom if none). */
    public double groundHeightAt(double x, double y, double z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        for (int by = Math.min((int) Math.floor(y), getMaxY()); by >= getMinY(); by--) {
            p.set(bx, by, bz);
            double top = Double.NEGATIVE_INFINITY;
            for (AABB b : getBlockState(p).getCollisionShape(this, p).toAabbs()) top = Math.max(top, by + b.maxY);
            if (top > Double.NEGATIVE_INFINITY && top <= y + 1.0E-7) return top;
        }
        return getMinY();
    }

    // ---- booked ticks ----

    private record Tick(BlockPos pos, @Nullable Block block, @Nullable Fluid fluid, long due) {
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        synchronized (ticks) {
            // A booking is added even when the same block is already booked at the position, so
            // takeDueBlockTicks can return that position twice; Minecraft ignores the repeat while
            // the first is pending.
            ticks.add(new Tick(pos.immutable(), block, null, gameTime + delay));
        }
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        synchronized (ticks) {
            ticks.add(new Tick(pos.immutable(), null, fluid, gameTime + delay));
        }
    }

    /** Whether a block tick is booked at the position for the block. */
    public boolean hasScheduledTick(BlockPos pos, Block block) {
        synchronized (ticks) {
            for (Tick t : ticks) if (t.block() == block && t.pos().equals(pos)) return true;
        }
        return false;
    }

    /** Takes out the block ticks that are due, for the server to run. */
    public List<BlockPos> takeDueBlockTicks() {
        List<BlockPos> due = new ArrayList<>();
        synchronized (ticks) {
            for (Iterator<Tick> it = ticks.iterator(); it.hasNext();) {
                Tick t = it.next();
                if (t.due() > gameTime) continue;
                it.remove();
                // Due fluid ticks are removed without being returned, so fluid ticks never run,
                // unlike in Minecraft.
                if (t.block() != null && getBlockState(t.pos()).is(t.block())) due.add(t.pos());
            }
        }
        return due;
    }

    // ---- entities ----

    @Override
    public List<? extends Entity> entitiesView() {
        return entities;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        entity.setLevel(this);
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    /** Drops removed entities from the list. */
    public void purgeRemovedEntities() {
        entities.removeIf(Entity::isRemoved);
    }

    public @Nullable Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id && !e.isRemoved()) return e;
        return null;
    }

    public @Nullable Entity getEntity(UUID uuid) {
        for (Entity e : entities) if (e.getUUID().equals(uuid) && !e.isRemoved()) return e;
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (!e.isRemoved()) out.add(e);
        return out;
    }

    /** Entity events go to the entity's client twin; the stand-in's client follows the server on its own. */
    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    // ---- sounds ----

    @Override
    public void playSound(@Nullable Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume,
            float pitch) {
        playSound(source, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, category, volume, pitch);
    }

    /** A sound made by {@code source} (or by none): the server sends it to its players near, the client plays it. */
    public void playSound(@Nullable Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
            float volume, float pitch) {
    }

    public void playSound(@Nullable Entity source, double x, double y, double z, Holder<SoundEvent> sound,
            SoundSource category, float volume, float pitch) {
        // This and the block-position overload both end in the coordinate method, whose body is
        // empty, so no sound reaches anyone in this stub, unlike Minecraft.
        playSound(source, x, y, z, sound.value(), category, volume, pitch);
    }

    /** A sound heard on this side alone: the client plays it, the server has none to play. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource category, float volume,
            float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch,
            boolean distanceDelay) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, category, volume, pitch, distanceDelay);
    }

    public boolean mayInteract(Entity entity, BlockPos pos) {
        return true;
    }
}
