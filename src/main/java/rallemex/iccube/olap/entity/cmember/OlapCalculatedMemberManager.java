package rallemex.iccube.olap.entity.cmember;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The calculated members declared on a schema or a cube: none, the schemas of this build declare
 * none (there is no MDX evaluator to compute them).
 */
public class OlapCalculatedMemberManager implements IOlapCalculatedMembers {

  @Override
  public List<OlapMember> getVisibleCalculatedMembers(@Nullable OlapMemberFilter filter) {
    return new ArrayList<>();
  }
}
