package font;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs font loads off the calling thread.
 */
final class RequestExecutor {

    private RequestExecutor() {
    }

    /**
     * One named thread at the given android.os.Process priority, started on demand and ended after
     * keepAliveMs without work.
     */
    static ExecutorService createExecutor(final String threadName, final int priority,
            int keepAliveMs) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, keepAliveMs,
                TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>(), runnable ->
                new Thread(() -> {
                    android.os.Process.setThreadPriority(priority);
                    runnable.run();
                }, threadName));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Runs callable on executor and hands its result to consumer on the calling thread's looper,
     * or the main looper when the caller has none. A callable that throws hands over null.
     */
    static <T> void execute(Executor executor, final Callable<T> callable,
            final util.Consumer<T> consumer) {
        Looper looper = Looper.myLooper();
        final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        executor.execute(() -> {
            T value;
            try {
                value = callable.call();
            } catch (Exception e) {
                value = null;
            }
            final T result = value;
            handler.post(() -> consumer.accept(result));
        });
    }

    /**
     * Waits up to timeoutMs for the result. A timeout surfaces as InterruptedException, a failure
     * of the callable as RuntimeException. A timed-out task keeps running.
     */
    static <T> T submit(ExecutorService executor, Callable<T> callable, int timeoutMs)
            throws InterruptedException {
        Future<T> future = executor.submit(callable);
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (TimeoutException e) {
            throw new InterruptedException("timeout");
        }
    }
}
