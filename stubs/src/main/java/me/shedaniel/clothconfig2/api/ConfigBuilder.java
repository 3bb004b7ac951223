/** Stand-in for Cloth Config's ConfigBuilder: only what this mod uses; not the real library. */
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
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

    /**
     * The built screen: a tab for each page along the top, the open page's entries below, one control a row (a click
     * changes the value), and Save, which runs every entry's save consumer, then the saving runnable, and goes back to
     * the parent screen, as closing does.
     */
    public static final class ConfigScreen extends Screen {
        private static final int TAB_WIDTH = 100, ROW_HEIGHT = 18, ROW_WIDTH = 300;
        private final @Nullable Screen parent;
        private final List<ConfigCategory> categories;
        private final @Nullable Runnable savingRunnable;
        private int page;

        ConfigScreen(Component title, @Nullable Screen parent, List<ConfigCategory> categories, @Nullable Runnable savingRunnable) {
            super(title);
            this.parent = parent;
            this.categories = List.copyOf(categories);
            this.savingRunnable = savingRunnable;
        }

        @Override
        protected void init() {
            for (int i = 0; i < categories.size(); i++) {
                int tab = i;
                addRenderableWidget(Button.builder(categories.get(i).getCategoryKey(), b -> {
                    page = tab;
                    rebuildWidgets();
                }).bounds(10 + i * TAB_WIDTH, 20, TAB_WIDTH - 4, ROW_HEIGHT - 2).build());
            }
            List<AbstractConfigListEntry<?>> entries = categories.isEmpty() ? List.of() : categories.get(page).getEntries();
            for (int i = 0; i < entries.size(); i++) {
                addRenderableWidget(new Control(entries.get(i), (width - ROW_WIDTH) / 2, 40 + i * ROW_HEIGHT));
            }
            addRenderableWidget(Button.builder(Component.literal("Save"), b -> {
                for (ConfigCategory c : categories) c.getEntries().forEach(AbstractConfigListEntry::save);
                if (savingRunnable != null) savingRunnable.run();
                onClose();
            }).bounds(width / 2 - 50, height - 26, 100, 20).build());
        }

        @Override
        public void onClose() {
            Minecraft.getInstance().gui.setScreen(parent);
        }
    }

    /** One entry's control: a click changes the entry's value, from where on the control it falls. */
    private static final class Control extends AbstractWidget {
        private final AbstractConfigListEntry<?> entry;

        Control(AbstractConfigListEntry<?> entry, int x, int y) {
            super(x, y, ConfigScreen.ROW_WIDTH, ConfigScreen.ROW_HEIGHT - 2, entry.getDisplayedText());
            this.entry = entry;
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            entry.click((event.x() - getX()) / getWidth());
            setMessage(entry.getDisplayedText());
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}
    }
}
