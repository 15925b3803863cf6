/*
 * Runs a task in three stages, setup on the dispatcher, work on the executor, then result handling
 * back on the dispatcher, and lets only the newest submission reach its handlers. Each submit
 * takes a ticket from a shared counter, and every dispatcher stage first checks that the ticket is
 * still the latest. Failures from setup, from scheduling, from the supplier or from the success
 * handler go to the error handler on the dispatcher, and the future then completes with false.
 */
package dev.brivezo.commander.ui.main;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

final class GuardedAsyncRunner {

    /**
     * Holds the ticket of the latest submission; each submit increments it, which makes every
     * earlier ticket stale.
     */
    private final AtomicLong sequence = new AtomicLong();
    private final Executor executor;
    private final Consumer<Runnable> dispatcher;

    GuardedAsyncRunner(Executor executor, Consumer<Runnable> dispatcher) {
        this.executor = Objects.requireNonNull(executor);
        this.dispatcher = Objects.requireNonNull(dispatcher);
    }

    /**
     * Runs the setup task on the dispatcher, the supplier on the executor and the
     * handler back on the dispatcher. A newer submission supersedes older ones,
     * whose futures then complete with {@code false}.
     */
    <T> CompletableFuture<Boolean> submit(
            Runnable setupTask,
            Supplier<T> resultSupplier,
            Function<T, Boolean> successHandler,
            Consumer<RuntimeException> errorHandler
    ) {
        Objects.requireNonNull(setupTask);
        Objects.requireNonNull(resultSupplier);
        Objects.requireNonNull(successHandler);
        Objects.requireNonNull(errorHandler);

        // The ticket is taken at once on the caller's thread, so a submission is superseded as
        // soon as a newer submit is called, even before its own setup has run. Example: A gets
        // ticket 1 and B gets ticket 2; when A's result stage runs, 2 differs from 1 and A's
        // future completes false without its handlers.
        long ticket = sequence.incrementAndGet();
        CompletableFuture<Boolean> future = new CompletableFuture<>();

        dispatcher.accept(() -> {
            if (!isCurrent(ticket)) {
                future.complete(false);
                return;
            }

            try {
                setupTask.run();
                // The executor is reached only after setup returned normally; an exception from
                // execute itself is also caught below and reported.
                executor.execute(() -> applyResult(ticket, resultSupplier, successHandler, errorHandler, future));
            } catch (RuntimeException ex) {
                reportError(ticket, errorHandler, future, ex);
            }
        });

        return future;
    }

    private <T> void applyResult(
            long ticket,
            Supplier<T> resultSupplier,
            Function<T, Boolean> successHandler,
            Consumer<RuntimeException> errorHandler,
            CompletableFuture<Boolean> future
    ) {
        try {
            T result = resultSupplier.get();
            dispatcher.accept(() -> {
                if (!isCurrent(ticket)) {
                    future.complete(false);
                    return;
                }
                try {
                    // A null or FALSE return from the handler completes the future with false;
                    // only Boolean.TRUE gives true.
                    future.complete(Boolean.TRUE.equals(successHandler.apply(result)));
                } catch (RuntimeException ex) {
                    // The finally completes the future with false even if the error handler
                    // throws, though that exception still leaves the dispatcher task.
                    try {
                        errorHandler.accept(ex);
                    } finally {
                        future.complete(false);
                    }
                }
            });
        } catch (RuntimeException ex) {
            // Thrown by the supplier on the executor thread; reportError moves back to the
            // dispatcher before calling the error handler.
            reportError(ticket, errorHandler, future, ex);
        }
    }

    private void reportError(
            long ticket,
            Consumer<RuntimeException> errorHandler,
            CompletableFuture<Boolean> future,
            RuntimeException exception
    ) {
        dispatcher.accept(() -> {
            if (!isCurrent(ticket)) {
                future.complete(false);
                return;
            }
            try {
                errorHandler.accept(exception);
            } finally {
                future.complete(false);
            }
        });
    }

    private boolean isCurrent(long ticket) {
        return sequence.get() == ticket;
    }
}
