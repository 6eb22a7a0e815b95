package rallemex.iccube.olap.eval.set;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * What is known of a declared set once evaluated: its size and the unique names of its hierarchies.
 */
public class OlapSetInfoEx {

  @Nullable
  public final Long estimatedSize;
  @Nullable
  public final List<String> dimensionality;

  public OlapSetInfoEx(@Nullable Long estimatedSize, @Nullable List<String> dimensionality) {
    this.estimatedSize = estimatedSize;
    this.dimensionality = dimensionality;
  }
}
