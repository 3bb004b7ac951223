/** Stand-in for Cloth Config's AbstractConfigListEntry: only what this mod uses; not the real library. */
package me.shedaniel.clothconfig2.api;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

/** One option on a config page: its label, current value, default, how a click changes it and what saving it does. */
public class AbstractConfigListEntry<T> {
    private final Component fieldName;
    private T value;
    private final @Nullable Supplier<T> defaultValue;
    private final @Nullable Consumer<T> saveConsumer;
    private final Component[] tooltip;
    private final Function<T, Component> valueText;
    private final BiFunction<T, Double, T> click;

    /** {@code click} gives the value after a click at a point of the control (0 its left edge, 1 its right). */
    public AbstractConfigListEntry(Component fieldName, T value, @Nullable Supplier<T> defaultValue,
            @Nullable Consumer<T> saveConsumer, Component[] tooltip, Function<T, Component> valueText,
            BiFunction<T, Double, T> click) {
        this.fieldName = fieldName;
        this.value = value;
        this.defaultValue = defaultValue;
        this.saveConsumer = saveConsumer;
        this.tooltip = tooltip;
        this.valueText = valueText;
        this.click = click;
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

    /** What the control shows: the label and the value. */
    public Component getDisplayedText() {
        return Component.empty().append(fieldName).append(": ").append(valueText.apply(value));
    }

    /** A click at {@code at} (0 to 1 across the control) changes the value. */
    public void click(double at) {
        value = click.apply(value, Math.clamp(at, 0.0, 1.0));
    }

    /** Hands the current value to the save consumer. */
    public void save() {
        if (saveConsumer != null) saveConsumer.accept(value);
    }
}
