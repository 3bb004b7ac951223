/** Stand-in for Cloth Config's ConfigBuilder: only what this mod uses; not the real library. */
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

/** Builds a config screen from pages of entries. */
public class ConfigBuilder {
    private @Nullable Screen parent;
    private Component title = Component.literal("Config");
    private final Map<String, ConfigCategory> categories = new LinkedHashMap<>();
    private @Nullable Runnable savingRunnable;

    private ConfigBuilder() {
    }

    public static ConfigBuilder create() {
        return new ConfigBuilder();
    }

    public ConfigBuilder setParentScreen(@Nullable Screen parent) {
        this.parent = parent;
        return this;
    }

    public ConfigBuilder setTitle(Component title) {
        this.title = title;
        return this;
    }

    /** The page with this title, made (after the existing ones) if there is none. */
    public ConfigCategory getOrCreateCategory(Component categoryKey) {
        return categories.computeIfAbsent(categoryKey.getString(), k -> new ConfigCategory(categoryKey));
    }

    public ConfigEntryBuilder entryBuilder() {
        return new ConfigEntryBuilder();
    }

    public ConfigBuilder setSavingRunnable(Runnable savingRunnable) {
        this.savingRunnable = savingRunnable;
        return this;
    }

    public Screen build() {
        return new ConfigScreen(title, parent, new ArrayList<>(categories.values()), savingRunnable);
    }

    /** The built screen: its pages; {@link #saveAll()} runs every entry's save consumer, then the saving runnable. */
    public static final class ConfigScreen extends Screen {
        private final @Nullable Screen parent;
        private final List<ConfigCategory> categories;
        private final @Nullable Runnable savingRunnable;

        ConfigScreen(Component title, @Nullable Screen parent, List<ConfigCategory> categories, @Nullable Runnable savingRunnable) {
            super(title);
            this.parent = parent;
            this.categories = List.copyOf(categories);
            this.savingRunnable = savingRunnable;
        }

        public @Nullable Screen getParent() {
            return parent;
        }

        public List<ConfigCategory> getCategories() {
            return categories;
        }

        public void saveAll() {
            for (ConfigCategory c : categories) {
                for (AbstractConfigListEntry<?> e : c.getEntries()) e.save();
            }
            if (savingRunnable != null) savingRunnable.run();
        }
    }
}
