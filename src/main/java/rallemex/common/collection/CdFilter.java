package rallemex.common.collection;

/**
 * Tells whether a value is kept.
 */
@FunctionalInterface
public interface CdFilter<T> {

  boolean accept(T value);
}
