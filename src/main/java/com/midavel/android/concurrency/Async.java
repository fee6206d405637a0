/*
 * Runs a configured action on a background executor, with optional callbacks posted to an Android
 * Handler thread. Callers chain before, action, after and onException on a Task, then call
 * execute. If set, beforeAction runs on the handler first, and the action is submitted only after
 * it returns. After the action, afterAction is posted back to the handler whether the action
 * succeeded or threw, and any error also goes to onException on the handler.
 */
package com.midavel.android.concurrency;

import android.os.Handler;
import android.os.Looper;

import com.midavel.android.functional.Fn;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Async {

    /**
     * Shared single-thread executor, so tasks built without their own executor run one at a time,
     * in the order they were submitted.
     */
    private static final ExecutorService taskQueue = Executors.newSingleThreadExecutor();

    public static class Task {

        private final Handler handler;
        private final ExecutorService executorService;

        private Runnable beforeAction = null;

        private Runnable action = null;

        private Runnable afterAction = null;

        private Fn.VoidUnary<Throwable> onException = null;

        public Task(Handler handler, ExecutorService executorService) {
            this.handler = handler;
            this.executorService = executorService;
        }

        public Task() {

            // The main looper's handler means before, after and onException callbacks run on the
            // UI thread.
            this(new Handler(Looper.getMainLooper()));
        }

        public Task(Handler handler) {

            this(handler, taskQueue);
        }

        public Task(ExecutorService executorService) {

            this(new Handler(Looper.getMainLooper()), executorService);
        }

        public Task before(Runnable action) {

            this.beforeAction = action;
            return this;
        }

        public Task action(Runnable action) {

            this.action = action;
            return this;
        }

        public Task after(Runnable action) {

            this.afterAction = action;
            return this;
        }

        public Task onException(Fn.VoidUnary<Throwable> action) {

            this.onException = action;
            return this;
        }

        protected void postWithErrorHandling(Runnable action) {
            synchronized (this.handler) {
                // A throw inside the posted code is caught here and given to onException through
                // another post, so it does not escape into the handler's looper.
                this.handler.post(() -> {
                    try {
                        action.run();

                    } catch (Throwable e) {
                        // TODO может вызвать ExecutorService.submit() в catch блоке?
                        if (this.onException != null) {
                            handler.post(() -> this.onException.apply(e));
                        }
                    }
                });
            }
        }

        public void execute() {
            // This check runs before anything is posted or submitted, so a task without an action
            // starts no work at all.
            if (this.action == null) {
                throw new IllegalStateException("action is not set");
            }

            if (this.beforeAction != null) {
                // beforeAction runs on the handler thread, then the action is submitted
                this.postWithErrorHandling(() -> {
                    this.beforeAction.run();
                    // TODO вместе с beforeAction вызыввать afterAction, если есть?
                    this.doAction();
                });

            } else {
                this.doAction();
            }
        }

        private void doAction() {
            synchronized (this.executorService) {
                this.executorService.submit(() -> {
                    try {
                        // The callback fields are read when the lambda runs, not when execute is
                        // called, so changing them afterwards changes what runs.
                        this.action.run();
                        if (this.afterAction != null) {
                            this.postWithErrorHandling(this.afterAction);
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();

                        // afterAction is posted on failure too, so it acts like a finally block
                        // for the action.
                        if (this.afterAction != null) {
                            this.postWithErrorHandling(this.afterAction);
                        }

                        if (this.onException != null) {
                            // TODO медленная перерисовка UI?
                            this.handler.post(() -> this.onException.apply(e));
                        }
                    }
                });
            }
        }
    }
}
