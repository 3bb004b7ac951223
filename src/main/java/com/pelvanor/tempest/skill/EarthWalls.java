package com.pelvanor.tempest.skill;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.PelvanorTempest;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.stream.LongStream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Temporary earth walls: every wall block remembers the game time at which it
 *  crumbles back to air. Stored per level. */
final class EarthWalls extends SavedData {

    /** The block walls are made of. */
    static final Block MATERIAL = Blocks.COARSE_DIRT;

    /**
     * Keys are BlockPos.asLong() positions and values are the game time at which each block
     * crumbles. Only positions in this map count as walls, so ordinary coarse dirt elsewhere is
     * left alone by every handler.
     */
    private final Long2LongOpenHashMap until = new Long2LongOpenHashMap();

    private record Packed(long[] pos, long[] until) {
        static final Codec<long[]> LONGS =
                Codec.LONG_STREAM.xmap(LongStream::toArray, LongStream::of);
        static final Codec<Packed> CODEC = RecordCodecBuilder.create(i -> i.group(
                LONGS.fieldOf("pos").forGetter(Packed::pos),
                LONGS.fieldOf("until").forGetter(Packed::until)
        ).apply(i, Packed::new));
    }

    /**
     * One pass over the map fills both arrays with the same index k, so entry k of pos stays
     * paired with entry k of until.
     */
    private static Packed pack(EarthWalls w) {
        long[] pos = new long[w.until.size()];
        long[] at = new long[w.until.size()];
        int k = 0;
        for (Long2LongMap.Entry e : w.until.long2LongEntrySet()) {
            pos[k] = e.getLongKey();
            at[k++] = e.getLongValue();
        }
        return new Packed(pos, at);
    }

    private static EarthWalls unpack(Packed p) {
        EarthWalls w = new EarthWalls();
        // Entries are read in pairs up to the shorter array, and any extra entries in the longer
        // one are ignored.
        for (int k = 0; k < Math.min(p.pos().length, p.until().length); k++)
            w.until.put(p.pos()[k], p.until()[k]);
        return w;
    }

    static final Codec<EarthWalls> CODEC = Packed.CODEC.xmap(EarthWalls::unpack, EarthWalls::pack);

    static final SavedDataType<EarthWalls> TYPE =
            new SavedDataType<>(PelvanorTempest.id("earth_walls"), EarthWalls::new, CODEC,
                    DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    static EarthWalls of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** Breaking a wall block crumbles it without drops; hoes and shovels can't reshape it. */
    static void register() {
        ServerTickEvents.END_LEVEL_TICK.register(EarthWalls::tick);
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, be) -> {
            if (!(world instanceof ServerLevel level) || !state.is(MATERIAL)) return true;
            // get() rather than of(), so breaking a block never creates wall data for a level that
            // has none.
            EarthWalls w = level.getDataStorage().get(TYPE);
            if (w == null || !w.until.containsKey(pos.asLong())) return true;
            // Crumble instead of drop: particles, then the block is gone.
            level.levelEvent(player, LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            w.until.remove(pos.asLong());
            w.setDirty();
            // Returning false cancels the vanilla break, so nothing drops. The block has already
            // been set to air above.
            return false;
        });
        // Using a hoe or shovel on a wall block is refused so it can't be turned
        // into farmland or a path.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (!(world instanceof ServerLevel level) || !world.getBlockState(hit.getBlockPos()).is(MATERIAL))
                return InteractionResult.PASS;
            ItemStack tool = player.getItemInHand(hand);
            if (!tool.is(ItemTags.HOES) && !tool.is(ItemTags.SHOVELS))
                return InteractionResult.PASS;
            EarthWalls w = level.getDataStorage().get(TYPE);
            // FAIL refuses the use outright, while PASS lets vanilla behaviour go ahead.
            return w != null && w.until.containsKey(hit.getBlockPos().asLong())
                    ? InteractionResult.FAIL : InteractionResult.PASS;
        });
    }

    /** False when the block couldn't be placed. */
    boolean raise(ServerLevel level, BlockPos pos, long crumbleAt) {
        // The record is stored only after the block was actually placed or a wall already stands
        // there, so the map never holds a position that never became a wall.
        if (!level.setBlockAndUpdate(pos, MATERIAL.defaultBlockState())
                && !(until.containsKey(pos.asLong()) && level.getBlockState(pos).is(MATERIAL))) return false;
        // Raising a wall again at the same position replaces its earlier deadline.
        until.put(pos.asLong(), crumbleAt);
        setDirty();
        return true;
    }

    private static void tick(ServerLevel level) {
        // Expiry is checked only on every fifth game tick, so a block may outlast its crumbleAt by
        // up to four ticks. For example, crumbleAt 1001 is first acted on at tick 1005.
        if (level.getGameTime() % 5 != 0) return;
        EarthWalls w = level.getDataStorage().get(TYPE);
        if (w == null || w.until.isEmpty()) return;
        long now = level.getGameTime();
        // Due positions are collected first because removing entries from the map while iterating
        // its entry set would break the iteration.
        LongArrayList due = new LongArrayList();
        for (Long2LongMap.Entry e : w.until.long2LongEntrySet())
            if (e.getLongValue() <= now) due.add(e.getLongKey());
        for (long p : due) {
            BlockPos pos = BlockPos.of(p);
            // Unloaded positions keep their record until the chunk is loaded again.
            if (!level.isLoaded(pos)) continue;
            // Only remove the block if it is still the wall material; the record goes either way.
            if (level.getBlockState(pos).is(MATERIAL)) level.removeBlock(pos, false);
            w.until.remove(p);
            w.setDirty();
        }
    }
}
