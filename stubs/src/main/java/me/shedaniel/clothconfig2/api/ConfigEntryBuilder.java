/** Stand-in for Cloth Config's ConfigEntryBuilder: only what this mod uses; not the real library. */
package me.shedaniel.clothconfig2.api;

import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

/** Starts option entries of each kind. */
public class ConfigEntryBuilder {
    ConfigEntryBuilder() {
    }

    public BooleanToggleBuilder startBooleanToggle(Component fieldName, boolean value) {
        return new BooleanToggleBuilder(fieldName, value);
    }

    public <E extends Enum<?>> EnumSelectorBuilder<E> startEnumSelector(Component fieldName, Class<E> type, E value) {
        return new EnumSelectorBuilder<>(fieldName, type, value);
    }

    public IntSliderBuilder startIntSlider(Component fieldName, int value, int min, int max) {
        return new IntSliderBuilder(fieldName, value, min, max);
    }

    /** What every entry builder holds: label, value, default, tooltip and save consumer. */
    public abstract static class FieldBuilder<T, B extends FieldBuilder<T, B>> {
        protected final Component fieldName;
        protected final T value;
        protected @Nullable T defaultValue;
        protected @Nullable Consumer<T> saveConsumer;
        protected Component[] tooltip = new Component[0];

        FieldBuilder(Component fieldName, T value) {
            this.fieldName = fieldName;
            this.value = value;
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public B setDefaultValue(T defaultValue) {
            this.defaultValue = defaultValue;
            return self();
        }

        public B setSaveConsumer(Consumer<T> saveConsumer) {
            this.saveConsumer = saveConsumer;
            return self();
        }

        public B setTooltip(Component... tooltip) {
            this.tooltip = tooltip.clone();
            return self();
        }

        public AbstractConfigListEntry<T> build() {
            T def = defaultValue;
            return new AbstractConfigListEntry<>(fieldName, value, def == null ? null : () -> def, saveConsumer, tooltip);
        }
    }

    /** An on/off option. */
    public static final class BooleanToggleBuilder extends FieldBuilder<Boolean, BooleanToggleBuilder> {
        private Function<Boolean, Component> yesNoText = b -> Component.literal(b ? "Yes" : "No");

        BooleanToggleBuilder(Component fieldName, boolean value) {
            super(fieldName, value);
        }

        public BooleanToggleBuilder setYesNoTextSupplier(Function<Boolean, Component> yesNoText) {
            this.yesNoText = yesNoText;
            return this;
        }

        public Function<Boolean, Component> getYesNoTextSupplier() {
            return yesNoText;
        }
    }

    /** A choice among the constants of an enum. */
    public static final class EnumSelectorBuilder<E extends Enum<?>> extends FieldBuilder<E, EnumSelectorBuilder<E>> {
        private final Class<E> type;
        private Function<Enum, Component> nameProvider = e -> Component.literal(e.name());

        EnumSelectorBuilder(Component fieldName, Class<E> type, E value) {
            super(fieldName, value);
            this.type = type;
        }

        public EnumSelectorBuilder<E> setEnumNameProvider(Function<Enum, Component> nameProvider) {
            this.nameProvider = nameProvider;
            return this;
        }

        public Class<E> getType() {
            return type;
        }
    }

    /** A whole number between a minimum and a maximum. */
    public static final class IntSliderBuilder extends FieldBuilder<Integer, IntSliderBuilder> {
        private final int min;
        private final int max;
        private Function<Integer, Component> textGetter = v -> Component.literal(String.valueOf(v));

        IntSliderBuilder(Component fieldName, int value, int min, int max) {
            super(fieldName, Math.clamp(value, min, max));
            this.min = min;
            this.max = max;
        }

        public IntSliderBuilder setTextGetter(Function<Integer, Component> textGetter) {
            this.textGetter = textGetter;
            return this;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }
}
