/*
 * Stand-in for the Result library's core (com.leakyabstractions:result), which no registry serves
 * at a version matching the served result-api 1.0.1.0. It creates the served Result type: a
 * success holds a value, a failure holds a failure value; see README.md.
 */
package com.leakyabstractions.result.core;

import com.leakyabstractions.result.api.Result;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Offers only success and failure; the library's Results also builds results from nullable values,
 * optionals and callables, which are absent here.
 */
public final class Results {

    private Results() {
    }

    public static <S, F> Result<S, F> success(S success) {
        return new Outcome<>(Objects.requireNonNull(success), null);
    }

    public static <S, F> Result<S, F> failure(F failure) {
        return new Outcome<>(null, Objects.requireNonNull(failure));
    }

    /** Exactly one of the two values is non-null. */
    private record Outcome<S, F>(S value, F error) implements Result<S, F> {

        @Override
        public boolean hasSuccess() {
            return value != null;
        }

        @Override
        public boolean hasFailure() {
            return error != null;
        }

        @Override
        public Optional<S> getSuccess() {
            return Optional.ofNullable(value);
        }

        @Override
        public Optional<F> getFailure() {
            return Optional.ofNullable(error);
        }

        @Override
        public S orElse(S other) {
            return hasSuccess() ? value : other;
        }

        @Override
        public S orElseMap(Function<? super F, ? extends S> mapper) {
            return hasSuccess() ? value : mapper.apply(error);
        }

        @Override
        public Stream<S> streamSuccess() {
            return getSuccess().stream();
        }

        @Override
        public Stream<F> streamFailure() {
            return getFailure().stream();
        }

        @Override
        public Result<S, F> ifSuccess(Consumer<? super S> action) {
            return ifSuccessOrElse(action, f -> { });
        }

        @Override
        public Result<S, F> ifFailure(Consumer<? super F> action) {
            return ifSuccessOrElse(s -> { }, action);
        }

        @Override
        public Result<S, F> ifSuccessOrElse(Consumer<? super S> successAction, Consumer<? super F> failureAction) {
            if (hasSuccess()) {
                successAction.accept(value);
            } else {
                failureAction.accept(error);
            }
            return this;
        }

        @Override
        public Result<S, F> filter(Predicate<? super S> isAcceptable, Function<? super S, ? extends F> mapper) {
            return hasSuccess() && !isAcceptable.test(value) ? Results.failure(mapper.apply(value)) : this;
        }

        @Override
        public Result<S, F> recover(Predicate<? super F> isRecoverable, Function<? super F, ? extends S> mapper) {
            return hasFailure() && isRecoverable.test(error) ? Results.success(mapper.apply(error)) : this;
        }

        @Override
        public <S2> Result<S2, F> mapSuccess(Function<? super S, ? extends S2> mapper) {
            return map(mapper, Function.identity());
        }

        @Override
        public <F2> Result<S, F2> mapFailure(Function<? super F, ? extends F2> mapper) {
            return map(Function.identity(), mapper);
        }

        @Override
        public <S2, F2> Result<S2, F2> map(Function<? super S, ? extends S2> successMapper, Function<? super F, ? extends F2> failureMapper) {
            return hasSuccess() ? Results.success(successMapper.apply(value)) : Results.failure(failureMapper.apply(error));
        }

        @Override
        public <S2> Result<S2, F> flatMapSuccess(Function<? super S, ? extends Result<? extends S2, ? extends F>> mapper) {
            return flatMap(mapper, Results::failure);
        }

        @Override
        public <F2> Result<S, F2> flatMapFailure(Function<? super F, ? extends Result<? extends S, ? extends F2>> mapper) {
            return flatMap(Results::success, mapper);
        }

        @Override
        public <S2, F2> Result<S2, F2> flatMap(Function<? super S, ? extends Result<? extends S2, ? extends F2>> successMapper,
                Function<? super F, ? extends Result<? extends S2, ? extends F2>> failureMapper) {
            Result<? extends S2, ? extends F2> next = hasSuccess() ? successMapper.apply(value) : failureMapper.apply(error);
            return next.hasSuccess() ? Results.success(next.getSuccess().get()) : Results.failure(next.getFailure().get());
        }
    }
}
