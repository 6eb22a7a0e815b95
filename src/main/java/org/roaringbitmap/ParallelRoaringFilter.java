package org.roaringbitmap;

import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntPredicate;

import org.roaringbitmap.buffer.ImmutableRoaringBitmap;
import org.roaringbitmap.buffer.MappeableBitmapContainer;
import org.roaringbitmap.buffer.MappeableContainer;
import org.roaringbitmap.buffer.MappeableContainerPointer;

/**
 * Parallel bitmap-to-bitmap filter: returns the values of {@code input} that {@code keep} accepts.
 *
 * Containers are processed in parallel; within a large container, ranges of {@code batchBits}
 * values are scanned in parallel and the accepted values are set in a per-container word buffer.
 *
 * Each scanned range uses its own {@code keep.clone()}; {@code keep.stop()} lets the caller
 * cancel the remaining work.
 */
public final class ParallelRoaringFilter {

    /**
     * A container holds 65536 values, stored as 1024 64-bit words.
     */
    private static final int CONTAINER_BITS = 1 << 16;
    private static final int CONTAINER_WORDS = CONTAINER_BITS >>> 6;

    private final ClonableIntPredicate keep;
    private final int batchBits;
    private final int sequentialCardinality;

    public ParallelRoaringFilter(ClonableIntPredicate keep, int batchBits, int sequentialCardinality) {
        // A power of two from 64 to 65536 means every range made by halving [0, 65536) starts and
        // ends on a 64-value word boundary. For example, batchBits 256 gives [0,256), [256,512),
        // and so on.
        if (Integer.bitCount(batchBits) != 1
                || batchBits < 64
                || batchBits > CONTAINER_BITS) {
            throw new IllegalArgumentException(
                    "batchBits must be a power of two in [64, 65536]");
        }
        this.keep = keep;
        this.batchBits = batchBits;
        this.sequentialCardinality = sequentialCardinality;
    }

    /**
     * Filter {@code input} on {@code pool}, testing its values with clones of {@code keep} and
     * returning the retained values. Blocks until done; rethrows a failure from {@code keep}.
     */
    public CjBitmapHelper.CjBitmap filter(ImmutableRoaringBitmap input, ForkJoinPool pool) {
        Failure failure = new Failure();

        // One work item per input container.
        List<ContainerWork> tasks = new ArrayList<>();
        // Work items follow the input's ascending key order, and results are appended below in
        // that same order.
        MappeableContainerPointer cp = input.getContainerPointer();
        MappeableContainer c;
        while ((c = cp.getContainer()) != null) {
            tasks.add(new ContainerWork(cp.key(), c, failure));
            cp.advance();
        }

        if (!tasks.isEmpty()) {
            ContainersTask root = new ContainersTask(tasks, 0, tasks.size(), failure);
            // Run inline when already on a worker of this pool, otherwise submit to it.
            if (ForkJoinTask.getPool() == pool) {
                root.invoke();
            } else {
                pool.invoke(root);
            }
        }

        // Checked before the result is built, so a failed run never returns a partial bitmap. An
        // empty input never touches the pool and returns an empty bitmap.
        failure.rethrowIfFailed();
        CjBitmapHelper.CjBitmap result = new CjBitmapHelper.CjBitmap();
        for (ContainerWork t : tasks) {
            if (t.result != null) {
                result.append(t.key, t.result);
            }
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Leaf and range recursion
    // -------------------------------------------------------------------------

    /** Run {@code keep} over one range of a container and set the bits of the values it keeps. */
    private void scan(MappeableContainer in, int high, int start, int end, LongBuffer words,
                      Failure failure) {
        // Check for stop before cloning the predicate.
        if (isStopping(failure)) {
            return;
        }
        // Each call gets its own clone, so test() need not be thread-safe. A clone must not share
        // mutable state with other clones in flight.
        IntPredicate threadSafeKeeper = keep.clone();

        ContainerBatchIterator it = in.getBatchIterator();
        if (start > 0) {
            // Moves the iterator to the first value at or above start. The char cast is exact
            // because start is below 65536.
            it.advanceIfNeeded((char) start);
        }
        // At most end - start values fall in [start, end), and never more than the container
        // holds, so one next() call covers the whole range.
        int[] values = new int[Math.min(end - start, in.getCardinality())];
        // Returned values carry the high 16 bits (high | low). The char cast below recovers the
        // low part.
        int count = it.next(high, values);

        // Values arrive sorted; ranges are word-aligned, so each word is written by one task only.
        for (int i = 0; i < count; i++) {
            int v = values[i];
            char local = (char) v;
            if (local >= end) {
                break;
            }
            if (threadSafeKeeper.test(v)) {
                int w = local >>> 6;
                // The value goes to word local / 64 and bit local % 64, because the shift uses
                // only the low six bits. For example, local 130 sets bit 2 of word 2.
                words.put(w, words.get(w) | (1L << local));
            }
        }
    }

    private boolean isStopping(Failure failure) {
        // stop() is called on the shared keep, not on a clone, from several worker threads at
        // once.
        return failure.hasFailed() || keep.stop();
    }

    /**
     * clone() supplies one predicate per scanned range. stop() is polled before a range is scanned
     * or split. Once it returns true, skipped ranges contribute no values to the result.
     */
    public interface ClonableIntPredicate<T extends ClonableIntPredicate> extends IntPredicate, Cloneable {
        T clone();

        boolean stop();
    }

    // -------------------------------------------------------------------------
    // Failure barrier
    // -------------------------------------------------------------------------

    private static final class Failure {
        private final AtomicReference<Throwable> first = new AtomicReference<>();

        boolean hasFailed() {
            return first.get() != null;
        }

        void record(Throwable t) {
            if (!first.compareAndSet(null, t)) {
                // Later failures are attached to the first one as suppressed.
                Throwable f = first.get();
                // This guard is needed because addSuppressed throws IllegalArgumentException when
                // given the throwable itself.
                if (f != t) {
                    f.addSuppressed(t);
                }
            }
        }

        /** Rethrow the first failure as its own type; wrap checked ones in ISE. */
        void rethrowIfFailed() {
            Throwable t = first.get();
            switch (t) {
                case null -> { }
                case RuntimeException runtimeException -> throw runtimeException;
                case Error error -> throw error;
                default -> throw new IllegalStateException("Parallel filter failed", t);
            }
        }
    }

    /** A fork/join action that records a thrown failure instead of propagating it. */
    private abstract static class GuardedAction extends RecursiveAction {
        final Failure failure;

        GuardedAction(Failure failure) {
            this.failure = failure;
        }

        @Override
        protected final void compute() {
            // Once any task has failed, tasks that have not started yet do nothing.
            if (failure.hasFailed()) {
                return;
            }
            // Catching everything means a forked task never completes exceptionally, so join()
            // does not throw. Failures surface only through rethrowIfFailed.
            try {
                doCompute();
            } catch (Throwable t) {
                failure.record(t);
            }
        }

        abstract void doCompute();
    }

    private final class ContainersTask extends GuardedAction {
        final List<ContainerWork> work;
        final int lo;
        final int hi;

        ContainersTask(List<ContainerWork> work, int lo, int hi, Failure failure) {
            super(failure);
            this.work = work;
            this.lo = lo;
            this.hi = hi;
        }

        @Override
        void doCompute() {
            // lo < hi always holds. The root is only built for a non-empty list, and every split
            // keeps both halves non-empty.
            if (hi - lo == 1) {
                work.get(lo).run();
                return;
            }
            int mid = (lo + hi) >>> 1;
            ContainersTask left = new ContainersTask(work, lo, mid, failure);
            left.fork();
            try {
                // compute() runs the right half in this thread and still applies the failure
                // guard. The join in finally waits for the forked half before returning.
                new ContainersTask(work, mid, hi, failure).compute();
            } finally {
                left.join();
            }
        }
    }

    private final class ContainerWork {
        final char key;
        final int high;
        final MappeableContainer in;
        final Failure failure;
        MappeableContainer result;

        ContainerWork(char key, MappeableContainer in, Failure failure) {
            this.key = key;
            // The char key widens to int before the shift. For example, key 3 gives high 196608 (3
            // << 16).
            this.high = key << 16;
            this.in = in;
            this.failure = failure;
        }

        void run() {
            int card = in.getCardinality();
            // One 1024-word buffer per container, shared by every range of that container.
            LongBuffer words = LongBuffer.allocate(CONTAINER_WORDS);
            // A container is split only when it exceeds both sequentialCardinality and batchBits.
            // Smaller ones are scanned in a single call.
            if (card > sequentialCardinality && card > batchBits) {
                new RangeTask(in, high, 0, CONTAINER_BITS, words, failure).compute();
            } else {
                scan(in, high, 0, CONTAINER_BITS, words, failure);
            }
            if (failure.hasFailed()) {
                return;  // result stays null and never reaches the bitmap
            }
            // Cardinality -1 marks it as not yet known, and repairAfterLazy computes it from the
            // words.
            MappeableContainer c = new MappeableBitmapContainer(words, -1).repairAfterLazy();
            // An empty container stays null and is not appended.
            result = c.isEmpty() ? null : c;
        }
    }

    private final class RangeTask extends GuardedAction {
        final MappeableContainer in;
        final int high;
        final int start;
        final int end;
        final LongBuffer words;

        RangeTask(MappeableContainer in, int high, int start, int end, LongBuffer words,
                  Failure failure) {
            super(failure);
            this.in = in;
            this.high = high;
            this.start = start;
            this.end = end;
            this.words = words;
        }

        @Override
        void doCompute() {
            // Stop is checked before the halves are tested, so cancelled work is not split
            // further.
            if (isStopping(failure)) {
                return;
            }
            // Because batchBits is a power of two, each leaf range is exactly batchBits wide.
            if (end - start <= batchBits) {
                scan(in, high, start, end, words, failure);
                return;
            }
            int mid = (start + end) >>> 1;
            // intersects looks at the input container, so a half with no input values gets no
            // task.
            boolean leftHasBits = in.intersects(start, mid);  // [start, mid)
            boolean rightHasBits = in.intersects(mid, end);   // [mid, end)
            if (leftHasBits && rightHasBits) {
                RangeTask left = new RangeTask(in, high, start, mid, words, failure);
                left.fork();
                try {
                    new RangeTask(in, high, mid, end, words, failure).compute();
                } finally {
                    left.join();
                }
            } else if (leftHasBits) {
                new RangeTask(in, high, start, mid, words, failure).compute();
            } else if (rightHasBits) {
                new RangeTask(in, high, mid, end, words, failure).compute();
            }
            // Neither half has bits: the whole subtree is skipped.
        }
    }
}
