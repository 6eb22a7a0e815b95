package rallemex.iccube.builder.executor.pool;

/**
 * The builder's table loading and processing threads (named in signatures only).
 */
public class OlapBuilderTableExecutorPool {
}
