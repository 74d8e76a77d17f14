// Stand-in for Play services Tasks (not served here): the combinators the app calls.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class Tasks {
    private Tasks() {}

    public static Task<List<Task<?>>> whenAllComplete(Task<?>... tasks) {
        List<Task<?>> all = new ArrayList<>(Arrays.asList(tasks));
        Task<List<Task<?>>> combined = new Task<>();
        afterAll(all, () -> combined.setResult(all));
        return combined;
    }

    @SuppressWarnings("unchecked")
    public static <TResult> Task<List<TResult>> whenAllSuccess(Collection<? extends Task<?>> tasks) {
        List<Task<?>> all = new ArrayList<>(tasks);
        Task<List<TResult>> combined = new Task<>();
        afterAll(all, () -> {
            List<TResult> results = new ArrayList<>();
            for (Task<?> task : all) {
                if (!task.isSuccessful()) {
                    Exception error = task.getException();
                    // A canceled task makes the result fail with IllegalStateException here, while
                    // Play services' whenAllSuccess cancels the combined task instead.
                    combined.setException(error != null ? error : new IllegalStateException("A task was canceled"));
                    return;
                }
                results.add((TResult) task.getResult());
            }
            combined.setResult(results);
        });
        return combined;
    }

    private static void afterAll(List<Task<?>> all, Runnable done) {
        if (all.isEmpty()) {
            done.run();
            return;
        }
        AtomicInteger remaining = new AtomicInteger(all.size());
        for (Task<?> task : all) {
            task.addOnCompleteListener(ignored -> {
                if (remaining.decrementAndGet() == 0) done.run();
            });
        }
    }
}
