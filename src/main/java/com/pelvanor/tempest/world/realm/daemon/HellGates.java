package com.pelvanor.tempest.world.realm.daemon;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.DaemonRealmBlocks;
import com.pelvanor.tempest.art.HellGateBlocks;
import com.pelvanor.tempest.world.gen.ContinentLayout;
import com.pelvanor.tempest.world.start.StartPoint;
import com.pelvanor.tempest.world.start.StartPointSearch;
import com.pelvanor.tempest.world.start.StartPoints;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hell Gates: paired portals between the overworld and the Daemon Realm, placed from
 * {@code daemon_realm/gates.json}. Each gate is opened or closed by its colour, and the
 * open set is kept in world state.
 */
public final class HellGates {
  private HellGates() {
  }

  static final Logger LOG = LoggerFactory.getLogger("pelvanor_tempest/daemon_realm");
  public static final Identifier FILE = PelvanorTempest.id("daemon_realm/gates.json");

  /**
   * One gate entry as read from the file; kmX and kmZ are the two numbers of its "map" array.
   */
  public record Gate(String colour, String place, double kmX, double kmZ, int radius) {
  }

  /** A gate's position in the overworld and in the realm, with the axis its opening runs along. */
  public record Site(String colour, String place, BlockPos overworld, BlockPos realm, Direction.Axis axis) {
    /**
     * Any level other than the Daemon Realm gets the overworld side, so callers filter levels
     * themselves.
     */
    public BlockPos side(Level level) {
      return level.dimension() == DaemonRealm.LEVEL ? this.realm : this.overworld;
    }
  }

  /* Horizontal distance from a gate side within which a position counts as near it. */
  static final int REACH = 26;

  /* How far above a gate side a position may be and still count as near it. */
  static final int REACH_UP = 44;

  /**
   * Both fields are written by server lifecycle events and read from chunk-load and tick
   * callbacks, hence volatile; sites stays null until first resolved.
   */
  private static volatile @Nullable MinecraftServer server;
  private static volatile List<Site> sites;

  static void register() {
    HellGateBlocks.register();
    // A fresh start discards anything left from a previous server in the same process before the
    // saved open set is loaded.
    ServerLifecycleEvents.SERVER_STARTING.register(s -> {
      server = s;
      sites = null;
      OPEN.clear();
      HellGateShape.reset();
      HellGateShape.model(s);
    });
    /* Restore the open gates from saved state and resolve the sites once the server is up. */
    ServerLifecycleEvents.SERVER_STARTED.register(s -> {
      OPEN.addAll(State.of(s).open);
      sites(s);
    });
    // Only gate sides whose chunk just loaded are queued; >> 4 turns a block coordinate into a
    // chunk coordinate, e.g. x = -17 gives chunk -2.
    ServerChunkEvents.CHUNK_LOAD.register((level, chunk, generated) -> {
      List<Site> have = sites;
      if (have == null || (level.dimension() != DaemonRealm.LEVEL && level.dimension() != Level.OVERWORLD)) {
        return;
      }
      for (Site site : have) {
        BlockPos c = site.side(level);
        if (c.getX() >> 4 == chunk.getPos().x() && c.getZ() >> 4 == chunk.getPos().z()) {
          SYNC.add(new Sync(level, site));
        }
      }
    });
    ServerTickEvents.END_SERVER_TICK.register(s -> {
      Sync q;
      while ((q = SYNC.poll()) != null) {
        // The side may have unloaded again before the tick runs; it is then skipped and queued
        // once more on its next load.
        if (q.level().isLoaded(q.site().side(q.level()))) {
          fill(q.level(), q.site(), isOpen(q.site().colour()));
        }
      }
    });
    ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
      SYNC.clear();
      server = null;
      sites = null;
      OPEN.clear();
    });
  }

  static @Nullable MinecraftServer server() {
    return server;
  }

  /**
   * A missing file gives no gates. On a read or parse error, gates read before the error are kept
   * and the rest are dropped. "place" defaults to "" and "radius" to 64.
   */
  public static List<Gate> gates(MinecraftServer server) {
    List<Gate> out = new ArrayList<>();
    Optional<Resource> res = server.getResourceManager().getResource(FILE);
    if (res.isEmpty()) {
      return out;
    }
    try (Reader r = res.get().openAsReader()) {
      JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
      for (JsonElement e : root.getAsJsonArray("gates")) {
        JsonObject o = e.getAsJsonObject();
        JsonArray km = o.getAsJsonArray("map");
        out.add(new Gate(o.get("colour").getAsString(), o.has("place") ? o.get("place").getAsString() : "",
            km.get(0).getAsDouble(), km.get(1).getAsDouble(),
            o.has("radius") ? o.get("radius").getAsInt() : 64));
      }
    } catch (Exception ex) {
      LOG.error("{} could not be read", FILE, ex);
    }
    return out;
  }

  /** The world's gates, resolved: both sides of each, computed once per server. */
  public static List<Site> sites(MinecraftServer s) {
    // Fast path without the lock, used once the realm heights are settled or the realm does not
    // exist.
    List<Site> have = HellGates.sites;
    /* The realm side's height is only settled once the realm is loaded. */
    if (have != null && server == s && (realmKnown || s.getLevel(DaemonRealm.LEVEL) == null)) {
      return have;
    }
    synchronized (HellGates.class) {
      // A different server instance invalidates the cached sites, and their realm heights must be
      // settled again.
      if (HellGates.sites == null || server != s) {
        HellGates.sites = compute(s);
        server = s;
        realmKnown = false;
      }
      ServerLevel realm = s.getLevel(DaemonRealm.LEVEL);
      if (!realmKnown && realm != null) {
        List<Site> fixed = new ArrayList<>();
        for (Site site : HellGates.sites) {
          BlockPos r = site.realm();
          fixed.add(new Site(site.colour(), site.place(), site.overworld(),
              new BlockPos(r.getX(), realmGround(realm, r.getX(), r.getZ()), r.getZ()), site.axis()));
          LOG.info("Hell Gate {}: realm side at {}", site.colour(), fixed.getLast().realm().toShortString());
        }
        // Published as an immutable list, so readers holding the old reference never see a partial
        // update.
        HellGates.sites = List.copyOf(fixed);
        realmKnown = true;
      }
      return HellGates.sites;
    }
  }

  /**
   * Reset to false whenever sites are recomputed; set only after every realm side has its ground
   * height.
   */
  private static volatile boolean realmKnown;

  private static List<Site> compute(MinecraftServer s) {
    // Worlds other than Tempest worlds have no gates at all.
    if (!StartPoints.isTempestWorld(s)) {
      return List.of();
    }
    ServerLevel over = s.overworld();
    ChunkGenerator gen = over.getChunkSource().getGenerator();
    ContinentLayout layout = StartPoints.layout(gen);
    StartPointSearch.Ground ground = StartPoints.ground(over);
    double ratio = StartPoints.ratio(s.getResourceManager());
    List<Site> out = new ArrayList<>();
    for (Gate g : gates(s)) {
      StartPoint p = new StartPoint("hell_gate_" + g.colour(), "", g.place(), g.kmX(), g.kmZ(), g.radius(), new StartPoint.Terrain(true, 2, 3, false, 220), "", List.of());
      BlockPos target = StartPointSearch.target(p, layout, ratio);
      List<BlockPos> found = StartPointSearch.search(p, target, layout, ground);
      BlockPos o;
      if (!found.isEmpty()) {
        o = found.getFirst();
      } else {
        /* No suitable ground found: stand at the ocean floor height, at least above sea level. */
        int y = gen.getBaseHeight(target.getX(), target.getZ(), Heightmap.Types.OCEAN_FLOOR_WG, over, over.getChunkSource().randomState());
        // The fallback never stands below sea level + 1, so a gate over deep water sits on the
        // surface.
        o = new BlockPos(target.getX(), Math.max(y, over.getSeaLevel() + 1), target.getZ());
        LOG.warn("Hell Gate {}: no good ground near {}, standing at {}", g.colour(), target.toShortString(), o.toShortString());
      }
      // String.hashCode is fixed for a given string, so a colour always gets the same axis from
      // run to run.
      Direction.Axis axis = (g.colour().hashCode() & 1) == 0 ? Direction.Axis.X : Direction.Axis.Z;
      /* The realm side sits at an eighth of the overworld coordinates; its height is
         settled once the realm exists. */
      int rx = Math.floorDiv(o.getX(), 8);
      int rz = Math.floorDiv(o.getZ(), 8);
      out.add(new Site(g.colour(), g.place(), o, new BlockPos(rx, 64, rz), axis));
      LOG.info("Hell Gate {} ({}): overworld {}", g.colour(), g.place(), o.toShortString());
    }
    return List.copyOf(out);
  }

  /** The standing height in a realm column: just above the first solid block from y=112 down, skipping fluids and Nihility. */
  static int realmGround(ServerLevel realm, int x, int z) {
    ChunkGenerator gen = realm.getChunkSource().getGenerator();
    RandomState random = realm.getChunkSource().randomState();
    NoiseColumn col = gen.getBaseColumn(x, z, LevelHeightAccessor.create(realm.getMinY(), realm.getHeight()), random);
    // Reads the generator's noise column rather than placed blocks, so it works on chunks that
    // were never generated. Scanning stops above minY + 1.
    for (int y = 112; y > realm.getMinY() + 1; y--) {
      BlockState s = col.getBlock(y);
      if (s.isAir() || !s.getFluidState().isEmpty() || s.is(DaemonRealmBlocks.NIHILITY)) {
        continue;
      }
      // A solid block counts as ground only with air directly above it, so positions inside
      // overhangs or under fluids are skipped.
      if (col.getBlock(y + 1).isAir()) {
        return y + 1;
      }
    }
    // Used when no column position qualifies.
    return realm.getSeaLevel() + 8;
  }

  /** The gate whose side in this level is closest to a position, if within reach. */
  public static @Nullable Site near(ServerLevel level, BlockPos pos) {
    Site best = null;
    long bestD = Long.MAX_VALUE;
    for (Site s : sites(level.getServer())) {
      if (level.dimension() != DaemonRealm.LEVEL && level.dimension() != Level.OVERWORLD) {
        continue;
      }
      BlockPos c = s.side(level);
      long dx = c.getX() - pos.getX();
      long dy = c.getY() - pos.getY();
      long dz = c.getZ() - pos.getZ();
      // Computed in long so squaring large coordinate differences cannot overflow.
      long d = dx * dx + dy * dy + dz * dz;
      if (Math.abs(dx) <= REACH && Math.abs(dz) <= REACH
        && dy >= -REACH_UP && dy <= 4 && d < bestD) {
        best = s;
        bestD = d;
      }
    }
    return best;
  }

  /** Colours of the gates currently open. */
  static final Set<String> OPEN = ConcurrentHashMap.newKeySet();

  public static boolean isOpen(String colour) {
    return OPEN.contains(colour);
  }

  public static void setOpen(ServerLevel level, Site site, boolean open) {
    State st = State.of(level.getServer());
    // The saved data is marked dirty only when the set actually changed.
    if (open ? st.open.add(site.colour()) : st.open.remove(site.colour())) {
      st.setDirty();
    }
    if (open) {
      OPEN.add(site.colour());
    } else {
      OPEN.remove(site.colour());
    }
    fill(level, site, open);
    ServerLevel other = level.getServer().getLevel(level.dimension() == DaemonRealm.LEVEL ? Level.OVERWORLD : DaemonRealm.LEVEL);
    // An unloaded other side is brought in line by the chunk-load sync when it loads.
    if (other != null && other.isLoaded(site.side(other))) {
      fill(other, site, open);
    }
    BlockPos at = HellGateShape.world(site.side(level), site.axis(), 0, 10, 0);
    level.playSound(null, at, open ? ModSounds.VOID_BURST : ModSounds.QUAKE_RUMBLE, SoundSource.BLOCKS, 3.0F, open ? 0.55F : 0.7F);
  }

  /* Gate sides in freshly loaded chunks, brought in line with their open state on the next tick. */
  private record Sync(ServerLevel level, Site site) {
  }

  private static final ConcurrentLinkedQueue<Sync> SYNC = new ConcurrentLinkedQueue<>();

  /** Fills a gate's opening with portal blocks when open, or clears them when closed. */
  static void fill(ServerLevel level, Site site, boolean open) {
    BlockState portal = DaemonRealmBlocks.HELL_GATE_PORTAL.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_AXIS, site.axis());
    for (BlockPos p : HellGateShape.opening(site.side(level), site.axis())) {
      BlockState now = level.getBlockState(p);
      // Only differing blocks are changed, so repeated calls are no-ops. Closing replaces portal
      // blocks only, and anything else in the opening stays. UPDATE_CLIENTS sends no neighbour
      // updates.
      if (open && !now.is(DaemonRealmBlocks.HELL_GATE_PORTAL)) {
        level.setBlock(p, portal, Block.UPDATE_CLIENTS);
      } else if (!open && now.is(DaemonRealmBlocks.HELL_GATE_PORTAL)) {
        level.setBlock(p, HellGateShape.air(), Block.UPDATE_CLIENTS);
      }
    }
  }

  /**
   * Where an entity stepping into a gate at a position comes out, or null if no open
   * gate is near.
   */
  public static @Nullable TeleportTransition destination(ServerLevel level, Entity entity, BlockPos pos) {
    Site site = near(level, pos);
    if (site == null) {
      return null;
    }
    if (!isOpen(site.colour())) {
      fill(level, site, false); /* a closed gate: clear any portal blocks left here. */
      return null;
    }
    boolean toRealm = level.dimension() != DaemonRealm.LEVEL;
    ServerLevel target = level.getServer().getLevel(toRealm ? DaemonRealm.LEVEL : Level.OVERWORLD);
    if (target == null) {
      return null;
    }
    BlockPos base = toRealm ? site.realm() : site.overworld();
    BlockPos exit = HellGateShape.exit(base, site.axis());
    // Centres the entity on the exit block horizontally.
    Vec3 at = new Vec3(exit.getX() + 0.5, exit.getY(), exit.getZ() + 0.5);
    /* On arrival the gate's opening on the other side is lit as well. */
    return new TeleportTransition(target, at, Vec3.ZERO, HellGateShape.exitYaw(site.axis()), 0.0F, TeleportTransition.PLAY_PORTAL_SOUND.then(TeleportTransition.PLACE_PORTAL_TICKET)
      .then(e -> fill(target, site, true)));
  }

  /** Which of the world's gates are open, kept in the overworld's data. */
  static final class State extends SavedData {
    /**
     * A save without "open" loads as no open gates.
     */
    static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(Codec.STRING.listOf().optionalFieldOf("open", List.of()).forGetter(s -> List.copyOf(s.open))).apply(i, State::new));
    static final SavedDataType<State> TYPE = new SavedDataType<>(PelvanorTempest.id("hell_gates"), State::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    final Set<String> open = new HashSet<>();

    State() {
    }

    State(List<String> open) {
      this.open.addAll(open);
    }

    static State of(MinecraftServer server) {
      // Always stored in the overworld's data, whichever level the gate was toggled from.
      return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }
  }
}
