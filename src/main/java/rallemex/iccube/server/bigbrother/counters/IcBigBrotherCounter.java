package rallemex.iccube.server.bigbrother.counters;

/**
 * A monitoring counter of the server, read from its source.
 */
public abstract class IcBigBrotherCounter {

  private final String name;

  protected IcBigBrotherCounter(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
