/** Stand-in for Minecraft's LootTable: only what this mod uses; not the real library. */
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Pools of weighted item entries, each rolled some times. Read from the loot table file form:
 * pools with rolls (a number or {min, max}) and entries of type item (name, weight, and a
 * set_count function) or empty.
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable();

    private final List<Pool> pools;

    public LootTable() {
        this(List.of());
    }

    public LootTable(List<Pool> pools) {
        this.pools = List.copyOf(pools);
    }

    /** One pool: how many rolls, and the weighted entries a roll picks from. */
    public record Pool(Range rolls, List<Entry> entries) {
    }

    /** An item (or nothing, when item is null) with a weight and a count range. */
    public record Entry(Item item, int weight, Range count) {
    }

    /** An inclusive whole-number range. */
    public record Range(int min, int max) {
        int roll(RandomSource random) {
            return max <= min ? min : min + random.nextInt(max - min + 1);
        }

        static Range of(JsonElement e, int fallback) {
            if (e == null) return new Range(fallback, fallback);
            if (e.isJsonPrimitive()) {
                int v = (int) Math.floor(e.getAsDouble());
                return new Range(v, v);
            }
            JsonObject o = e.getAsJsonObject();
            int min = o.has("min") ? (int) Math.floor(o.get("min").getAsDouble()) : fallback;
            int max = o.has("max") ? (int) Math.floor(o.get("max").getAsDouble()) : min;
            return new Range(min, max);
        }
    }

    /** Reads a loot table file. */
    public static LootTable fromJson(JsonElement json) {
        List<Pool> pools = new ArrayList<>();
        JsonObject root = json.getAsJsonObject();
        if (root.has("pools")) {
            for (JsonElement p : root.getAsJsonArray("pools")) {
                JsonObject pool = p.getAsJsonObject();
                List<Entry> entries = new ArrayList<>();
                if (pool.has("entries")) {
                    for (JsonElement en : pool.getAsJsonArray("entries")) {
                        JsonObject entry = en.getAsJsonObject();
                        String type = entry.has("type") ? entry.get("type").getAsString() : "minecraft:item";
                        int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                        Item item = Items.AIR;
                        if (type.endsWith("item") && entry.has("name")) {
                            Identifier id = Identifier.tryParse(entry.get("name").getAsString());
                            if (id != null) item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
                        }
                        Range count = new Range(1, 1);
                        if (entry.has("functions")) {
                            for (JsonElement f : entry.getAsJsonArray("functions")) {
                                JsonObject fn = f.getAsJsonObject();
                                if (fn.has("function") && fn.get("function").getAsString().endsWith("set_count")) {
                                    count = Range.of(fn.get("count"), 1);
                                }
                            }
                        }
                        entries.add(new Entry(item, weight, count));
                    }
                }
                pools.add(new Pool(Range.of(pool.get("rolls"), 1), entries));
            }
        }
        return new LootTable(pools);
    }

    /** Rolls the table and hands each stack to the consumer. */
    public void getRandomItems(LootContext context, Consumer<ItemStack> output) {
        RandomSource random = context.getRandom();
        for (Pool pool : pools) {
            int total = 0;
            for (Entry e : pool.entries()) total += Math.max(0, e.weight());
            if (total <= 0) continue;
            int rolls = pool.rolls().roll(random);
            for (int r = 0; r < rolls; r++) {
                int pick = random.nextInt(total);
                for (Entry e : pool.entries()) {
                    pick -= Math.max(0, e.weight());
                    if (pick < 0) {
                        int n = e.count().roll(random);
                        if (e.item() != Items.AIR && n > 0) output.accept(new ItemStack(e.item(), n));
                        break;
                    }
                }
            }
        }
    }

    /** Rolls the table into a list. */
    public List<ItemStack> getRandomItems(LootContext context) {
        List<ItemStack> out = new ArrayList<>();
        getRandomItems(context, out::add);
        return out;
    }
}
