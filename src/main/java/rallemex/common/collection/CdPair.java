/*
 * Immutable holder of two values, read through its public final fields.
 */
package rallemex.common.collection;

/**
 * Two values.
 */
public class CdPair<F, S> {

  public final F fst;
  public final S snd;

  public CdPair(F fst, S snd) {
    this.fst = fst;
    this.snd = snd;
  }
}
