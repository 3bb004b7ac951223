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
            return new AbstractConfigListEntry<>(fieldName, value, def == null ? null : () -> def, saveConsumer, tooltip,
                    this::text, this::click);
        }

        /** How the value is shown. */
        abstract Component text(T value);

        /** The value after a click at {@code at} (0 to 1) across the control. */
        abstract T click(T value, double at);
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

        @Override
        Component text(Boolean value) {
            return yesNoText.apply(value);
        }

        /** A click flips it. */
        @Override
        Boolean click(Boolean value, double at) {
            return !value;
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

        @Override
        Component text(E value) {
            return nameProvider.apply(value);
        }

        /** A click steps to the next constant, from the last back to the first. */
        @Override
        E click(E value, double at) {
            E[] all = type.getEnumConstants();
            return all[(value.ordinal() + 1) % all.length];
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

        @Override
        Component text(Integer value) {
            return textGetter.apply(value);
        }

        /** A slider: a click takes the value where it falls, from the minimum at the left to the maximum at the right. */
        @Override
        Integer click(Integer value, double at) {
            return min + (int) Math.round(at * (max - min));
        }
    }
}
