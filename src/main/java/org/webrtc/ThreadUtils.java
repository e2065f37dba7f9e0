/*
 * Static helpers for blocking on another thread without letting interrupts abort the wait, and for
 * running work synchronously on a Handler's thread. runUninterruptibly retries a BlockingOperation
 * until it completes, then sets the interrupt flag again; awaitUninterruptibly and
 * waitUninterruptibly build on it. invokeUninterruptibly posts a Callable to the handler, waits on
 * a one-count latch, then returns the result or rethrows the failure in the caller's thread.
 */
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * ThreadUtils is a helper-class that collects static convenience-functions for dealing with
 * multiple threads.
 */
public class ThreadUtils {

    public interface BlockingOperation {
        void a() throws InterruptedException;
    }

    /**
     * Throws exception if called from other than the main thread.
     */
    public static void checkIsOnMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Not on main thread!");
        }
    }

    /**
     * Calls a() again after each InterruptedException, so the operation runs to completion; the
     * interrupt is recorded and restored once at the end so callers checking the flag still see
     * it.
     */
    public static void runUninterruptibly(
            BlockingOperation blockingOperation) {
        boolean wasInterrupted = false;
        while (true) {
            try {
                blockingOperation.a();
                break;
            } catch (InterruptedException e) {
                wasInterrupted = true;
            }
        }
        if (wasInterrupted) {
            // Restore the interrupted status by calling Thread.interrupt()
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits until |barrier| reaches zero, ignoring interruptions.
     */
    public static void awaitUninterruptibly(final CountDownLatch barrier) {
        runUninterruptibly(new ThreadUtils.BlockingOperation() {
            @Override
            public void a() throws InterruptedException {
                barrier.await();
            }
        });
    }

    /**
     * Waits on |object|'s monitor, ignoring interruptions.
     */
    public static void waitUninterruptibly(final Object object) {
        runUninterruptibly(new ThreadUtils.BlockingOperation() {
            @Override
            public void a() throws InterruptedException {
                object.wait();
            }
        });
    }

    /**
     * Post |callable| to |handler| and wait for result.  Interruptions while waiting are
     * ignored and the interrupted status is restored afterwards.
     */
    public static <V> V invokeUninterruptibly(final Handler handler, final Callable<V> callable) {
        // Runs inline on the handler's own looper thread, because posting and then waiting there
        // would block the only thread that could run the task. Exceptions are wrapped in
        // RuntimeException.
        if (Thread.currentThread() == handler.getLooper().getThread()) {
            try {
                return callable.call();
            } catch (Exception e1) {
              throw  new RuntimeException(e1);
            }
        }

        // Local holders give the posted Runnable somewhere mutable to store its result or
        // exception, since captured locals must be final.
        class ResultHolder {
            public  V value;
        }
        final ResultHolder result = new ResultHolder();

        class ExceptionHolder {
            Exception exception;
        }
        final ExceptionHolder exceptionHolder = new ExceptionHolder();
        // The latch counts down after either a returned value or a caught Exception, so the wait
        // below ends once the task has run.
        final CountDownLatch barrier = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    result.value = callable.call();
                } catch (Exception e) {
                    exceptionHolder.exception = e;
                }

                barrier.countDown();
            }
        });

        ThreadUtils.awaitUninterruptibly(barrier);
        // Re-throw any exception in the caller's thread.
        if (exceptionHolder.exception != null) {
            RuntimeException runtimeException = new RuntimeException(exceptionHolder.exception);
            // Puts the handler-thread trace of the failure before the caller's trace, so both
            // where it failed and who invoked it appear.
            runtimeException.setStackTrace(concatStackTraces(exceptionHolder.exception.getStackTrace(),
                    runtimeException.getStackTrace()));
            throw runtimeException;
        }

        return result.value;
    }

    /**
     * Post |runner| to |handler| and wait for completion.
     */
    public static void invokeUninterruptibly(Handler handler, final Runnable runner) {
        // Adapts the Runnable into a Callable returning null, so both overloads share one path,
        // including the inline case.
        invokeUninterruptibly(handler, new Callable<Void>() {
            @Override
            public Void call() {
                runner.run();
                return null;
            }
        });
    }

    private static StackTraceElement[] concatStackTraces(
            StackTraceElement[] inner, StackTraceElement[] outer) {
        // Inner frames come first; e.g. 5 inner and 3 outer frames give 8 elements, with the outer
        // ones at positions 5 to 7.
        final StackTraceElement[] combined = new StackTraceElement[inner.length + outer.length];
        System.arraycopy(inner, 0, combined, 0, inner.length);
        System.arraycopy(outer, 0, combined, inner.length, outer.length);
        return combined;
    }
}
