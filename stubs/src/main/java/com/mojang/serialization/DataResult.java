/** Small working replacement for DataFixerUpper's DataResult: only what this mod uses, written from its callers; not the real library. */
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** The outcome of reading or writing: a value, or an error message with perhaps a partial value. */
public final class DataResult<R> {
    /** An error: its message, and the part of the value that could still be made. */
    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }

        @Override
        public String toString() {
            return "Error[" + message() + "]";
        }
    }

    /**
     * Only a value and an error are kept, with no Lifecycle, which DataFixerUpper's results carry
     * alongside them.
     */
    private final R value;
    private final Error<R> error;

    private DataResult(R value, Error<R> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, new Error<>(message, Optional.empty()));
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(null, new Error<>(message, Optional.ofNullable(partial)));
    }

    public boolean isSuccess() { return error == null; }
    public boolean isError() { return error != null; }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return Optional.ofNullable(error);
    }

    /** The value; on an error the message goes to {@code onError} and the partial value, if any, is returned. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error == null) return Optional.ofNullable(value);
        onError.accept(error.message());
        return error.partialValue();
    }

    public Optional<R> resultOrPartial() {
        return error == null ? Optional.ofNullable(value) : error.partialValue();
    }

    public boolean hasResultOrPartial() {
        return resultOrPartial().isPresent();
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (error != null) throw exception.apply(error.message());
        return value;
    }

    public R getPartialOrThrow() {
        if (error == null) return value;
        return error.partialValue().orElseThrow(() -> new IllegalStateException(error.message()));
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        if (error == null) return success(function.apply(value));
        return new DataResult<>(null, new Error<>(error.messageSupplier(), error.partialValue().map(function)));
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> function) {
        if (error == null) return function.apply(value);
        if (error.partialValue().isEmpty()) return error(error.messageSupplier());
        DataResult<T> next = function.apply(error.partialValue().get());
        Supplier<String> message = next.error == null ? error.messageSupplier()
                : () -> error.message() + "; " + next.error.message();
        return new DataResult<>(null, new Error<>(message, next.resultOrPartial()));
    }

    public DataResult<R> mapError(UnaryOperator<String> function) {
        if (error == null) return this;
        return new DataResult<>(null, new Error<>(() -> function.apply(error.message()), error.partialValue()));
    }

    /** Turns an error with a partial value into a success, telling {@code onError} the message. */
    public DataResult<R> promotePartial(Consumer<String> onError) {
        if (error == null) return this;
        onError.accept(error.message());
        return error.partialValue().map(DataResult::success).orElse(this);
    }

    public DataResult<R> setPartial(R partial) {
        return error == null ? this : error(error.messageSupplier(), partial);
    }

    public DataResult<R> ifSuccess(Consumer<? super R> consumer) {
        if (error == null) consumer.accept(value);
        return this;
    }

    public DataResult<R> ifError(Consumer<? super Error<R>> consumer) {
        if (error != null) consumer.accept(error);
        return this;
    }

    @Override
    public String toString() {
        return error == null ? "DataResult[" + value + "]" : "DataResult[" + error + "]";
    }
}
