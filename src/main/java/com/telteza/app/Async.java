/*
 * Runs a Callable on a shared pool of four threads and posts its result or exception to the main
 * looper for the matching callback; extra tasks wait in the queue until a thread is free.
 */
package com.telteza.app;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 极简线程切换：后台执行耗时任务，结果回主线程。 */
public class Async {
    // 后台线程池，4 个线程
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface Then<T> { void run(T value); }

    public static <T> void io(Callable<T> task, Then<T> onSuccess, Then<Exception> onError) {
        POOL.execute(() -> callAndPost(task, onSuccess, onError));
    }

    /**
     * runAndPost calls the task on the caller's thread but still posts the outcome; the two
     * run...Callback methods invoke the callback directly, with no post.
     */
    public static void runAndPost(Callable task, Then onSuccess, Then onError) { callAndPost(task, onSuccess, onError); }
    public static void runSuccessCallback(Then cb, Object value) { deliverSuccess(cb, value); }
    public static void runErrorCallback(Then cb, Exception e) { deliverError(cb, e); }

    private static void deliverSuccess(Then cb, Object value) {
        cb.run(value);
    }

    private static void deliverError(Then cb, Exception e) {
        cb.run(e);
    }

    private static void callAndPost(Callable task, Then onSuccess, Then onError) {
        // Only Exception is caught, and a null callback means that outcome is dropped. The posted
        // AsyncRunnable carries tag 0 for success and 1 for error.
        try {
            Object value = task.call();
            if (onSuccess != null) MAIN.post(new AsyncRunnable(onSuccess, value, 0));
        } catch (Exception e) {
            if (onError != null) MAIN.post(new AsyncRunnable(onError, e, 1));
        }
    }

    public static void ui(Runnable r) {
        MAIN.post(r);
    }
}
