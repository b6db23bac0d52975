// Stand-in for Minecraft's OptionInstance, written from Juke's calls; not the game's code.
package net.minecraft.client;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** One setting: a value kept within its value set, and a callback on change (the stand-in shows no options screen). */
public final class OptionInstance<T> {
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String key, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.values = values;
        this.onValueUpdate = onValueUpdate;
        this.value = values.validate(initialValue);
    }

    public static <T> TooltipSupplier<T> cachedConstantTooltip(Component tooltip) {
        return value -> tooltip;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        T valid = values.validate(value);
        if (valid.equals(this.value)) return;
        this.value = valid;
        onValueUpdate.accept(valid);
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Component apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    /** The values an option may take. */
    public interface ValueSet<T> {
        /** The given value, or the nearest allowed one. */
        T validate(T value);
    }

    /** Numbers from 0 to 1. */
    public enum UnitDouble implements ValueSet<Double> {
        INSTANCE;

        @Override
        public Double validate(Double value) {
            return Math.clamp(value, 0.0, 1.0);
        }
    }

    /** Whole numbers from min to max. */
    public record IntRange(int min, int max) implements ValueSet<Integer> {
        @Override
        public Integer validate(Integer value) {
            return Math.clamp(value, min, max);
        }
    }
}
