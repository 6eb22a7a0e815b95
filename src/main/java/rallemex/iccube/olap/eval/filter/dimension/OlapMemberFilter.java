package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.function.Predicate;

/**
 * The members a role may see; no filter (null) sees them all.
 */
public class OlapMemberFilter {

  private final Predicate<OlapMember> visible;

  public OlapMemberFilter(Predicate<OlapMember> visible) {
    this.visible = visible;
  }

  public boolean accept(OlapMember member) {
    return visible.test(member);
  }

  /**
   * True when there is no filter or the filter accepts the member.
   */
  public static boolean isVisible(@org.jetbrains.annotations.Nullable OlapMemberFilter filter, OlapMember member) {
    return filter == null || filter.accept(member);
  }
}
