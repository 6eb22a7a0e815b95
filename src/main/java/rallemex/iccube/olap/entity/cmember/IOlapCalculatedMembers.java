package rallemex.iccube.olap.entity.cmember;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Calculated members, as a request looks them up.
 */
public interface IOlapCalculatedMembers {

  /**
   * The calculated members the filter lets see (all of them without a filter).
   */
  List<OlapMember> getVisibleCalculatedMembers(@Nullable OlapMemberFilter filter);
}
