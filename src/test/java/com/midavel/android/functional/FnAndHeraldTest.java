/*
 * Two plain JUnit checks that run without Robolectric. In the first, Fn.LockBox runs each
 * check-then-update on its value as one step, so six threads released together start the guarded
 * work only once. In the second, Herald delivers a post to every handler whose type accepts it.
 * unsubscribe removes all handlers of one owner and leaves the others.
 */
package com.midavel.android.functional;

import static org.junit.Assert.assertEquals;

import com.midavel.android.events.Herald;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class FnAndHeraldTest {

    @Test
    public void lockBoxLetsOnlyOneConcurrentCheckAndResetThrough() throws Exception {
        // as AppActivity.processPendingAuthorization: check the pending flag, clear it, start one request
        final Fn.LockBox<Boolean> pending = new Fn.LockBox<Boolean>(true);
        final AtomicInteger started = new AtomicInteger();
        // One latch releases all six threads together, so they contend for the box at the same
        // moment.
        final CountDownLatch go = new CountDownLatch(1);
        List<Thread> threads = new ArrayList<Thread>();
        for (int i = 0; i < 6; ++i) {
            Thread thread = new Thread(() -> {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    return;
                }
                pending.execute(box -> {
                    if (box.get()) {
                        try {
                            // The sleep widens the gap between reading true and writing false. If
                            // execute did not hold the box for the whole lambda, several threads
                            // would see true and started would exceed 1.
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            return;
                        }
                        box.put(false);
                        started.incrementAndGet();
                    }
                });
            });
            thread.start();
            threads.add(thread);
        }
        go.countDown();
        for (Thread thread : threads)
            thread.join();
        assertEquals(1, started.get());
    }

    @Test
    public void unsubscribeDropsEveryHandlerOfTheOwnerOnly() {
        Herald herald = new Herald();
        List<String> received = new ArrayList<String>();
        Object form = new Object();
        Object other = new Object();
        herald.subscribe(form, String.class, s -> received.add("form:" + s));
        herald.subscribe(form, String.class, s -> received.add("form again:" + s));
        // A CharSequence handler also receives String posts. The Integer handler never fires,
        // because only strings are posted.
        herald.subscribe(other, CharSequence.class, s -> received.add("other:" + s));
        herald.subscribe(other, Integer.class, n -> received.add("number:" + n));

        herald.post("rotated");
        herald.unsubscribe(form);
        herald.post("rotated twice");

        // The first post reaches both form handlers in subscription order, then other; after
        // unsubscribe(form), only other gets the second post.
        assertEquals(List.of("form:rotated", "form again:rotated", "other:rotated", "other:rotated twice"), received);
    }
}
