/** Stand-in for Cloth Config's ConfigCategory: only what this mod uses; not the real library. */
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.chat.Component;

/** One page of a config screen: its title and entries in order. */
public class ConfigCategory {
    private final Component title;
    private final List<AbstractConfigListEntry<?>> entries = new ArrayList<>();

    ConfigCategory(Component title) {
        this.title = title;
    }

    public Component getCategoryKey() {
        return title;
    }

    public ConfigCategory addEntry(AbstractConfigListEntry<?> entry) {
        entries.add(entry);
        return this;
    }

    public List<AbstractConfigListEntry<?>> getEntries() {
        return Collections.unmodifiableList(entries);
    }
}
