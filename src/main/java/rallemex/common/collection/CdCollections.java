package rallemex.common.collection;

import java.util.ArrayList;
import java.util.Collection;

public abstract class CdCollections {

  /**
   * The values the filter keeps, in the collection's order.
   */
  public static <T> ArrayList<T> filter(Collection<? extends T> values, CdFilter<T> filter) {
    ArrayList<T> kept = new ArrayList<>();
    for (T value : values) {
      if (filter.accept(value)) {
        kept.add(value);
      }
    }
    return kept;
  }
}
