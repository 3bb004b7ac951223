/** Stand-in for Cloth Config's AbstractConfigListEntry: only what this mod uses; not the real library. */
package me.shedaniel.clothconfig2.api;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

/** One option on a config page: its label, current value, default and what saving it does. */
public class AbstractConfigListEntry<T> {
    private final Component fieldName;
    private T value;
    private final @Nullable Supplier<T> defaultValue;
    private final @Nullable Consumer<T> saveConsumer;
    private final Component[] tooltip;

    public AbstractConfigListEntry(Component fieldName, T value, @Nullable Supplier<T> defaultValue,
            @Nullable Consumer<T> saveConsumer, Component[] tooltip) {
        this.fieldName = fieldName;
        this.value = value;
        this.defaultValue = defaultValue;
        this.saveConsumer = saveConsumer;
        this.tooltip = tooltip;
    }

    public Component getFieldName() {
        return fieldName;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public @Nullable T getDefaultValue() {
        return defaultValue == null ? null : defaultValue.get();
    }

    public Component[] getTooltip() {
        return tooltip.clone();
    }

    /** Hands the current value to the save consumer. */
    public void save() {
        if (saveConsumer != null) saveConsumer.accept(value);
    }
}
