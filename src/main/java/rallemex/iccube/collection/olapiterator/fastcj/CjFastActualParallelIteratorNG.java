/*
 * Walks the tuples of a fast crossjoin by splitting the work on the position of its first item:
 * for each position, a copy of the template iterator restricted to that position yields that
 * position's tuples. While the caller consumes one position, a fixed thread pool fills up to a set
 * number of positions ahead, each task gathering a bounded list of leading tuples. The caller
 * drains that list before asking the task's iterator for more. Idle iterator copies are recycled
 * through a concurrent deque shared with the pool threads, and a volatile stop flag tells running
 * tasks to give up.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.common.collection.CdPair;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class CjFastActualParallelIteratorNG
        implements CjFastActualBaseIterator {

    /**
     * Incremented on every reset call; nothing in this class reads it.
     */
    public static final AtomicInteger TEST_RESET_COUNT = new AtomicInteger();

    /**
     * When non-null, this replaces the context's thread count for instances built afterwards; the
     * two fields below do the same for the prefetch limits.
     */
    @SuppressWarnings("CanBeFinal")
    @Nullable
    public static Integer TEST_CJ_N_THREADS = null;

    @SuppressWarnings("CanBeFinal")
    @Nullable
    public static Integer TEST_CJ_MAX_PRECALCULATED = null;

    @SuppressWarnings("CanBeFinal")
    @Nullable
    public static Integer TEST_CJ_MAX_PRECALCULATED_TUPLES = null;

    private final int threadCount;
    private final int maxPreCalculated;
    private final int maxPreCalculatedTuples;
    private final ExecutorService pool;
    private final OlapFastCrossjoinContext context;
    private final CjFastActualIterator theOne;
    /**
     * A value of -1 means no limit on the number of tuples returned.
     */
    private final int itemLimit;

    /**
     * Pool threads push iterators here as well, which is why a concurrent deque is used; push and
     * poll both work at the head, so the most recently released copy is reused first.
     */
    private final ConcurrentLinkedDeque<CjFastActualIterator> cachedIters;
    /**
     * Keyed by first-item position and touched only from the calling thread.
     */
    private final Int2ObjectOpenHashMap<Future<CdPair<CjFastActualIterator, List<OlapTuple>>>> prefetchedIters = new Int2ObjectOpenHashMap<>();

    private int firstIterTupleIdx;
    private int currentMiniTuplesPos;
    private CjFastActualIterator currentIter;
    private List<OlapTuple> currentMiniTuples;
    /**
     * Volatile because pool tasks read it on every collected tuple to abandon their work.
     */
    private volatile boolean stop;
    private int combinationCount = 0;
    private int statsFromIteration, statsFromPrefetched, statsCountPrefetched, statsCountPrefetchedAll;

    CjFastActualParallelIteratorNG(OlapFastCrossjoinContext context,
                                           CjFastActualIterator theOne,
                                           int itemLimit) {
        this.context = context;
        this.theOne = theOne;
        this.itemLimit = itemLimit;

        threadCount = (TEST_CJ_N_THREADS == null) ? context.getNeCjThreadCount() : TEST_CJ_N_THREADS;
        maxPreCalculated = (TEST_CJ_MAX_PRECALCULATED == null) ? context.getNeCjMaxPreCalculated() : TEST_CJ_MAX_PRECALCULATED;
        maxPreCalculatedTuples = (TEST_CJ_MAX_PRECALCULATED_TUPLES == null) ? context.getNeCjMaxPreCalculatedTuples() : TEST_CJ_MAX_PRECALCULATED_TUPLES;

        pool = Executors.newFixedThreadPool(threadCount);
        // The housekeeper is registered in a finally block, so the pool is still shut down if
        // prestarting throws.
        try {
            ((ThreadPoolExecutor) pool).prestartAllCoreThreads();
        }
        finally {
            context.registerHousekeeper(() -> {
                OlapLoggers.MDX_EVALUATION.debug("[fast-crossjoin] parallel iterator housekeeping");

                pool.shutdownNow();
            });
        }
        cachedIters = new ConcurrentLinkedDeque<>();
    }

    @Override
    public void reset() {
        TEST_RESET_COUNT.incrementAndGet();

        theOne.reset();
        firstIterTupleIdx = 0;
        currentMiniTuplesPos = 0;
        currentIter = null;
        currentMiniTuples = null;
        combinationCount = 0;
        stop = false;
        statsFromIteration = statsFromPrefetched = statsCountPrefetched = statsCountPrefetchedAll = 0;
        // Pending futures are dropped without being cancelled, and cached copies are discarded.
        prefetchedIters.clear();
        cachedIters.clear();
    }

    @Override
    public boolean isEmpty() {
        return theOne.isEmpty();
    }

    @Override
    @Nullable
    public OlapTuple next() {
        // Setting stop here also makes any running prefetch task return null on its next tuple.
        if (itemLimit != -1 && combinationCount >= itemLimit) {
            stop = true;

            return null;
        }
        final OlapTuple next = doNext();

        if (next != null) {
            combinationCount++;
        }

        return next;
    }

    @Nullable
    public OlapTuple doNext() {
        if (!theOne.hasFirstItemAtPosition(firstIterTupleIdx)) {
            return null;
        }

        // Only the very first call reaches this branch; position 0 is never prefetched, so its
        // iterator is created directly and has no prefetched list to drain.
        if (firstIterTupleIdx == 0 && currentIter == null) {
            toNextIteratorAndPrefetch();

            if (stop) {
                return null;
            }
            final OlapTuple next = currentIter.next();

            if (next != null) {
                statsFromIteration++;

                return next;
            }
            return moveToNextIterator();
        }

        // Prefetched tuples come before the task's iterator, which continues right after the last
        // collected tuple.
        if (currentMiniTuples != null) {
            if (currentMiniTuplesPos < currentMiniTuples.size()) {
                statsFromPrefetched++;

                return currentMiniTuples.get(currentMiniTuplesPos++);
            }
            currentMiniTuples = null;
        }
        statsFromIteration++;

        // A null iterator means the task already reached the end of its position, so only the list
        // held tuples.
        final OlapTuple next = (currentIter == null) ? null : currentIter.next();

        if (next == null) {
            return moveToNextIterator();
        }
        return next;
    }

    private OlapTuple moveToNextIterator() {
        // Recursing through doNext skips positions that yield no tuples until one does or the
        // positions run out.
        firstIterTupleIdx++;
        if (!theOne.hasFirstItemAtPosition(firstIterTupleIdx)) {
            return null;
        }

        toNextIteratorAndPrefetch();
        if (stop) {
            return null;
        }
        return doNext();
    }

    private void toNextIteratorAndPrefetch() {
        // Keeps a window of prefetched positions ahead of the current one. With maxPreCalculated
        // 4, the first call submits positions 1 to 4. Moving to 1 takes its future and submits
        // nothing. Moving to 2, one slot is free: the scan skips 3 and 4 and submits 5.
        final int numberTasks = maxPreCalculated - prefetchedIters.size();

        if (numberTasks > 0) {
            int firstEmpty = firstIterTupleIdx;

            // skip the positions already being prefetched
            while (prefetchedIters.containsKey(++firstEmpty)) {
            }

            for (int i = firstEmpty; i < firstEmpty + numberTasks; i++) {
                if (!theOne.hasFirstItemAtPosition(i)) {
                    break;
                }
                final CjFastActualIterator iterator = getOrCreate(i);

                prefetchedIters.put(i, pool.submit(() -> doPrefetchedFirstN(iterator)));
            }
        }
        // The previous iterator is returned for reuse before the current one is replaced.
        releaseIter(currentIter);

        final Future<CdPair<CjFastActualIterator, List<OlapTuple>>> future = prefetchedIters.get(firstIterTupleIdx);

        if (future != null) {
            prefetchedIters.remove(firstIterTupleIdx);

            try {
                final CdPair<CjFastActualIterator, List<OlapTuple>> cache = future.get();

                // A null result is what a task returns after seeing cancellation or the stop flag.
                if (cache == null) {
                    // The task saw the query cancelled or stopped: stop as well.
                    currentIter = null;
                    currentMiniTuples = null;
                    stop = true;
                }
                else {
                    currentIter = cache.fst;
                    currentMiniTuples = cache.snd;
                }
            }
            catch (ExecutionException ex) {
                OlapLoggers.MDX_EVALUATION.error("[mdx] parallel non-empty crossjoin error", ex);

                final Throwable actual = ex.getCause();

                // Olap exceptions from a task are rethrown unchanged; other causes are wrapped
                // with the context's error context.
                if (actual instanceof OlapException) {
                    throw (OlapException) actual;
                }
                if (actual != null) {
                    throw new OlapEvaluationException(actual, context.getErrorContext(), OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR, actual.getMessage());
                }
                throw new OlapEvaluationException(ex, context.getErrorContext(), OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR, ex.getMessage());
            }
            catch (InterruptedException ex) {
                OlapLoggers.MDX_EVALUATION.info("[mdx] parallel non-empty crossjoin interrupted");

                currentIter = null;
                currentMiniTuples = null;
                stop = true;
            }
        }
        else {
            // No task covers this position, so it is iterated directly on the calling thread.
            currentIter = getOrCreate(firstIterTupleIdx);
            currentMiniTuples = null;
        }
        currentMiniTuplesPos = 0;
    }

    private void releaseIter(CjFastActualIterator iter) {
        if (iter != null) {
            cachedIters.push(iter);
        }
    }

    private CjFastActualIterator getOrCreate(int tupleIdx) {
        CjFastActualIterator iter = cachedIters.poll();

        if (iter == null) {
            iter = theOne.newCopy();
        }
        // A recycled copy carries an old position and state, so both are set again before use.
        iter.setIterateOnly(tupleIdx);
        iter.reset();

        return iter;
    }

    @Nullable
    private CdPair<CjFastActualIterator, List<OlapTuple>> doPrefetchedFirstN(CjFastActualIterator iterator) {
        statsCountPrefetched++;

        OlapTuple tuple;
        int count = 0;
        ArrayList<OlapTuple> miniTuples = new ArrayList<>();

        while ((tuple = iterator.next()) != null) {
            miniTuples.add(tuple);

            // Cancellation is checked only once every 64 tuples, when count is 63, 127 and so on.
            if ((count & 0x3f) == 63 && context.isCancelling()) {
                return null;
            }
            if (stop) {
                return null;
            }
            count++;

            // Since the check follows the increment, a task stops after collecting
            // maxPreCalculatedTuples + 1 tuples, for example 101 for a limit of 100, and hands
            // back its iterator so the caller can continue from there.
            if (count > maxPreCalculatedTuples) {
                return new CdPair<>(iterator, miniTuples);
            }
        }
        // The position is exhausted, so the iterator can be recycled at once, and the pair carries
        // no iterator.
        releaseIter(iterator);

        statsCountPrefetchedAll++;

        return new CdPair<>(null, miniTuples);
    }

    @Override
    public void logInfo(Logger logger, String infoSize) {
        // The configuration line prints thread count, prefetched positions and tuples per
        // position, in that order.
        logger.info("[fast-crossjoin] (parallel)          configuration : " + CdStringUtils.formatForLogs(threadCount)
                + "/" + CdStringUtils.formatForLogs(maxPreCalculated)
                + "/" + CdStringUtils.formatForLogs(maxPreCalculatedTuples));
        logger.info("[fast-crossjoin] (parallel)           combinations : " + CdStringUtils.formatForLogs(combinationCount));
        logger.info("[fast-crossjoin] (parallel)         from iteration : " + CdStringUtils.formatForLogs(statsFromIteration));
        logger.info("[fast-crossjoin] (parallel)        from prefetched : " + CdStringUtils.formatForLogs(statsFromPrefetched));
        logger.info("[fast-crossjoin] (parallel)       count prefetched : " + CdStringUtils.formatForLogs(statsCountPrefetched));
        logger.info("[fast-crossjoin] (parallel) count prefetched (all) : " + CdStringUtils.formatForLogs(statsCountPrefetchedAll));
    }
}
