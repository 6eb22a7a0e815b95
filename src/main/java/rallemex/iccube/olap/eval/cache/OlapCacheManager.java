package rallemex.iccube.olap.eval.cache;

/**
 * The cache of the MDX results (named in signatures only: the MDX evaluator is out of the build).
 */
public class OlapCacheManager {
}
