package rallemex.iccube.olap.eval.select.context;

import java.util.concurrent.ForkJoinPool;

import org.jetbrains.annotations.Nullable;

/**
 * Settings and pools for the new crossjoin evaluation algorithm.
 */
public interface IOlapFastCrossjoinContext {

    /**
     * Gets how many threads are used to evaluate a crossjoin inside a
     * calculated member expression when the new evaluation algorithm
     * is used.
     *
     * @return how many threads are used to evaluate a crossjoin
     * inside a calculated member expression when the new evaluation algorithm
     * is used.
     */
    int getNeCjThreadCount();

    /**
     * Gets the maximum count of pre-fetch batch
     *
     * @return maximum count of pre-fetch tuple batch
     */
    int getNeCjMaxBatchCount();

    /**
     * Gets the size of pre-fetched tuple batch
     *
     * @return the size of pre-fetched tuple batch
     */
    int getNeCjBatchSize();

    /**
     * Gets the number of tuples that can be pre-fetched.
     *
     * @return number of tuples that can be pre-fetched.
     */
    int getNeCjMaxPrefetchedTuples();

    /**
     * Gets the maximum size of queue for pre-fetching tuples.
     *
     * @return maximum size of queue for pre-fetching tuples.
     */
    int getNeCjMaxPrefetchedQueueSize();

    /**
     * Registers the specified housekeeper.
     *
     * @param housekeeper Housekeeper
     */
    void registerHousekeeper(MdxHousekeeper housekeeper);

    /**
     * Marks to stop calculating.
     */
    void setStopCalculating();

    /**
     * Returns a FORK-JOIN pool (if "NEW evaluation" is activated)
     *
     * @return fork-join pool or {@code null}
     */
    @Nullable
    ForkJoinPool getReducerMTPool();

    /**
     * Returns null when parallelProcessing is off or threadCount is 1, so the caller runs single
     * threaded. A threadCount of -2 returns the shared common pool. A threadCount of -1 creates a
     * pool sized to the available processors. Any other value creates a pool with at least 2
     * threads: 0 or -5 give 2, and 8 gives 8. Every call except -2 creates a new pool.
     */
    default ForkJoinPool createPool(int threadCount, boolean parallelProcessing) {
        ForkJoinPool result = null;

        if (parallelProcessing) {
            if (threadCount != 1) {
                switch (threadCount) {
                    case -2: // = common pool
                        result = ForkJoinPool.commonPool();
                        break;

                    case -1: // = available processor count
                        result = new ForkJoinPool();
                        break;

                    default:
                        result = new ForkJoinPool(Math.max(2, threadCount));
                        break;
                }
            }
        }

        return result;
    }
}
