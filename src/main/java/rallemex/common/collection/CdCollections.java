package rallemex.common.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class CdCollections {

  /**
   * The element at the index, or the default when the list is null or has no such index.
   */
  public static <T> T getSafe(@Nullable List<? extends T> list, int index, T defaultValue) {
    return list != null && index >= 0 && index < list.size() ? list.get(index) : defaultValue;
  }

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
