/*
 * Drives the thread pool and the barrier with real threads. Any block that could hang runs under
 * assertTimeoutPreemptively, so a deadlock fails the test instead of stalling the build. Results
 * come back from worker threads through atomic counters, or through a list of caught errors that
 * is checked after join.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ConcurrencyTest {

    @Test
    void poolRunsEveryTaskNeverMoreThanItsSize() {
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            // Three hundred fresh pools make a rare race between finishing tasks and waitTillIdle
            // likely to show.
            for (int round = 0; round < 300; round++) {
                ThreadPool pool = new ThreadPool(2);
                AtomicInteger running = new AtomicInteger();
                AtomicInteger most = new AtomicInteger();
                AtomicInteger done = new AtomicInteger();
                for (int t = 0; t < 10; t++) {
                    pool.enqueue(() -> {
                        // most keeps the highest number of tasks seen running at once; yield
                        // widens the overlap, and a pool of 2 must never pass 2.
                        most.accumulateAndGet(running.incrementAndGet(), Math::max);
                        Thread.yield();
                        running.decrementAndGet();
                        done.incrementAndGet();
                    });
                }
                // Even rounds pass -1 and odd rounds 100; with either, all ten tasks must have
                // finished and no thread be busy once the call returns.
                pool.waitTillIdle(round % 2 == 0 ? -1 : 100);
                assertEquals(10, done.get(), "round " + round);
                assertEquals(0, pool.nBusy());
                assertTrue(most.get() <= 2, "round " + round);
                pool.destroy();
            }
        });
    }

    @Test
    void poolPauseResumeClearAndDestroy() throws InterruptedException {
        ThreadPool pool = new ThreadPool(1);
        AtomicInteger done = new AtomicInteger();
        // A paused pool takes tasks but runs none: after 200 ms both are still queued and nothing
        // has counted.
        pool.pause();
        // A task that throws comes first, so done reaching 1 after resume shows the failure did
        // not stop the single worker.
        pool.enqueue(() -> { throw new IllegalStateException(); });
        pool.enqueue(done::incrementAndGet);
        Misc.sleep(200);
        assertEquals(0, done.get());
        assertEquals(2, pool.nQueued());
        pool.resume();
        assertTimeoutPreemptively(Duration.ofSeconds(9), () -> pool.waitTillIdle(-1));
        assertEquals(1, done.get());

        pool.pause();
        pool.enqueue(done::incrementAndGet);
        pool.enqueue(done::incrementAndGet);
        // clear drops the queued tasks unrun, so done stays 1.
        pool.clear();
        assertEquals(0, pool.nQueued());
        pool.destroy();
        // After destroy, enqueue neither queues nor runs the task.
        pool.enqueue(done::incrementAndGet);
        assertEquals(0, pool.nQueued());
        assertEquals(1, done.get());
    }

    /**
     * Starts a thread that passes the barrier rounds times and stores anything thrown in errors,
     * so the test thread can see failures after join.
     */
    static Thread party(Barrier barrier, int rounds, List<Throwable> errors) {
        Thread thread = new Thread(() -> {
            try {
                for (int i = 0; i < rounds; i++) {
                    barrier.waitFor();
                }
            } catch (Throwable t) {
                errors.add(t);
            }
        });
        thread.start();
        return thread;
    }

    @Test
    void barrierPartiesMeetRoundAfterRound() {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            // Three parties meet 2000 times; if the barrier did not reopen for the next round, a
            // thread would block and the timeout would fail the test.
            Barrier barrier = new Barrier(3);
            List<Throwable> errors = new ArrayList<>();
            List<Thread> threads = new ArrayList<>();
            for (int p = 0; p < 3; p++) {
                threads.add(party(barrier, 2000, errors));
            }
            for (Thread thread : threads) {
                thread.join();
            }
            assertTrue(errors.isEmpty(), errors.toString());
        });
    }

    @Test
    void barrierTimesOutWhenAPartyIsMissing() throws Exception {
        // Only two of three parties ever arrive, so neither can pass.
        Barrier barrier = new Barrier(3);
        List<Throwable> errors = new ArrayList<>();
        Thread other = new Thread(() -> {
            try {
                barrier.waitFor(5000);
            } catch (Throwable t) {
                errors.add(t);
            }
        });
        other.start();
        // The test thread gives up after 300 ms; the other, waiting up to 5000 ms, may end
        // canceled or timed out, so either exception is accepted.
        assertThrows(TimeoutException.class, () -> barrier.waitFor(300));
        other.join(5000);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0) instanceof SyncCanceledException || errors.get(0) instanceof TimeoutException,
                errors.toString());
        assertTrue(barrier.isCanceled());
        // Once canceled, the barrier fails at once until reset, which also zeroes the arrival
        // count.
        assertThrows(SyncCanceledException.class, barrier::waitFor);
        barrier.reset();
        assertEquals(0, barrier.getArrivals());
    }

    @Test
    void barrierCancelReleasesAWaitingParty() throws Exception {
        Barrier barrier = new Barrier(2);
        List<Throwable> errors = new ArrayList<>();
        Thread waiting = party(barrier, 1, errors);
        // Polls until the party has arrived, so cancel reaches a thread that is really waiting.
        while (barrier.getArrivals() < 1) {
            Thread.sleep(10);
        }
        barrier.cancel();
        waiting.join(5000);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0) instanceof SyncCanceledException, errors.toString());
    }
}
