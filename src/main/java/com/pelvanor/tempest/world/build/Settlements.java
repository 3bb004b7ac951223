package com.pelvanor.tempest.world.build;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.pelvanor.tempest.music.MusicPlaces;
import com.pelvanor.tempest.music.MusicTracks;

import java.util.Optional;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Rotation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settlements: their structure (see {@link SettlementWorldgen}), the building of the ones world
 * generation found, the record of every one placed with its music, and
 * {@code /tempest settlement place|showcase <id>}. The sealed cave ({@link DugIn}) is registered
 * with them.
 */
public final class Settlements {

	private Settlements() {
	}

	static final Logger LOG = LoggerFactory.getLogger("pelvanor_tempest/settlements");

	public static void register() {
		SettlementWorldgen.register();
		DugIn.register();
		ServerTickEvents.END_LEVEL_TICK.register(Settlements::tick);
		ServerLifecycleEvents.SERVER_STARTED.register(Settlements::restoreMusic);
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> command(dispatcher));
	}

	/**
	 * Builds a settlement around {@code pos}'s ground point and records it, with its area and its
	 * music, in the level's {@link PlacedSettlements}.
	 */
	public static SettlementPlacer.Result place(ServerLevel level, SettlementLayout lay, BlockPos pos, Rotation rot) {
		SettlementPlacer.Result r = SettlementPlacer.place(level, lay, pos, rot);
		// One entry per place: building again on the same centre replaces the older record.
		String musicId = "settlement/" + lay.id() + "@" + r.centre().getX() + "," + r.centre().getZ();
		PlacedSettlements.Entry e = new PlacedSettlements.Entry(lay.id(), musicId,
				lay.musicPlace() == null ? "" : lay.musicPlace(),
				lay.musicTheme() == null ? "" : lay.musicTheme(), r.area());
		PlacedSettlements.of(level).add(e);
		music(level, e);
		LOG.info("Settlement {} placed at {} ({} buildings, {} templates missing, {} spawned)",
				lay.id(), r.centre().toShortString(), r.buildings(), r.missingTemplates(), r.spawned());
		return r;
	}

	/** A settlement with a theme plays it inside its area. */
	private static void music(ServerLevel level, PlacedSettlements.Entry e) {
		Identifier track = MusicTracks.resolve(e.theme());
		if (track == null) return;
		MusicPlaces.register(e.musicId(), MusicPlaces.box(level.dimension(), e.area()),
				SoundEvent.createVariableRangeEvent(track), null, null);
	}

	/** Places are not saved, so the recorded settlements get theirs again on each start. */
	private static void restoreMusic(MinecraftServer server) {
		for (ServerLevel level : server.getAllLevels()) {
			for (PlacedSettlements.Entry e : PlacedSettlements.of(level).entries()) music(level, e);
		}
	}

	/**
	 * Every 20 ticks, builds the first waiting settlement whose whole plot is loaded. Chunks are
	 * never loaded for it; an unloaded plot waits for a later run. A settlement whose layout cannot
	 * be read is logged and dropped.
	 */
	private static void tick(ServerLevel level) {
		if (level.getGameTime() % 20 != 7) return;
		PlacedSettlements placed = PlacedSettlements.of(level);
		for (PlacedSettlements.Pending p : placed.pending()) {
			Optional<SettlementLayout> lay = SettlementLayout.load(level.getServer().getResourceManager(), p.settlement());
			if (lay.isEmpty()) {
				LOG.warn("Settlement {} has no layout; dropped", p.settlement());
				placed.built(p);
				continue;
			}
			// The measured ground reaches 8 beyond the clearing; 4 more covers the edge writes.
			int reach = lay.get().clearRadius() + 12;
			if (!loaded(level, p.x(), p.z(), reach)) continue;
			placed.built(p);
			place(level, lay.get(), new BlockPos(p.x(), p.y(), p.z()), SettlementLayout.rotation(p.rotation()));
			return;
		}
	}

	private static boolean loaded(ServerLevel level, int x, int z, int reach) {
		for (int cx = x - reach >> 4; cx <= x + reach >> 4; cx++) {
			for (int cz = z - reach >> 4; cz <= z + reach >> 4; cz++) {
				// getChunkNow does not load.
				if (level.getChunkSource().getChunkNow(cx, cz) == null) return false;
			}
		}
		return true;
	}

	private static void command(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("tempest")
				.then(Commands.literal("settlement")
						.requires(Commands.hasPermission(new PermissionCheck.Require(Permissions.COMMANDS_GAMEMASTER)))
						.then(Commands.literal("place")
								.then(Commands.argument("id", StringArgumentType.string())
										.suggests((c, b) -> SharedSuggestionProvider.suggest(
												SettlementLayout.ids(c.getSource().getServer().getResourceManager()), b))
										.executes(c -> build(c, false))))
						.then(Commands.literal("showcase")
								.then(Commands.argument("id", StringArgumentType.string())
										.suggests((c, b) -> SharedSuggestionProvider.suggest(
												SettlementLayout.ids(c.getSource().getServer().getResourceManager()), b))
										.executes(c -> build(c, true))))));
	}

	/** Builds the settlement at the source's position; the showcase first shapes a round plot. */
	private static int build(CommandContext<CommandSourceStack> c, boolean showcase) {
		CommandSourceStack src = c.getSource();
		String id = StringArgumentType.getString(c, "id");
		Optional<SettlementLayout> lay = SettlementLayout.load(src.getServer().getResourceManager(), id);
		if (lay.isEmpty()) {
			src.sendFailure(Component.literal("No settlement " + id));
			return 0;
		}
		BlockPos pos = BlockPos.containing(src.getPosition());
		SettlementPlacer.Result r = showcase
				? SettlementPlacer.showcase(src.getLevel(), lay.get(), pos)
				: place(src.getLevel(), lay.get(), pos, Rotation.NONE);
		src.sendSuccess(() -> Component.literal("Settlement " + id + " at " + r.centre().toShortString()
				+ ": " + r.buildings() + " buildings, " + r.missingTemplates() + " templates missing, "
				+ r.spawned() + " spawned"), true);
		return r.buildings();
	}
}
